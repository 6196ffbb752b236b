/*
 * Generates signed pay transactions between two wallet keystores and turns each one into JSON. It
 * then verifies every JSON string and collects the sender and receiver addresses of the valid
 * ones, keyed by their hex form. Finally it writes a random balance for each address through
 * TkmHexKeyWriter and prints how long each phase took. The TkmCSBS state supplies the epoch, slot
 * and database id to both the bucket path printout and the writer. That state is first obtained
 * after the chain folder is emptied, and it is saved and shut down at the end.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmHexKeyWriter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.lang3.RandomStringUtils;

public class TestHKW {

    public static void main(String[] args) throws IOException, TransactionCanNotBeCreatedException, InvalidParameterException, InvalidWalletIndexException, PublicKeySerializzationException, UnlockWalletException {

        // Runs before any folder lookup or deletion below, since those paths all come from
        // FileHelper.
        FileHelper.initProjectFiles();

        // Sets the size of both working arrays and the number of loop passes in the generation and
        // verification phases.
        int tests = 200000;

        InstanceWalletKeyStoreBCED25519 iwks = new InstanceWalletKeyStoreBCED25519("tkm_tes_demo_wallet");
        InstanceWalletKeyStoreBCED25519 iwks2 = new InstanceWalletKeyStoreBCED25519("tkm_tes_demo_wallet2");
        System.out.println("clean queue at startup");
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(),
                "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");

        // The chain directory is emptied before the first TkmCSBS.i() call, so the state is
        // obtained only after the wipe.
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());
        TkmCSBS.i();

        // Prints the balance bucket directory for epoch 0 and slot 0 under the current database
        // id.
        System.out.println(FileHelper.getKeyWriterBucketDirectory(0, 0, TkmCSBS.i().getDatabaseUIDD(), FixedParameters.HexKeyWriter.BALANCE));

        System.out.println("init test");

        String[] transactionArray = new String[tests];

        TkmTimeUtils.getRoundedTime30s(new Date());
        Date s0 = new Date();

        for (int i = 0; i < tests; i++) {
            // For a non-negative i this matches i % 1000, so a line prints at i = 0, 1000, 2000
            // and so on; at i = 3000 the block number shown is 3.
            if (Integer.remainderUnsigned(i, 1000) == 0) {
                System.out.println("generating key number\t" + i + "\t\t" + "block number\t\t" + i / 1000);
            }
            // randomNumeric(4, 4) yields exactly four digits and may have leading zeros, so "0042"
            // becomes index 42. Each index falls in 0..9999, and the two indices are drawn
            // independently.
            int key_index = new Integer(RandomStringUtils.randomNumeric(4, 4));
            int key_index2 = new Integer(RandomStringUtils.randomNumeric(4, 4));
            // The sender key comes from iwks at key_index and the receiver from iwks2 at
            // key_index2. The transaction is created with iwks and the same key_index as the
            // sender. Both amounts come from randomNumeric(1, 4), which gives one to three digits,
            // so each is 0..999.
            TransactionBean createGenericTransaction = TkmWallet.createGenericTransaction(BuilderITB.pay(
                    iwks.getPublicKeyAtIndexURL64(key_index),//from
                    iwks2.getPublicKeyAtIndexURL64(key_index2),//to
                    new BigInteger(RandomStringUtils.randomNumeric(1, 4)),
                    new BigInteger(RandomStringUtils.randomNumeric(1, 4)),
                    "test " + i + " using from key " + key_index
            ), iwks, key_index);
            // Only the JSON text is kept, so the verification phase works purely from strings.
            transactionArray[i] = TkmTextUtils.toJson(createGenericTransaction);
        }

        Date s1 = new Date();
        System.out.println("mils for step 0: " + (s1.getTime() - s0.getTime()));

        TransactionBox[] tbA = new TransactionBox[tests];

        Date s2 = new Date();
        int j = 0;
        for (int i = 0; i < transactionArray.length; i++) {
            if (Integer.remainderUnsigned(i, 10000) == 0) {
                System.out.println("verifing key number\t" + i + "\t\t" + "block number\t\t" + i / 10000);
            }
            // Each JSON string is checked again by verifyTransactionIntegrity, and each box that
            // reports not valid adds one to j.
            tbA[i] = TkmWallet.verifyTransactionIntegrity(transactionArray[i]);
            if (!tbA[i].isValid()) {
                j++;
            }
        }
        Date s3 = new Date();
        System.out.println("invalid transactions " + j);
        System.out.println("time for decode tests tx: " + (s3.getTime() - s2.getTime()));

        Date s4 = new Date();
        ConcurrentSkipListMap<String, String> requestSet = new ConcurrentSkipListMap<>();

        for (int i = 0; i < tbA.length; i++) {
            TransactionBox transactionBox = tbA[i];
            // Boxes that are not valid are skipped, so their addresses never reach requestSet.
            if (transactionBox.isValid()) {
                // The base64 URL address is decoded to bytes and then to hex. A null at either
                // step prints the transaction and skips that address. An address seen again simply
                // overwrites its own entry with the same value.
                byte[] bArray = TkmSignUtils.fromB64URLToByteArray(transactionBox.getItb().getFrom());
                if (bArray == null) {
                    System.out.println("null barray for " + transactionBox.getTransactionJson());
                } else {
                    String hex = TkmSignUtils.fromByteArrayToHexString(bArray);
                    if (hex == null) {
                        System.out.println("null hex " + transactionBox.getTransactionJson());
                    } else {
                        requestSet.put(hex, transactionBox.getItb().getFrom());
                    }
                }
                bArray = TkmSignUtils.fromB64URLToByteArray(transactionBox.getItb().getTo());
                if (bArray == null) {
                    System.out.println("null barray for " + transactionBox.getTransactionJson());
                } else {
                    String hex = TkmSignUtils.fromByteArrayToHexString(bArray);
                    if (hex == null) {
                        System.out.println("null hex " + transactionBox.getTransactionJson());
                    } else {
                        requestSet.put(hex, transactionBox.getItb().getTo());
                    }
                }
            }
        }
        Date s5 = new Date();
        System.out.println("mils for hex preparation: " + (s5.getTime() - s4.getTime()));


        ConcurrentSkipListMap<String, Path> archivePathSet = new ConcurrentSkipListMap<>();
        // archivePathSet starts empty. The writer receives it together with the hex-to-address map
        // and the current epoch, slot and database id.
        TkmHexKeyWriter thkw = new TkmHexKeyWriter(archivePathSet,requestSet, TkmCSBS.i().getEpoch(),  TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD());

        Date s11 = new Date();
        ConcurrentSkipListMap<String, BalanceBean> cslBB = new ConcurrentSkipListMap<>();
        for (String req : requestSet.keySet()) {
            // Each balance uses a two- or three-digit random number raised to the third and fourth
            // power; for example "12" gives 1728 and 20736. The first constructor argument is
            // null.
            cslBB.put(req, new BalanceBean(null, requestSet.get(req), new BigInteger(RandomStringUtils.randomNumeric(2, 4)).pow(3), new BigInteger(RandomStringUtils.randomNumeric(2, 4)).pow(4)));
        }
        Date s12 = new Date();
        System.out.println("mils for generate random balances: " + (s12.getTime() - s11.getTime()));

        Date s6 = new Date();
        // Only this call is timed as the write phase; the balances themselves were built in the
        // loop above.
        thkw.updateBalances(cslBB,false);
        Date s7 = new Date();
        System.out.println("mils for write to dirve: " + (s7.getTime() - s6.getTime()));

        // The state is saved before shutdownState is called.
        TkmCSBS.i().saveCSB();
        TkmCSBS.shutdownState();

    }
}
