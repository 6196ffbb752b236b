/*
 * Measures and prints how long each stage of building a transaction interference graph takes for
 * 10000 generated PAY transactions. It creates two InstanceWalletKeyStoreBCED25519 wallets,
 * generates the transaction JSON strings and verifies each one into a TransactionBox. Every box is
 * then inserted into TkmInterferenceGraph.i(), whose interference list is rebuilt and converted
 * into numbered non-interference buckets. Each stage stores a start and end Date in dd and prints
 * their difference in milliseconds. The run finishes by dumping every interference group and
 * bucket, then the largest group size and the bucket count.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionOutOfContextException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmInterferenceGraph;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class TestTransactionInterferenceGraph {
    public static void main(String[] argv) throws IOException, TransactionCanNotBeCreatedException, InvalidWalletIndexException, PublicKeySerializzationException, TransactionOutOfContextException, TransactionNotYetImplementedException, UnlockWalletException {

        FileHelper.initProjectFiles();
        int tests = 10000;

        // The wallet objects are not kept; only the constructors' own effects matter to the rest
        // of main.
        new InstanceWalletKeyStoreBCED25519("tkm_test_TestTransactionInterferenceGraph_demo_wallet");
        new InstanceWalletKeyStoreBCED25519("tkm_test_TestTransactionInterferenceGraph_demo_wallet2");

        Date[] dd = new Date[2];
        String[] transactionArray = new String[tests];
        String timeMessage = "test";
        /*test jsons*/
        dd[0] = new Date();
        System.out.println("json test set generation");
        // The returned array replaces the one allocated above. Its length drives the decode loop,
        // while tbA is sized by tests, so it must not return more than tests entries.
        transactionArray = TransactionGenerator.generateTransactionArray(tests,
                KeyContexts.TransactionType.PAY, "TIG", 20, 20, 1000, 1000);
        dd[1] = new Date();
        System.out.println("json test set generation time: " + (dd[1].getTime() - dd[0].getTime()));

        /*from json to tbox*/
        TransactionBox[] tbA = new TransactionBox[tests];
        dd[0] = new Date();
        System.out.println("json decode");
        int j=0;
        for (int i = 0; i < transactionArray.length; i++) {
            // With 10000 transactions, i never reaches 10000, so only i = 0 prints, reporting
            // block number 0/10000 = 0.
            if (Integer.remainderUnsigned(i, 10000) == 0) {
                System.out.println("verifing key number\t"+i+"\t\tblock number\t\t"+i/10000);
            }
            // j counts boxes whose isValid() is false. Those boxes are still stored and later
            // inserted into the graph like the others.
            tbA[i] = TkmWallet.verifyTransactionIntegrity(transactionArray[i]);
            if(!tbA[i].isValid()){
                j++;
            }
        }
        dd[1] = new Date();
        System.out.println("json decode time: " + (dd[1].getTime() - dd[0].getTime()));

        timeMessage = "load into interference queue";
        dd[0] = new Date();
        System.out.println(timeMessage);
        // Every box, valid or not, is inserted before updateIntList runs.
        for (int i = 0; i < tbA.length; i++) {
            TkmInterferenceGraph.i().insert(tbA[i]);
        }
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        timeMessage = "generate transaction interference bucket";
        dd[0] = new Date();
        System.out.println(timeMessage);
        TkmInterferenceGraph.i().updateIntList();
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        timeMessage = "generate sorted non interference transaction bucket";
        dd[0] = new Date();
        System.out.println(timeMessage);
        // The list is read after updateIntList. The same list is converted into buckets here and
        // printed group by group below.
        List<Set<TransactionBox>> intListGr = TkmInterferenceGraph.i().getIntListGr();
        Map<Integer, ConcurrentSkipListSet<TransactionBox>> nonInterfernceList = TkmInterferenceGraph.i().convertToNonInterfernceList(intListGr);
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        // maxgplen tracks the largest interference group size, and il is the printed group index.
        // For groups of sizes 3, 1 and 5, the final maxgplen is 5.
        int maxgplen = 0;
        int il=0;
        Iterator<Set<TransactionBox>> iterator = intListGr.iterator();
        while (iterator.hasNext()) {
            Set<TransactionBox> next = iterator.next();
            System.out.println("index: "+il);
            il++;
            if(next.size()>maxgplen){
                maxgplen=next.size();
            }
            Iterator<TransactionBox> iterator1 = next.iterator();
            while (iterator1.hasNext()) {
                TransactionBox next1 = iterator1.next();
                System.out.println(next1.getTransactionJson());
            }
        }
        int numOfgr =0;
        // numOfgr counts map entries, so it ends equal to the number of buckets. Each box is
        // printed with the sorting string of its single inclusion hash as its key.
        for (Map.Entry<Integer, ConcurrentSkipListSet<TransactionBox>> entry : nonInterfernceList.entrySet()) {
            Integer key = entry.getKey();
            numOfgr++;
            ConcurrentSkipListSet<TransactionBox> value = entry.getValue();
            System.out.println("bucket "+key);
            Iterator<TransactionBox> iterator1 = value.iterator();
            while (iterator1.hasNext()) {
                TransactionBox next = iterator1.next();
                System.out.println("key: "+TkmTextUtils.getSortingString(next.getSingleInclusionTransactionHash())+" value: "+next.getTransactionJson());
            }
        }
        System.out.println("maxgplen "+maxgplen +" numOfgr "+ numOfgr);
    }
}
