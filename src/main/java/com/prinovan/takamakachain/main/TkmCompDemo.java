/*
 * Checks that TkmCompressionUtils round-trips data. A fixed text is encoded with
 * FixedParameters.CHARSET, deflated and inflated again. The original, compressed and restored byte
 * arrays are printed, followed by whether the first and last match.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmCompressionUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TkmCompDemo {

  /** @param args the command line arguments */
  public static void main(String[] args) throws UnsupportedEncodingException {

    // The text mixes a very long run of one repeated letter, which gives deflate something to
    // shrink, with non-ASCII letters. Under a multibyte charset those letters become several bytes
    // each.
    byte[] rdData =
        new String(
                "qqqq uslfdsfdsfdsfdsess data 7kjdfhskjdfgkjdshflsdhfkjshfgksdhgkjsrhgo\u00f2wierhto\u00f2iwhrg\u00f2idshglisfhgljkdfhgldafhgladfhgalkfgoiweaerhoiqwey5893jhagfujsgfsgfkjsgjkfdhjksssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssp750497309\u00e8quyt\u00e0rpoga\u00f9pgua+rugtapsguaidhgao\u00f2ighoiea4892374928347298")
            .getBytes(FixedParameters.CHARSET.name());

    System.out.println("rdData\t" + Arrays.toString(rdData));

    byte[] res = TkmCompressionUtils.deflate(rdData);

    System.out.println("res   \t" + Arrays.toString(res));
    byte[] orig = TkmCompressionUtils.inflate(res);
    System.out.println(Arrays.toString(orig));

    // Arrays.equals compares contents element by element, so true means inflate restored every
    // byte.
    System.out.println("is equals " + Arrays.equals(rdData, orig));
  }
}
