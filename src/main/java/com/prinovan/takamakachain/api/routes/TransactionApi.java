/*
 * Accepts a POST carrying a hex-encoded transaction under "tx", decodes it to a UTF-8 string,
 * checks it with TkmWallet.verifyTransactionIntegrity and, if it passes, adds it to the pool held
 * by RestContexts.np. The reply is a small JSON object whose TxIsVerified field reports the
 * outcome, staying "false" when no "tx" parameter is sent.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.RestContexts;
import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.logging.Level;

import org.bouncycastle.util.encoders.Hex;

public class TransactionApi extends Route {

    public TransactionApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    @Override
    public String code(HttpExchange he) {

        //convertPostData
        String postData = RestHelper.convertStreamToString(he.getRequestBody());
        Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);

        //Default value
        String responseBody = "{\"TxIsVerified\":\"false\"}";

        System.out.println("paramaters: " + requestParameters.entrySet().size());

        // Only the "tx" key triggers any work; other parameters are ignored.
        for (Map.Entry pair : requestParameters.entrySet()) {
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();
            switch (key) {
                case "tx":
                    // Reset to false for the "tx" entry so that any decode or verification
                    // exception reports the transaction as not verified.
                    boolean verify = false;
                    try {

                        //convert transaction from Hex to string
                        System.out.println();
                        System.out.println(value);
                        // Malformed hex makes Hex.decode throw, which lands in the catch with
                        // verify still false and skips the pool.
                        byte[] decode = Hex.decode(value);
                        String trx = new String(decode, "UTF-8");
                        System.out.println(trx);

                        //Check if Transaction is correct
                        verify = TkmWallet.verifyTransactionIntegrity(trx).isValid();
                        // Only transactions that pass the integrity check reach the pool; failing
                        // ones are just reported back.
                        if (verify) {
                            RestContexts.np.addTransactionToPool(trx);                            
                        }
                    } catch (Exception ex) {
                        Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.NODE);
                    }
                    Log.log(Level.INFO, "Tx is " + (verify ? "valid" : "invalid"), FixedParameters.LogType.REST);
                    // Overwrites the default body with the verdict, written as the string "true"
                    // or "false".
                    responseBody = "{\"TxIsVerified\":\"" + verify + "\"}";
                    break;
            }

        }

        return responseBody;
    }

}
