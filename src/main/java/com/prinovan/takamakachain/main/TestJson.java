/*
 * Prepares the project files and empties the transaction cache and chain folders. It then opens
 * two password-protected keystores and has TransactionGenerator build pay transactions from the
 * first to the second for TkmTK.unitTK(1000). It prints the first string returned.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;

import java.io.IOException;
import java.nio.file.Paths;

public class TestJson {

    public static void main(String[] args) throws IOException, UnlockWalletException {

        FileHelper.initProjectFiles();
        System.out.println("clean queue at startup");
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(),
                "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        // Both keystores are opened with the same password.
        InstanceWalletKeyStoreBCED25519 wallet1 = new InstanceWalletKeyStoreBCED25519("TestJsonWallet1", "Password123");
        InstanceWalletKeyStoreBCED25519 wallet2 = new InstanceWalletKeyStoreBCED25519("TestJsonWallet2", "Password123");

        String[] generatePayToGreen = TransactionGenerator.generatePayToGreen(
                new InstanceWalletKeystoreInterface[]{wallet1},
                new InstanceWalletKeystoreInterface[]{wallet2},
                TkmTK.unitTK(1000));
        // Only element 0 is printed; if the returned array is empty, this line throws an index
        // exception.
        System.out.println(generatePayToGreen[0]);
    }
}
