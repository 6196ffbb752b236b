/*
 * Generates 10000 pay transactions, verifies them, and builds a KeyWriterBalancesBean query from
 * the resulting boxes. It gives every address a random balance and writes the balances through
 * TkmKeyWriter under a status bean. It then reads them back and counts how many equal the copies
 * held in memory. Next it changes roughly half of the green balances and writes them twice under a
 * next status bean built from the first, with slot plus one. Both status beans are saved at the
 * end, and the TkmCSBS state is saved and shut down.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterBalancesBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.lang3.RandomStringUtils;

public class TestKW {

    public static void main(String[] args) throws IOException, InvalidParameterException, TransactionCanNotBeCreatedException, InvalidWalletIndexException, PublicKeySerializzationException, TransactionNotYetImplementedException, UnlockWalletException {

        FileHelper.initProjectFiles();

        int tests = 10000;

        new InstanceWalletKeyStoreBCED25519("tkm_test_kw_demo_wallet");
        new InstanceWalletKeyStoreBCED25519("tkm_test_kw_demo_wallet2");

        System.out.println("clean queue at startup");
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(),
                "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");

        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        TkmCSBS.i();
        // The first status bean is taken from the state obtained after the chain folder is wiped.
        // It serves the first two writes and the retrieval.
        KeyWriterStatusBean balanceKWSB = TkmKeyWriter.createBalanceStatusBean(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD());

        System.out.println("init test");

        String[] transactionArray = new String[tests];

        TkmTimeUtils.getRoundedTime30s(new Date());
        Date s0 = new Date();

        transactionArray = TransactionGenerator.generateTransactionArray(tests,
                KeyContexts.TransactionType.PAY, "KW", 20, 20, 1000, 1000);

        Date s1 = new Date();
        System.out.println("mils for step 0: " + (s1.getTime() - s0.getTime()));

        TransactionBox[] tbA = new TransactionBox[tests];

        Date s2 = new Date();
        int j = 0;
        for (int i = 0; i < transactionArray.length; i++) {
            // With 10000 tests, i / 10000 is 0 for every i, so this prints only at i = 0.
            if (Integer.remainderUnsigned(i, 10000) == 0) {
                System.out.println("verifing key number\t" + i + "\t\t" + "block number\t\t" + i / 10000);
            }
            tbA[i] = TkmWallet.verifyTransactionIntegrity(transactionArray[i]);
            if (!tbA[i].isValid()) {
                j++;
            }
        }
        Date s3 = new Date();
        System.out.println("transactions " + tbA.length);
        System.out.println("invalid transactions " + j);
        System.out.println("time for decode tests tx: " + (s3.getTime() - s2.getTime()));


        //KEY WRITER TEST PHASE


        Date[] dd = new Date[2];

        dd[0] = new Date();
        System.out.println("query bean creation");
        // The query bean is built from the whole box array, and its url64-to-hex mapper drives the
        // balance loop below.
        KeyWriterBalancesBean keyWriterBalancesBean = TkmKeyWriter.getKeyWriterBalanceQueryBean(tbA);
        dd[1] = new Date();
        System.out.println("query bean creation time: " + (dd[1].getTime() - dd[0].getTime()));

        dd[0] = new Date();
        System.out.println("generating random balances for every address");
        ConcurrentSkipListMap<String, String> url64ToHexMapper = keyWriterBalancesBean.getUrl64ToHexMapper();
        int numberOfBalances = 0;
        int numberOfBalanceInsertFailures = 0;
        for (String urlAddr : url64ToHexMapper.keySet()) {
            // One random balance is written per base64 URL address, and each false return is
            // counted as an insertion failure. Each power uses a two- or three-digit base; for
            // example "10" gives 1000 and 10000.
            boolean result = keyWriterBalancesBean.writeURL64Balance(urlAddr,
                    new BalanceBean(null, urlAddr,
                            new BigInteger(RandomStringUtils.randomNumeric(2, 4)).pow(3),
                            new BigInteger(RandomStringUtils.randomNumeric(2, 4)).pow(4)));
            numberOfBalances++;
            if (!result) {
                numberOfBalanceInsertFailures++;
            }
        }
        dd[1] = new Date();
        System.out.println("number of balances:\t" + numberOfBalances + "\tfailure in insertion\t" + numberOfBalanceInsertFailures);
        System.out.println("balances generation time: " + (dd[1].getTime() - dd[0].getTime()));

        dd[0] = new Date();
        System.out.println("update balance with none saved");
        TkmKeyWriter.updateBalances(keyWriterBalancesBean, balanceKWSB);
        dd[1] = new Date();
        System.out.println("update balance time: " + (dd[1].getTime() - dd[0].getTime()));

        dd[0] = new Date();
        System.out.println("retrive balance");
        // Reads back under the same status bean used for the write. The returned map is keyed by
        // hex address, which is why getBalanceBeanByHex is used for the comparison.
        ConcurrentSkipListMap<String, BalanceBean> retrivedBalances = TkmKeyWriter.retriveBalances(keyWriterBalancesBean, balanceKWSB);
        dd[1] = new Date();
        System.out.println("retrive balance time: " + (dd[1].getTime() - dd[0].getTime()));

        dd[0] = new Date();
        System.out.println("equality balance check");
        int equalsBalances = 0;
        int differentBalances = 0;
        for (Map.Entry<String, BalanceBean> entry : retrivedBalances.entrySet()) {
            String hexAddr = entry.getKey();
            BalanceBean balanceBean = entry.getValue();
            // Uses BalanceBean.equals between the retrieved bean and the in-memory bean for the
            // same hex key.
            if (keyWriterBalancesBean.getBalanceBeanByHex(hexAddr).equals(balanceBean)) {
                equalsBalances++;
            } else {
                differentBalances++;
            }
        }
        dd[1] = new Date();
        System.out.println("equal balances:\t" + equalsBalances + "\tdifferent balances:\t" + differentBalances);

        System.out.println("equality balance check time: " + (dd[1].getTime() - dd[0].getTime()));

        dd[0] = new Date();
        System.out.println("update balance with none saved");
        // Writes again with no changes in between, so the second timing can be compared with the
        // first.
        TkmKeyWriter.updateBalances(keyWriterBalancesBean, balanceKWSB);
        dd[1] = new Date();
        System.out.println("update balance time: " + (dd[1].getTime() - dd[0].getTime()));

        dd[0] = new Date();
        System.out.println("update random balances");
        int alteredBalances = 0;
        for (Map.Entry<String, BalanceBean> entry : keyWriterBalancesBean.getHexToBalanceList().entrySet()) {
            String key = entry.getKey();
            BalanceBean balance = entry.getValue();

            // A single random digit below 5 selects the entry, so digits 0 to 4 pick about half of
            // the addresses.
            if (new Integer(RandomStringUtils.randomNumeric(1)) < 5) {
                alteredBalances++;
                BalanceBean balanceBean = keyWriterBalancesBean.getBalanceBeanByHex(key);
                BigInteger old = new BigInteger(balanceBean.getGreenBalance().toString());
                // The increment has two or three digits and may be all zeros. For example "00"
                // adds 0, newGB then equals old, and the count is taken back below.
                BigInteger newGB = balanceBean.getGreenBalance().add(new BigInteger(RandomStringUtils.randomNumeric(2, 4)));
                // The change is made on the bean held inside keyWriterBalancesBean, so the next
                // updateBalances call sees it.
                keyWriterBalancesBean.getBalanceBeanByHex(key).setGreenBalance(newGB);
                if(newGB.equals(old))
                {
                    System.out.println("equals? new\t"+newGB.toString()+"\told\t"+old.toString());
                    alteredBalances--;
                }
            }
        }

        dd[1] = new Date();
        System.out.println("altered balances:\t" + alteredBalances);
        System.out.println("update balance time: " + (dd[1].getTime() - dd[0].getTime()));

        // The next status bean has the same epoch, slot plus one and a database id with a suffix,
        // and it is derived from balanceKWSB.
        KeyWriterStatusBean balanceKWSB1 = KeyWriterStatusUtility.nextBalanceStatusBean(
                TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot() + 1, TkmCSBS.i().getDatabaseUIDD() + "_lol", balanceKWSB);

        dd[0] = new Date();
        System.out.println("update balance with none saved");
        TkmKeyWriter.updateBalances(keyWriterBalancesBean, balanceKWSB1);
        dd[1] = new Date();
        System.out.println("update balance time: " + (dd[1].getTime() - dd[0].getTime()));


        dd[0] = new Date();
        System.out.println("update balance with none saved");
        TkmKeyWriter.updateBalances(keyWriterBalancesBean, balanceKWSB1);
        dd[1] = new Date();
        System.out.println("update balance time: " + (dd[1].getTime() - dd[0].getTime()));

        KeyWriterStatusUtility.saveStatusBeanToFile(balanceKWSB1);
        // The read uses the epoch, slot and database id of balanceKWSB1, saved just above.
        KeyWriterStatusBean readStatusBeanFromFile = KeyWriterStatusUtility.readStatusBeanFromFile(balanceKWSB1.getEpoch(), balanceKWSB1.getSlot(), balanceKWSB1.getUid(), FixedParameters.HexKeyWriter.BALANCE);

        // instanceof is false only when the read returns null, so this line effectively reports
        // whether a bean was read.
        System.out.println("is kwSB " + (readStatusBeanFromFile instanceof KeyWriterStatusBean));


        // The first status bean is saved too, after the second one.
        KeyWriterStatusUtility.saveStatusBeanToFile(balanceKWSB);

        // The state is saved before shutdownState is called, as in the other runners.
        TkmCSBS.i().saveCSB();
        TkmCSBS.shutdownState();

    }
}
