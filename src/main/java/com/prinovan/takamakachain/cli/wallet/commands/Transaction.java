/*
 * Turns its arguments into a transaction bean, signs it with the unlocked wallet's key at the
 * current index and posts the JSON, hex-encoded, to the node's send-transaction URL. The post is
 * asynchronous, so the command blocks on a one-count latch that the success or failure callback
 * releases, up to 30 seconds. Then it prints whatever answer the callback left.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.StringUtils;
import com.prinovan.takamakachain.utils.networking.AsyncActionInterface;
import com.prinovan.takamakachain.utils.networking.PostSender;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Builds a transaction, signs it with the key in use and sends it to the node.
 */
public class Transaction implements Command {

    @Override
    public void run(String[] args) {
        ShellWallet shell = ShellWallet.getInstance();
        // Signing needs the opened key store, so a locked wallet stops here.
        if (!shell.isUnlocked()) {
            ShellWallet.println("Unlock the wallet first.");
            return;
        }
        KeyContexts.TransactionType type = StringUtils.getTypeFromString(args[0]);
        // A known address-book name is replaced by its address, and anything else is used as
        // written.
        String to = args.length > 1 ? AddressBook.read().getOrDefault(args[1], args[1]) : null;
        BigInteger green = args.length > 2 ? TkmTK.unitTK(args[2]) : BigInteger.ZERO;
        BigInteger red = args.length > 3 ? TkmTK.unitTK(args[3]) : BigInteger.ZERO;
        // Joins every argument from the fifth on with spaces, so "transaction pay bob 1 0 hello
        // world" gives the message "hello world".
        String message = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : "";
        String transactionJson;
        try {
            // The sender is the address of the key in use, so use <n> changes who pays.
            String from = shell.wallet.getPublicKeyAtIndexURL64(shell.walletIndex);
            transactionJson = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(
                    TransactionGenerator.getTransactionBean(type, from, to, green, red, message), shell.wallet, shell.walletIndex));
        } catch (Exception ex) {
            // Errors while building or signing the transaction end the command before anything is
            // sent.
            ShellWallet.println("Transaction not made: " + ex.getMessage());
            return;
        }
        CountDownLatch answered = new CountDownLatch(1);
        // A one-element array lets the anonymous callbacks store the answer, since the
        // lambda-style captures must be effectively final.
        String[] answer = new String[1];
        PostSender.endpointRequest(DefaultInitParameters.DEFAULT_SEND_TRANSACTION_URL.getCreateUrl(),
                TkmSignUtils.fromStringToHexString(transactionJson), "tx", new AsyncActionInterface() {
            @Override
            public void executeSuccess(Object data) {
                answer[0] = String.valueOf(data);
                answered.countDown();
            }

            @Override
            public void executeFailure(Object data) {
                answer[0] = "the node did not answer or refused the request";
                answered.countDown();
            }
        });
        try {
            // A false return, meaning a timeout, is not checked here; the null answer then prints
            // as "no answer from the node".
            answered.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so code higher up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        ShellWallet.println(answer[0] == null ? "no answer from the node" : answer[0]);
    }

    @Override
    public String getHelp() {
        return "transaction\t\ttransaction <pay|stake|stake_undo> [to green red message]: amounts in tokens.";
    }

    @Override
    public String[] getParams() {
        return new String[]{"type", "to", "green", "red", "message"};
    }
}
