/*
 * Holds a fixed JSON document describing one address and a list of transfers, kept as a single
 * string constant that callers can return unchanged as a response body.
 */
package com.prinovan.takamakachain.api;

/**
 * Only static state; nothing here needs an instance.
 */
public class DummyReturns {

    /**
     * Object with an "address" string and a "transactions" array of twelve entries, each carrying
     * validity, from, to, redValue, greenValue and notBefore, every value written as a JSON string
     * rather than a number, so readers must parse them; one entry holds the text "null" instead of
     * a JSON null, and one greenValue has 19 digits (9999999999999999999), above Long.MAX_VALUE
     * (9223372036854775807), so it needs BigInteger rather than Long.parseLong. The field is
     * public, static and not final, so any code can replace it for every later reader.
     */
    public static String listOfTransactions = "{"
        + "\"address\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\","
        + "\"transactions\":[{"
        + "\"validity\":\"VALID\",\"from\":\"0x0\",\"to\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"redValue\":\"0\",\"greenValue\":\"150000000\",\"notBefore\":\"1560330082035\"},"
        + "{\"validity\":\"VALID\",\"from\":\"0x0\",\"to\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"redValue\":\"600000000\",\"greenValue\":\"0\",\"notBefore\":\"1560330082004\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"null\",\"redValue\":\"null\",\"greenValue\":\"null\",\"notBefore\":\"1560330082067\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"redValue\":\"0\",\"greenValue\":\"9999999999999999999\",\"notBefore\":\"1560330082061\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"z9HAAulKJtUBozBvuZ4y2lgQ4jweUC9bgLEMnQUs1as.\",\"redValue\":\"0\",\"greenValue\":\"10000\",\"notBefore\":\"1560330082252\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"z9HAAulKJtUBozBvuZ4y2lgQ4jweUC9bgLEMnQUs1as.\",\"redValue\":\"10000\",\"greenValue\":\"0\",\"notBefore\":\"1560330082262\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"Xqg64HyTv4OG_rUTXRwFN7M2gXWEadZIVjGDHuAHMRw.\",\"redValue\":\"0\",\"greenValue\":\"10000\",\"notBefore\":\"1560330082271\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"3x4GgTuppvJqrlXU5aUV4XvjZ-ojKEgNJscjxZ6lfRk.\",\"redValue\":\"0\",\"greenValue\":\"10000\",\"notBefore\":\"1560330082286\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"nK_h3ZFPdYnXsZfqj1G5ZTtb5nxSKGzjpQ--04Q3K4Q.\",\"redValue\":\"0\",\"greenValue\":\"10000\",\"notBefore\":\"1560330082299\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"Xqg64HyTv4OG_rUTXRwFN7M2gXWEadZIVjGDHuAHMRw.\",\"redValue\":\"10000\",\"greenValue\":\"0\",\"notBefore\":\"1560330082272\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"nK_h3ZFPdYnXsZfqj1G5ZTtb5nxSKGzjpQ--04Q3K4Q.\",\"redValue\":\"10000\",\"greenValue\":\"0\",\"notBefore\":\"1560330082300\"},"
        + "{\"validity\":\"VALID\",\"from\":\"AK703yQHYHOexkuqCPrsaDTfQkj7rgGm2P0i9lDXfnk.\",\"to\":\"3x4GgTuppvJqrlXU5aUV4XvjZ-ojKEgNJscjxZ6lfRk.\",\"redValue\":\"10000\",\"greenValue\":\"0\",\"notBefore\":\"1560330082287\"}]"
        + "}";

}
