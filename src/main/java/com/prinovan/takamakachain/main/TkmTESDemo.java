/*
 * Benchmarks the transaction pipeline from creation to storage using one ED25519 wallet. After
 * clearing the tbox cache folder and the chain directory, it initialises TkmCSBS. It creates 20000
 * random PAY transactions as JSON, then verifies each back into a TransactionBox and counts the
 * invalid ones. Every box goes to TkmTES with flag true. A zero database is then created, and each
 * tbox saved in TkmTboxQueue is passed to TkmTES again with flag false and removed from the queue.
 * Each phase prints its elapsed milliseconds, and the run ends by saving the CSB and shutting down
 * the state and then the database.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.db.embedded.TkmDBS;
import com.prinovan.takamakachain.db.embedded.TkmTES;
import com.prinovan.takamakachain.exceptions.db.DatabaseConnectionException;
import com.prinovan.takamakachain.exceptions.db.DatabaseDriverInitiaizzationException;
import com.prinovan.takamakachain.exceptions.db.DatabasePathException;
import com.prinovan.takamakachain.exceptions.db.InvalidDatabaseParametersException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTboxQueue;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.commons.lang3.RandomStringUtils;

@SuppressWarnings("Duplicates")
public class TkmTESDemo {
  /**
   * @param args the command line arguments
   * @throws java.io.IOException
   * @throws com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException
   * @throws com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException
   * @throws com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException
   * @throws com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException
   * @throws com.prinovan.takamakachain.exceptions.db.DatabaseDriverInitiaizzationException
   * @throws com.prinovan.takamakachain.exceptions.db.DatabaseConnectionException
   * @throws com.prinovan.takamakachain.exceptions.db.DatabasePathException
   * @throws com.prinovan.takamakachain.exceptions.db.InvalidDatabaseParametersException
   * @throws com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException
   */
  public static void main(String[] args)
      throws IOException,
          TransactionCanNotBeCreatedException,
          InvalidWalletIndexException,
          PublicKeySerializzationException,
          InvalidParameterException,
          DatabaseDriverInitiaizzationException,
          DatabaseConnectionException,
          DatabasePathException,
          InvalidDatabaseParametersException,
          UnlockWalletException {

    FileHelper.initProjectFiles();

    // Progress is printed every 10000 items, so with 20000 tests each loop prints at i=0 (block 0)
    // and i=10000 (block 1).
    int tests = 20000;

    InstanceWalletKeyStoreBCED25519 iwks =
            new InstanceWalletKeyStoreBCED25519("tkm_tes_demo_wallet");

      // Both folders are emptied before TkmCSBS.i() is first called, so nothing left by an earlier
      // run is present when the state is initialised.
      System.out.println("clean queue at startup");
      FileHelper.deleteFolderContent(
              Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
      System.out.println("clean chain at startup");
      FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

    TkmCSBS.i();

  /*define a test transaction for performance test*/

    {

      System.out.println("init test");

      String[] transactionArray = new String[tests];

      // Computed once and reused in both TkmTES passes, so every transaction is added against the
      // same 30-second-rounded time.
      long referenceTime = TkmTimeUtils.getRoundedTime30s(new Date());

      Date s0 = new Date();

      for (int i = 0; i < tests; i++) {

        if (Integer.remainderUnsigned(i, 10000) == 0) {
          System.out.println("generating key number\t" + i + "\t\tblock number\t\t" + i / 10000);
        }

        // randomNumeric(1, 4) yields 1 to 3 digits because its upper bound is exclusive, so the
        // index falls in 0..999. Leading zeros parse away, for example "007" gives 7.
        int key_index = new Integer(RandomStringUtils.randomNumeric(1, 4));

        // The recipient index and both amounts are drawn independently in the same 0..999 range,
        // so a sender may pay itself or send zero. The transaction is created with key_index, the
        // same index the sender key was taken from.
        TransactionBean createGenericTransaction =
            TkmWallet.createGenericTransaction(
                BuilderITB.pay(
                    iwks.getPublicKeyAtIndexURL64(key_index),
                    iwks.getPublicKeyAtIndexURL64(
                        new Integer(RandomStringUtils.randomNumeric(1, 4))),
                    new BigInteger(RandomStringUtils.randomNumeric(1, 4)),
                    new BigInteger(RandomStringUtils.randomNumeric(1, 4)),
                    "test " + i + " using from key " + key_index),
                iwks,
                key_index);

        // Only the JSON text is kept, so the next phase verifies transactions starting from their
        // serialised form.
        transactionArray[i] = TkmTextUtils.toJson(createGenericTransaction);
      }

      Date s1 = new Date();

      System.out.println("mils for step 0: " + (s1.getTime() - s0.getTime()));

      TransactionBox[] tbA = new TransactionBox[tests];

      Date s2 = new Date();

      // j counts boxes that fail verification.
      int j = 0;
      for (int i = 0; i < transactionArray.length; i++) {

        if (Integer.remainderUnsigned(i, 10000) == 0) {
          System.out.println("verifing key number\t" + i + "\t\tblock number\t\t" + i / 10000);
        }

        tbA[i] = TkmWallet.verifyTransactionIntegrity(transactionArray[i]);

        // Invalid boxes are only counted. They stay in tbA and are still passed to TkmTES in the
        // next loop.
        if (!tbA[i].isValid()) {
          j++;
        }
      }

      Date s3 = new Date();

      System.out.println("invalid transactions " + j);

      System.out.println("time for decode tests tx: " + (s3.getTime() - s2.getTime()));

      Date s4 = new Date();

      for (int i = 0; i < tbA.length; i++) {

        TransactionBox transactionBox = tbA[i];

        if (Integer.remainderUnsigned(i, 10000) == 0) {
          System.out.println("inserting into file queue key number\t" + i + "\t\tblock number\t\t" + i / 10000);
        }

          // Flag true is used here, and the printed label for this phase calls it loading into the
          // cache queue. The later pass over the saved queue uses false.
          TkmTES.i()
                  .add(
                          transactionBox,
                          referenceTime,
                          "TRANSACTION_EXPIRATION",
                          true);
      }

      Date s5 = new Date();

      System.out.println("time for load transaction in cache queue: " + (s5.getTime() - s4.getTime()));

      System.out.println("load transaction from queue to database");

      // The zero database is created only after the queue pass and before the queue is drained
      // into it.
      TkmDBS.createZeroDatabase();

      Date s6 = new Date();

      // move queued transactions into the database, deleting each from the queue
      Object[] savedTboxes = TkmTboxQueue.i().getSavedTboxes();
      // getSavedTboxes returns Object[], so each entry is cast to String and used as the key for
      // getBySith and delete.
      for (int i = 0; i < savedTboxes.length; i++) {

        String savedTbox = (String) savedTboxes[i];

        if (Integer.remainderUnsigned(i, 10000) == 0) {
          System.out.println("from queue to database\t" + i + "\t\tblock number\t\t" + i / 10000);
        }

        TkmTES.i().add(
                    TkmTboxQueue.i().getBySith(savedTbox),
                    referenceTime,
                    "TRANSACTION_EXPIRATION",
                    false);
        // Deletion follows the add, so an entry whose add throws remains in the queue.
        TkmTboxQueue.i().delete(savedTbox);
      }

      Date s7 = new Date();

      System.out.println(
              "time for load transaction in database from queue: " + (s7.getTime() - s6.getTime()));

      // State is saved before shutdownState, and the database is shut down last.
      TkmCSBS.i().saveCSB();

      TkmCSBS.shutdownState();

      TkmDBS.i().shutdownDatabase();
    }
  }
}
