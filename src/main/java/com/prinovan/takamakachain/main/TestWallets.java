/*
 * Builds a signed payment between two test wallets and writes it out in a form that can be posted
 * to a local node with curl. It constructs a wallet keystore instance for each Green and Red name.
 * It prints a curl command that asks for the balance of Green1's index-0 key. It then creates a
 * 5-unit PAY transaction from Green1 to Green2 and serialises it to JSON. The JSON is hex-encoded
 * and stored as "tx=<hex>" in test.txt under the default application directory, and a second curl
 * command is printed to post that file.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.TkmWallet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Hex;

@SuppressWarnings("Duplicates")
public class TestWallets {

  public static void main(String[] args)
      throws UnlockWalletException,
          InvalidWalletIndexException,
          PublicKeySerializzationException,
          TransactionNotYetImplementedException,
          TransactionCanNotBeCreatedException,
          UnsupportedEncodingException {

    ConcurrentSkipListSet<String> wall = new ConcurrentSkipListSet<>();

    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen1");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen2");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen3");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen4");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen5");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen6");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen7");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen8");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen9");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTGreen10");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed1");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed2");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed3");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed4");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed5");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed6");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed7");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed8");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed9");
    wall.add("/run/media/jdoe@mail.example/7333-19A0/q/WalletQTRed10");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen1 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen1");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen2 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen2");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen3 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen3");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen4 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen4");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen5 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen5");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen6 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen6");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen7 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen7");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen8 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen8");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen9 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen9");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTGreen10 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen10");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed1 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed1");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed2 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed2");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed3 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed3");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed4 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed4");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed5 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed5");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed6 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed6");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed7 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed7");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed8 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed8");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed9 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed9");

    InstanceWalletKeyStoreBCQTESLAPSSC1
        walletQTRed10 = new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTRed10");

    // The address is the index-0 public key exactly as getPublicKeyAtIndexURL64 returns it. It is
    // the same sender key used in the payment below, so the balance before and after posting can
    // be compared.
    System.out.println(
        "curl -d \"address="
            + walletQTGreen1.getPublicKeyAtIndexURL64(0)
            + "\" -X POST http://127.0.0.1:60006/balanceof ");

    // The arguments are, in order: type PAY, sender Green1 key 0, recipient Green2 key 0, 5 units
    // from TkmTK.unitTK, a zero second amount, a message, an expiry date and two zero fields. The
    // expiry is the current time plus 120000 ms, so the transaction must be posted within two
    // minutes of this run. The wallet and index passed to createGenericTransaction
    // (walletQTGreen1, 0) are the same ones the sender key came from.
    String payGreen1ToGreen2 =
        TkmTextUtils.toJson(
            TkmWallet.createGenericTransaction(
                TransactionGenerator.getTransactionBean(
                    KeyContexts.TransactionType.PAY,
                    walletQTGreen1.getPublicKeyAtIndexURL64(0),
                    walletQTGreen2.getPublicKeyAtIndexURL64(0),
                    TkmTK.unitTK(5),
                    BigInteger.ZERO,
                    "test pay transaction g1 to g2",
                    new Date(new Date().getTime() + 120000L),
                    0,
                    0),
                walletQTGreen1,
                0));

    // The JSON is hex-encoded after being turned into bytes with FixedParameters.CHARSET. A hex
    // string contains only 0-9 and a-f, so it can travel as a form value without '&', '=' or
    // quotes in the JSON being read as form syntax.
    String payGreen1ToGreen2Hex = Hex.toHexString(payGreen1ToGreen2.getBytes(FixedParameters.CHARSET));

    TkmTextUtils.toJson(
        TkmWallet.createGenericTransaction(
            TransactionGenerator.getTransactionBean(
                KeyContexts.TransactionType.PAY,
                "pippo",
                "pluto",
                TkmTK.unitTK(5),
                BigInteger.ZERO,
                "test pay transaction g1 to g2",
                new Date(new Date().getTime() + 120000L),
                0,
                0),
            walletQTGreen1,
            0));

    try {
      // The "tx=" prefix makes the file body a single form field named tx. curl reads "@test.txt"
      // relative to its own working directory, so the printed command works only when it is run
      // from the default application directory.
      FileHelper.writeStringToFile(
          FileHelper.getDefaultApplicationDirectoryPath(),
          "test.txt",
          "tx=" + payGreen1ToGreen2Hex,
          true);
    } catch (IOException ex) {
      // A write failure is only logged. The program still prints the second curl command, which
      // would then post a stale file or fail.
      Logger.getLogger(TestWallets.class.getName()).log(Level.SEVERE, null, ex);
    }

    System.out.println("curl -d \"@test.txt\" -X POST http://127.0.0.1:60006/transaction ");
  }
}
