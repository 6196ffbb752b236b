/*
 * Runs a standalone balance test: it clears the local transaction-box cache and chain folders,
 * creates 1000 ED25519 wallets that each declare random green and red amounts to themselves, and
 * pushes those declarations through integrity checks, a key writer global status, block generation
 * signed by a qTESLA node key, and a move to the next status. It then checks that the declared
 * balances match the generated amounts. Next it sends three single PAY transactions from wallets
 * that were never declared, each on a fresh global status, and reads whether each one was
 * included. A pass/fail report for eight checks is printed at the end.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.block.TkmValidityBean;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Holds only the main entry point. All state lives in local variables and in the storage behind
 * TkmCSBS, FileHelper and TkmOperations.
 */
public class TestTKMFullBalances {

    /**
     * The throws list passes every wallet, hashing and IO failure straight out of main, so any
     * failing step ends the run with no report printed.
     */
    public static void main(String[] args) throws IOException,
            TransactionCanNotBeCreatedException,
            TransactionNotYetImplementedException,
            InvalidWalletIndexException,
            PublicKeySerializzationException,
            UnlockWalletException,
            WalletException,
            NoSuchAlgorithmException,
            HashEncodeException,
            HashAlgorithmNotFoundException,
            HashProviderNotFoundException {

        //Cleaning the local transaction box cache and chain directories.
        FileHelper.initProjectFiles();
        // Clears the transaction-box cache folder under the application directory, so boxes cached
        // by an earlier run are removed first.
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        // Clears the chain directory as well, so the balance checks below only see state built by
        // this run.
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        // Sets the size of every per-wallet array and of the box array, so changing it changes how
        // many wallets are created and verified.
        int nDeclarations = 1000;
        // Slot 0 holds the time generation starts and slot 1 the time it ends; their getTime
        // difference is printed in milliseconds.
        Date[] dd = new Date[2];
        // This array is replaced below. The syntax check loop relies on the generator returning
        // exactly nDeclarations strings, in wallet order, because tBoxDeclarations has only
        // nDeclarations slots.
        String[] transactionDeclarationArray = new String[nDeclarations+1];
        // TkmCSBS.i() is first called here, before any wallet exists; the same call later supplies
        // the database UID, slot time, epoch and slot.
        TkmCSBS.i();
        String timeMessage = "\n\nGenerating "+nDeclarations+" wallets and declarations,";
        dd[0] = new Date();
        // Key store whose key is passed to generateBlock further down.
        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");
        // These parallel arrays share index i, so green[i] and red[i] are the expected balances
        // for wallets[i] in the check loop.
        InstanceWalletKeyStoreBCED25519[] wallets = new InstanceWalletKeyStoreBCED25519[nDeclarations];
        KeyContexts.TransactionType[] types = new KeyContexts.TransactionType[nDeclarations];
        Integer[] keyIndex = new Integer[nDeclarations];
        String[] from = new String[nDeclarations];
        String[] to = new String[nDeclarations];
        BigInteger[] green = new BigInteger[nDeclarations];
        BigInteger[] red = new BigInteger[nDeclarations];
        String[] messages = new String[nDeclarations];


        for(int i=0; i< nDeclarations; i++){
            // Each wallet gets a distinct name built from its index, for example i = 0 gives
            // "TestBalances_0".
            wallets[i] = new InstanceWalletKeyStoreBCED25519("TestBalances_"+i);
            types[i] = KeyContexts.TransactionType.DECLARATION;
            keyIndex[i] = 0;
            // The sender and receiver are the same key (index 0), so each declaration targets its
            // own wallet, and the check loop reads the balance under to().
            from[i] = wallets[i].getPublicKeyAtIndexURL64(0);
            to[i] = wallets[i].getPublicKeyAtIndexURL64(0);
            // Green and red amounts are drawn independently from the range between 10^9 and 10^13,
            // so one wallet's amounts usually differ.
            green[i] = TransactionGenerator.pickABigNumberInRange(new BigInteger("1000000000"),new BigInteger("10000000000000"));
            red[i] = TransactionGenerator.pickABigNumberInRange(new BigInteger("1000000000"),new BigInteger("10000000000000"));
            // Messages count from 1, so i = 0 gives "Declaration 1".
            messages[i] = "Declaration "+(i+1);

        }
        transactionDeclarationArray = TransactionGenerator.generateTransactionArrayWithPersonalizedValues(
                wallets,
                keyIndex,
                types,
                from,
                to,
                green,
                red,
                messages);
        dd[1] = new Date();
        // Prints how long wallet creation plus transaction generation took, in milliseconds.
        System.out.println(timeMessage+" time: "+(dd[1].getTime()-dd[0].getTime()));

        TransactionBox[] tBoxDeclarations = new TransactionBox[nDeclarations];
        boolean syntaxValidity = true;
        // The flag is ANDed over every box, so one invalid declaration makes test 1 fail.
        for(int i=0; i<transactionDeclarationArray.length;i++){
            tBoxDeclarations[i] = TkmWallet.verifyTransactionIntegrity(transactionDeclarationArray[i]);
            syntaxValidity = syntaxValidity && tBoxDeclarations[i].isValid();
        }

        // The status is built from the verified boxes and the current database UID and slot time.
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(tBoxDeclarations,
                0,
                0,
                TkmCSBS.i().getDatabaseUIDD(),
                TkmCSBS.i().getSlotTime());
        // Pushes the boxes into the status, which the balance map read afterwards depends on, then
        // persists the status.
        TkmOperations.pushTransactions(kwGS,tBoxDeclarations);
        TkmOperations.persistGlobalStatus(kwGS);
        // Slot time goes to new Date(long), which reads it as milliseconds since 1970; the block
        // is signed with nodeQT at key index 0.
        TkmOperations.generateBlock(kwGS,tBoxDeclarations,nodeQT,0,new Date(TkmCSBS.i().getSlotTime()));
        // Saves the TkmCSBS state before goToNextStatus reads epoch, slot and slot time back from
        // it.
        TkmCSBS.i().saveCSB();
        // The next status is derived from kwGS and the same boxes, using the epoch and slot
        // current after the save.
        KeyWriterGlobalStatus kwGS1 = TkmOperations.goToNextStatus(kwGS,
                tBoxDeclarations,
                TkmCSBS.i().getEpoch(),
                TkmCSBS.i().getSlot(),
                TkmCSBS.i().getDatabaseUIDD(),
                TkmCSBS.i().getSlotTime());

        // Balance keys are hex strings, while transactions carry base64url keys. This is why the
        // check loop below converts before each lookup.
        ConcurrentSkipListMap<String,BalanceBean> h2b = kwGS.getBalance().getHexToBalanceList();

        kwGS1.getBalance().getHexToBalanceList().keySet().stream().forEach(
                hexKey1 -> {
                    BalanceBean bal1 = h2b.get(hexKey1);
                }
        );

        // All three flags start true and are only ANDed, so one mismatched wallet turns its flag
        // false for the rest of the loop.
        boolean declarationNotFound = true;
        boolean greenBalanceOk = true;
        boolean redBalanceOk = true;

        for(int i=0; i<tBoxDeclarations.length;i++){
            // to() gives a base64url key; converting it to hex matches the key format of h2b.
            String hexKey = TkmSignUtils.fromB64UrlToHEX(tBoxDeclarations[i].to());
            // Test 2 prints Passed only when every hex key was found in h2b.
            declarationNotFound = declarationNotFound && h2b.containsKey(hexKey);
            BalanceBean bal = h2b.get(hexKey);
            // bal comes from h2b.get. If a key is absent, get returns null and both checks fail.
            greenBalanceOk = greenBalanceOk && bal != null && bal.getGreenBalance().equals(green[i]);
            redBalanceOk = redBalanceOk && bal != null && bal.getRedBalance().equals(red[i]);
        }

        // This wallet never appears in the declaration batch, so it has no declared balance.
        InstanceWalletKeyStoreBCED25519 emptyWallet = new InstanceWalletKeyStoreBCED25519("TestTKMemptyWallet");

        // Test of a payment with not enough balance.
        String[] transactionNotEnoughGreenBalance = new String [1];
        // PAY of 1 green and 0 red from emptyWallet to the first declared wallet.
        InternalTransactionBean itb = TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY,
                emptyWallet.getPublicKeyAtIndexURL64(0),
                wallets[0].getPublicKeyAtIndexURL64(0),
                BigInteger.ONE,
                BigInteger.ZERO,
                "Not enough green coin");
        // Signs with emptyWallet's key at index 0, the same key used as the sender.
        TransactionBean tb = TkmWallet.createGenericTransaction(itb,emptyWallet,0);
        // Serialising to JSON lets the payment take the same verifyTransactionIntegrity path as
        // the declarations.
        transactionNotEnoughGreenBalance[0] = TkmTextUtils.toJson(tb);

        boolean syntaxValidityNEGB = true;
        TransactionBox[] tBoxNotEnoughGreenBalance = new TransactionBox[1];
        for(int i=0; i< transactionNotEnoughGreenBalance.length; i++){
            tBoxNotEnoughGreenBalance[i] = TkmWallet.verifyTransactionIntegrity(transactionNotEnoughGreenBalance[i]);
            syntaxValidityNEGB = syntaxValidityNEGB && tBoxNotEnoughGreenBalance[i].isValid();
        }



        // This status is built from this single box only, not from the declarations.
        KeyWriterGlobalStatus kwGS2 = KeyWriterStatusUtility.initKeyWriterGlobalStatus(tBoxNotEnoughGreenBalance,
                0,
                0,
                TkmCSBS.i().getDatabaseUIDD(),
                TkmCSBS.i().getSlotTime());
        TkmOperations.pushTransactions(kwGS2,tBoxNotEnoughGreenBalance);
        TkmOperations.persistGlobalStatus(kwGS2);

        // Saves the TkmCSBS state after the status is persisted, as in the declaration step.
        TkmCSBS.i().saveCSB();
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tBoxNotEnoughGreenBalance, kwGS2));


        ConcurrentSkipListMap<String,TkmValidityBean> transactionValidity = kwGS2.getTransactionValidity();
        // The validity map is keyed by the box's sith() value; isIncluded is true when the status
        // accepted the payment, and test 5 prints Passed when it is false.
        boolean notEnoughGreenBalance = transactionValidity.get(tBoxNotEnoughGreenBalance[0].sith()).isIncluded();

        //Test of a payment with not enough balance

        String[] transactionNotEnoughRedBalance = new String [1];
        // This is the same undeclared sender and receiver as above, paying 1 red. Test 7 prints
        // Passed when it is not included.
        InternalTransactionBean itbr = TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY,
                emptyWallet.getPublicKeyAtIndexURL64(0),
                wallets[0].getPublicKeyAtIndexURL64(0),
                BigInteger.ZERO,
                BigInteger.ONE,
                "Not enough red coin");
        TransactionBean tbr = TkmWallet.createGenericTransaction(itbr,emptyWallet,0);
        transactionNotEnoughRedBalance[0] = TkmTextUtils.toJson(tbr);

        // The syntax flag for the red payment is kept apart from the green one, so tests 6 and 8
        // report independently.
        boolean syntaxValidityNERB = true;
        TransactionBox[] tBoxNotEnoughRedBalance = new TransactionBox[1];
        for(int i=0; i< transactionNotEnoughRedBalance.length; i++){
            tBoxNotEnoughRedBalance[i] = TkmWallet.verifyTransactionIntegrity(transactionNotEnoughRedBalance[i]);
            syntaxValidityNERB = syntaxValidityNERB && tBoxNotEnoughRedBalance[i].isValid();
        }

        // A fresh status again, built from only the red payment box.
        KeyWriterGlobalStatus kwGS3 = KeyWriterStatusUtility.initKeyWriterGlobalStatus(tBoxNotEnoughRedBalance,
                0,
                0,
                TkmCSBS.i().getDatabaseUIDD(),
                TkmCSBS.i().getSlotTime());
        TkmOperations.pushTransactions(kwGS3,tBoxNotEnoughRedBalance);
        TkmOperations.persistGlobalStatus(kwGS3);
        // Prints the whole status before the per-transaction results, so the state after the red
        // payment can be inspected.
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS3));

        TkmCSBS.i().saveCSB();
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tBoxNotEnoughRedBalance, kwGS3));

        ConcurrentSkipListMap<String,TkmValidityBean> transactionRedValidity = kwGS3.getTransactionValidity();
        // Included means the status accepted a red payment from a wallet with no declared balance.
        boolean notEnoughRedBalance = transactionRedValidity.get(tBoxNotEnoughRedBalance[0].sith()).isIncluded();

        // A second undeclared wallet, used as the sender of the third payment.
        InstanceWalletKeyStoreBCED25519 smallWallet = new InstanceWalletKeyStoreBCED25519("TestTKMsmallWallet");

        //Test of a payment with not enough balance to pay the fees.
        String[] transactionNotEnoughRedForFee = new String [1];
        // PAY of 1 green and 0 red from smallWallet to the first declared wallet.
        InternalTransactionBean itbrff = TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY,
                smallWallet.getPublicKeyAtIndexURL64(0),
                wallets[0].getPublicKeyAtIndexURL64(0),
                BigInteger.ONE,
                BigInteger.ZERO,
                "Not enough green coin for fee");
        // The sender is smallWallet, which signs and is never declared.
        TransactionBean tbrff = TkmWallet.createGenericTransaction(itbrff,smallWallet,0);
        transactionNotEnoughRedForFee[0] = TkmTextUtils.toJson(tbrff);

        boolean syntaxValidityNERBFF = true;
        TransactionBox[] tBoxNotEnoughRedBalanceForFee = new TransactionBox[1];
        for(int i=0; i< transactionNotEnoughRedForFee.length; i++){
            tBoxNotEnoughRedBalanceForFee[i] = TkmWallet.verifyTransactionIntegrity(transactionNotEnoughRedForFee[i]);
            syntaxValidityNERBFF = syntaxValidityNERBFF && tBoxNotEnoughRedBalanceForFee[i].isValid();
        }

        // Same sequence as the other payments: build a status from the single box, push, persist,
        // then save the TkmCSBS state.
        KeyWriterGlobalStatus kwGS4 = KeyWriterStatusUtility.initKeyWriterGlobalStatus(tBoxNotEnoughRedBalanceForFee,
                0,
                0,
                TkmCSBS.i().getDatabaseUIDD(),
                TkmCSBS.i().getSlotTime());
        TkmOperations.pushTransactions(kwGS4,tBoxNotEnoughRedBalanceForFee);
        TkmOperations.persistGlobalStatus(kwGS4);
        TkmCSBS.i().saveCSB();
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tBoxNotEnoughRedBalanceForFee, kwGS4));

        ConcurrentSkipListMap<String,TkmValidityBean> transactionRedValidityForFee = kwGS4.getTransactionValidity();
        transactionRedValidityForFee.get(tBoxNotEnoughRedBalanceForFee[0].sith()).isIncluded();

        // The report covers only the declaration checks and the two payments from emptyWallet. The
        // smallWallet scenario is printed only by its prettyPrintTransactionsResults call above.
        System.out.println("\n\n\n------------------------------------------------------------------------\n");
        // Each line maps one boolean to Passed or a failure text through a ternary.
        System.out.println("1. Test declarations syntax validity:\t\t\t\t"+(syntaxValidity?"Passed":"Invalid syntax!"));
        // Passes when the flag from the check loop is still true, meaning every declared key was
        // found.
        System.out.println("2. Test if all balances founded in declarations:\t\t"+(declarationNotFound ? "Passed" : "Failed!"));
        System.out.println("3. Test if all green balances are correct in declarations:\t"+(greenBalanceOk?"Passed" : "Failed!"));
        System.out.println("4. Test if all red balances are correct in declarations:\t"+(redBalanceOk? "Passed" : "Failed!"));
        // The include flag is negated here, so a payment the status did not include prints Passed.
        System.out.println("5. Test green pay transaction from a empty wallet:\t\t"+(!notEnoughGreenBalance?"Passed" : "Failed!"));
        System.out.println("6. Test syntax of green pay transaction from a empty wallet:\t"+(syntaxValidityNEGB?"Passed" : "Failed!"));
        // Uses the same negation as test 5, applied to the red payment's include flag.
        System.out.println("7. Test red pay transaction from a empty wallet:\t\t"+(!notEnoughRedBalance?"Passed" : "Failed!"));
        System.out.println("8. Test syntax of red pay transaction from a empty wallet:\t"+(syntaxValidityNERB?"Passed" : "Failed!"));

    }
}
