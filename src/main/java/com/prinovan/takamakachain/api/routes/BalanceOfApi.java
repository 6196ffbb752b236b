/*
 * Serves the balance of one posted address. code scans the parsed POST parameters for "address"
 * and passes its value to getBalance. getBalance picks a snapshot from TkmCSBS, loads the BALANCE
 * key writer status for it, queries that status with the address and serializes the first balance
 * found. A missing balance becomes an all-zero BalanceBean, and any other failure becomes a
 * decoding error body.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterBalancesBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;

/**
 * Produce the current balance of an address
 *
 * In reponse to a POST like:
 *
 * { "address" : "joi...t..." }
 */
public class BalanceOfApi extends Route {

    public BalanceOfApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    /**
     * Public and static, so it can be called outside a request. pk goes into the query bean as
     * given, with no conversion here.
     */
    public static String getBalance(String pk) {
        // read the balance snapshot from the live chain state - hex format
        int epoch = TkmCSBS.i().getEpoch();
        int slot = TkmCSBS.i().getSlot();
        String uid = TkmCSBS.i().getDatabaseUIDD();

        // read the snapshot from the previous full snapshot
        if ((epoch != 0) || (slot != 0)) {
            // The live epoch, slot and database UID are kept only at epoch 0, slot 0. In any other
            // position all three switch to the previous snapshot, so epoch 0, slot 5 also reads
            // the previous one.
            epoch = TkmCSBS.i().getPreviousEpoch();
            slot = TkmCSBS.i().getPreviousSlot();
            uid = TkmCSBS.i().getPreviousDatabaseName();
        }
        KeyWriterStatusBean statusBean = KeyWriterStatusUtility.readStatusBeanFromFile(epoch,
                slot, uid, FixedParameters.HexKeyWriter.BALANCE);
        
        KeyWriterBalancesBean kwBalanceQuery = TkmKeyWriter.getEmptyKWBalanceBean();
        
        try {
            // put into the query bean the public key in hex format
            TkmKeyWriter.putTransactionInBalanceQueryBean(kwBalanceQuery, pk);
            
            // The reply is the bean under the smallest key of this sorted map. An empty map makes
            // firstKey throw NoSuchElementException, which is caught below.
            ConcurrentSkipListMap<String, BalanceBean> retriveBalances = TkmKeyWriter.retriveBalances(
                kwBalanceQuery, statusBean);
            
            System.out.println( retriveBalances.get(retriveBalances.firstKey()).getGreenBalance());
            return TkmTextUtils.toJson(retriveBalances.get(retriveBalances.firstKey()));
        } catch (NoSuchElementException | StringIndexOutOfBoundsException ex) {
            // No stored balance, or an index error while handling pk, yields a BalanceBean
            // carrying pk with every BigInteger amount at zero instead of an error.
            return TkmTextUtils.toJson(
                    new BalanceBean(null, pk, BigInteger.ZERO, BigInteger.ZERO, 
                            BigInteger.ZERO, BigInteger.ZERO, 0));
        }
    }

    @Override
    public String code(HttpExchange he) {
        // Read the data posted to the node.
        final String postData = RestHelper.convertStreamToString(he.getRequestBody());
        final Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);
        // This stays the reply when no "address" key is posted.
        String responseBody = "{\"error\":\"RestServer error\"}";

        System.out.println("POST: " + postData);

        Iterator i
                = requestParameters.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pair = (Map.Entry) i.next();
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();

            System.out.println("key: " + key + " value: " + value);

            if (key.equals("address")) {
                System.out.println("address...");
                // Any other exception from getBalance is logged and answered with a decoding error
                // body.
                try {
                    responseBody = getBalance(value);
                } catch (Exception ex) {
                    Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
                    ex.printStackTrace();
                    responseBody = "{\"error\":\"RestServer error - decoding function\"}";
                }
            }
        }
        return responseBody;
    }
}
