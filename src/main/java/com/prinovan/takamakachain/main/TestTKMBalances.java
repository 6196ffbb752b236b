/*
 * Measures the balance path of the key writer on 5000 generated declaration transactions. The
 * boxes are decoded from JSON and an empty global status is created. The status is then given a
 * balance status bean and a balance query bean built from the boxes. The transactions are pushed,
 * the balances are written back, and the status bean is saved. After the state is persisted and
 * shut down, the validity that kwGS recorded for each box is printed.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.block.TkmValidityBean;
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
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;

public class TestTKMBalances {

    public static void main(String[] args) throws IOException, TransactionCanNotBeCreatedException, TransactionNotYetImplementedException, InvalidWalletIndexException, PublicKeySerializzationException, UnlockWalletException {

        FileHelper.initProjectFiles();
        System.out.println("clean queue at startup");
        FileHelper.deleteFolderContent(Paths.get(FileHelper.
                getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        //generate data
        String timeMessage;
        Date[] dd;
        int tests = 5000;
        dd = new Date[2];
        timeMessage = "json generation";
        System.out.println(timeMessage);
        dd[0] = new Date();
        // Generates tests (5000) declaration transactions labelled "balances".
        String transactionArray[] = TransactionGenerator.generateTransactionArrayWithPay(tests, KeyContexts.TransactionType.DECLARATION, "balances", 20, 20, 1000, 1000);
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        //json to tbox
        TransactionBox[] tbA = new TransactionBox[transactionArray.length];
        timeMessage = "json decode";
        System.out.println(timeMessage);
        dd[0] = new Date();
        int j = 0;
        // fromJsonToTbox returns the array used from here on, replacing the one allocated above.
        tbA = TransactionGenerator.fromJsonToTbox(transactionArray);
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        //init state
        TkmCSBS.i();
        // Unlike initKeyWriterGlobalStatus, this starts from an empty status, so the balance parts
        // are set explicitly below.
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.getEmptyGlobalStatus(
                TkmCSBS.i().getEpoch(),
                TkmCSBS.i().getSlot(),
                TkmCSBS.i().getDatabaseUIDD(),
                TkmCSBS.i().getSlotTime());

        timeMessage = "read balances from file";
        System.out.println(timeMessage);
        dd[0] = new Date();
        // The balance status bean is tied to the current epoch, slot and database id, while the
        // balance query bean is derived from the decoded boxes.
        kwGS.setStatusBalance(TkmKeyWriter.createBalanceStatusBean(
                TkmCSBS.i().getEpoch(),
                TkmCSBS.i().getSlot(),
                TkmCSBS.i().getDatabaseUIDD()));

        kwGS.setBalance(TkmKeyWriter.getKeyWriterBalanceQueryBean(tbA));
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        timeMessage = "test declaration";
        System.out.println(timeMessage);
        dd[0] = new Date();
        // pushTransactions runs after both balance setters, so it works on the balances just
        // loaded into kwGS.
        TkmOperations.pushTransactions(kwGS, tbA);
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        timeMessage = "write balances to file";
        System.out.println(timeMessage);
        dd[0] = new Date();
        // Balances are written using the status bean set earlier; the label of the next phase uses
        // that bean's transaction type name.
        TkmKeyWriter.updateBalances(kwGS.getBalance(), kwGS.getStatusBalance());
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        timeMessage = "save status bean " + kwGS.getStatusBalance().getTypeOfTransactions().name();
        System.out.println(timeMessage);
        dd[0] = new Date();
        KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusBalance());
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));


        //persist
        TkmCSBS.i().saveCSB();

        //shutdown state
        TkmCSBS.shutdownState();

        TkmValidityBean tvb;
        //print validity of each transaction
        for (int i = 0; i < tbA.length; i++
        ) {
            TransactionBox transactionBox = tbA[i];
            // Validity is looked up by the box's sith() value in the map kept by kwGS.
            tvb = kwGS.getTransactionValidity().get(transactionBox.sith());
            System.out.println("valid:\t" + tvb.isValid() + "\tmessage:\t" + tvb.getError() + "\ttrx\t" + transactionBox.type());
        }


    }

}
