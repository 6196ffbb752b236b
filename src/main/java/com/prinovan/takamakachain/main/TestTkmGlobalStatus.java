/*
 * Benchmarks building and decoding 5000 generated declaration transactions, printing the elapsed
 * milliseconds of each phase. It then folds the decoded boxes into a key-writer global status and
 * persists it. Cache and chain folders are emptied first, and the chain state is saved and shut
 * down last, after the status has been written.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;

public class TestTkmGlobalStatus {

    public static void main(String args[]) throws IOException, TransactionCanNotBeCreatedException, TransactionNotYetImplementedException, InvalidWalletIndexException, PublicKeySerializzationException, UnlockWalletException {

        FileHelper.initProjectFiles();

        System.out.println("clean queue at startup");
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        // Both timing slots are reused for each phase, and elapsed time is dd[1] minus dd[0] in
        // milliseconds; for example, 1200 means 1.2 seconds.
        int tests = 5000;
        Date[] dd = new Date[2];
        String timeMessage;

        timeMessage = "json generation";
        System.out.println(timeMessage);
        dd[0] = new Date();
        String[] transactionArray = TransactionGenerator.generateTransactionArrayWithPaySU(tests, KeyContexts.TransactionType.DECLARATION, "balances", 20, 20, 1000, 1000);
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        timeMessage = "json decode";
        System.out.println(timeMessage);
        dd[0] = new Date();
        TransactionBox[] tbA = TransactionGenerator.fromJsonToTbox(transactionArray);
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        // The bare call reaches the state instance once before the next line reads epoch, slot,
        // database id and slot time from it.
        TkmCSBS.i();
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(tbA, TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
        // Order matters at the end: the status is persisted, then the state is saved, and only
        // then shut down.
        TkmOperations.persistGlobalStatus(kwGS);
        TkmCSBS.i().saveCSB();
        TkmCSBS.shutdownState();
    }

}
