/*
 * Holds a one-off timing check of X509 creation and a builder for a fixed list of initial ledger
 * transactions. main records the time, calls X509Certs.checkCreationQTESLA once and prints the
 * elapsed milliseconds. getInitialTransactions takes its keys from four ED25519 wallet keystores.
 * It creates six transactions, serialises each to JSON and returns them in the order they were
 * built: register main, register overflow, assign the overflow to main, declare green tokens,
 * declare red tokens, then stake.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.block.cert.X509Certs;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("Duplicates")
public class TestZero {

  /**
   * @param args the command line arguments
   * @throws com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException
   * @throws com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException
   * @throws com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException
   * @throws java.io.IOException
   */
  public static void main(String[] args)
      throws TransactionCanNotBeCreatedException,
          InvalidWalletIndexException,
          PublicKeySerializzationException,
          IOException {

    try {

      // dd[0] is taken just before the check and dd[1] just after, so their difference in
      // milliseconds covers only checkCreationQTESLA.
      Date[] dd = new Date[2];

      String timeMessage = "x509 test";

      System.out.println(timeMessage);
      dd[0] = new Date();

      X509Certs.checkCreationQTESLA();

      dd[1] = new Date();
      System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

    } catch (Exception ex) {
      // Because this catch takes every Exception, a failure in the check is logged and main
      // returns normally instead of propagating.
      Logger.getLogger(TestZero.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public static ArrayList<String> getInitialTransactions()
      throws InvalidWalletIndexException,
          PublicKeySerializzationException,
          TransactionCanNotBeCreatedException,
          UnlockWalletException {

    // Each keystore is built from a name. The index-0 key of each supplies every address used
    // below.
    InstanceWalletKeyStoreBCED25519 main =
        new InstanceWalletKeyStoreBCED25519("main");

    InstanceWalletKeyStoreBCED25519 overflow1 =
        new InstanceWalletKeyStoreBCED25519("overflow1");

    InstanceWalletKeyStoreBCED25519 holderGreen =
        new InstanceWalletKeyStoreBCED25519("holder_green");

    InstanceWalletKeyStoreBCED25519 holderRed =
        new InstanceWalletKeyStoreBCED25519("holder_red");

    ArrayList<String> initialTransactions = new ArrayList<>();

    // The main address registers itself: its own key is the subject, and the transaction is
    // created with the same wallet at index 0.
    String registerMain =
        TkmTextUtils.toJson(
            TkmWallet.createGenericTransaction(
                BuilderITB.registerMain(main.getPublicKeyAtIndexURL64(0), "first main address"),
                main,
                0));
    {
      initialTransactions.add(registerMain);
    }

    String registerOverflow1 =
        TkmTextUtils.toJson(
            TkmWallet.createGenericTransaction(
                BuilderITB.registerOverflow(overflow1.getPublicKeyAtIndexURL64(0), "overflow 1"),
                overflow1,
                0));
    {
      initialTransactions.add(registerOverflow1);
    }

    // Links overflow1's key to main's key. The transaction is created with the main wallet, not
    // overflow1.
    String assignOverflow =
        TkmTextUtils.toJson(
            TkmWallet.createGenericTransaction(
                BuilderITB.assignOverflow(
                    main.getPublicKeyAtIndexURL64(0),
                    overflow1.getPublicKeyAtIndexURL64(0),
                    "first overflow assigned"),
                main,
                0));
    {
      initialTransactions.add(assignOverflow);
    }

    // Puts 99000000 units in the first amount slot and zero in the second for holder_green's key,
    // and issues it from the main wallet.
    String declareGreenTokens =
        TkmTextUtils.toJson(
            TkmWallet.createGenericTransaction(
                BuilderITB.declaration(
                    holderGreen.getPublicKeyAtIndexURL64(0),
                    TkmTK.unitTK(99000000),
                    BigInteger.ZERO,
                    "green tokens declaration"),
                main,
                0));
    {
      initialTransactions.add(declareGreenTokens);
    }

    // Mirrors the green declaration with the amounts swapped, so the value is in the second slot.
    // It uses the String form of unitTK because 100000000000 exceeds Integer.MAX_VALUE
    // (2147483647) and cannot be written as an int literal.
    String declareRedTokens =
        TkmTextUtils.toJson(
            TkmWallet.createGenericTransaction(
                BuilderITB.declaration(
                    holderRed.getPublicKeyAtIndexURL64(0),
                    BigInteger.ZERO,
                    TkmTK.unitTK("100000000000"),
                    "red tokens declaration"),
                main,
                0));
    {
      initialTransactions.add(declareRedTokens);
    }

    // Stakes 199000000 units from holder_green's key toward main's key. It is created with the
    // holder_green wallet at index 0, matching the first address.
    String betOnFirstMain =
        TkmTextUtils.toJson(
            TkmWallet.createGenericTransaction(
                BuilderITB.stake(
                    holderGreen.getPublicKeyAtIndexURL64(0),
                    main.getPublicKeyAtIndexURL64(0),
                    TkmTK.unitTK(199000000),
                    "enabling stake"),
                holderGreen,
                0));
    {
      initialTransactions.add(betOnFirstMain);
    }

    return initialTransactions;
  }
}
