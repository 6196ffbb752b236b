package com.prinovan.takamakachain.block;

import static com.prinovan.takamakachain.block.BlockJobsTest.blockFiles;
import static com.prinovan.takamakachain.block.BlockJobsTest.quietly;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ChainInitiator;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.support.KeyVerificationHelper;
import com.prinovan.takamakachain.support.TransactionVerificationHelper;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How decodeBlock and the chain's validation treat a block that is not the one its forger made.
 * Block zero and block one are forged in a child JVM on the data folder; this JVM, with the same
 * node keys and a fresh chain state, loads them.
 */
class BlockValidationTest {

    @TempDir
    static Path data;

    private static String genesis;
    private static String blockOne;

    @BeforeAll
    static void forgeInAnotherJvm() throws Exception {
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        BlockJobsTest.runMain(data, BlockJobsTest.ForgeMain.class);
        genesis = Files.readString(blockFiles(FileHelper.getSlotDirectory(0, 0)).get(0));
        blockOne = Files.readString(blockFiles(FileHelper.getSlotDirectory(0, 1)).get(0));
    }

    @AfterAll
    static void clearSetting() {
        System.clearProperty(FileHelper.DATA_FOLDER_PROPERTY);
    }

    private static InternalBlockBean contentOf(String blockJson) {
        return TkmTextUtils.internalBlockBeanFromJson(TkmTextUtils.transactionBeanFromJson(blockJson).getMessage());
    }

    /**
     * The block signed by the node's main key, which signs block zero.
     */
    private static String signedByTheNode(InternalBlockBean ibb) throws Exception {
        return TkmTextUtils.toJson(TkmWallet.createGenericTransaction(ibb, TkmNode.i().getMainNodeKeystore(), TkmNode.i().getNodeKeyNumber()));
    }

    /**
     * Takes the block hash again over the block's present content, signed by the node's main key.
     */
    private static void rehash(InternalBlockBean ibb) throws Exception {
        TransactionBox old = TkmWallet.verifyTransactionIntegrity(ibb.getBlockHash());
        InstanceWalletKeystoreInterface node = TkmNode.i().getMainNodeKeystore();
        ibb.setBlockHash(null);
        ibb.setBlockHash(TkmWallet.createGenericTransaction(BuilderITB.blockHash(node.getPublicKeyAtIndexURL64(TkmNode.i().getNodeKeyNumber()),
                old.epoch(), old.slot(), InternalBlockBeanHelper.getBlockHash(ibb), old.notBeforeDate()), node, TkmNode.i().getNodeKeyNumber()));
    }

    /**
     * start reset: the chain files cleaned, block zero loaded from blockZero/.
     */
    private static void resetTo(String blockZeroJson) throws Exception {
        quietly(() -> {
            ChainInitiator.cleanChainFiles();
            Path blockZero = FileHelper.getDefaultApplicationDirectoryPath().resolve("blockZero");
            FileHelper.deleteFolderContent(blockZero.toFile());
            Files.createDirectories(blockZero);
            Files.writeString(blockZero.resolve("zero.block"), blockZeroJson);
            ChainManager.loadChainFromBlock();
            return null;
        });
    }

    /**
     * Block one's content made the block of slot 2 after block one, all signed by the key given.
     */
    private static String afterBlockOneSignedBy(InstanceWalletKeystoreInterface key) throws Exception {
        InternalBlockBean ibb = contentOf(blockOne);
        TransactionBox one = BlockUtils.decodeBlock(blockOne).getBlockHash();
        String pk = key.getPublicKeyAtIndexURL64(0);
        ibb.setPreviousBlock(TkmWallet.createGenericTransaction(BuilderITB.blockHash(pk, 0, 1, one.messageInternalTB(), one.notBeforeDate()), key, 0));
        ibb.setBlockHash(null);
        ibb.setBlockHash(TkmWallet.createGenericTransaction(BuilderITB.blockHash(pk, 0, 2, InternalBlockBeanHelper.getBlockHash(ibb), new Date(one.notBeforeUNIX() + 30000L)), key, 0));
        return TkmTextUtils.toJson(TkmWallet.createGenericTransaction(ibb, key, 0));
    }

    @Test
    void jsonThatDoesNotParseGivesNull() throws Exception {
        assertNull(BlockUtils.decodeBlock("{\"message\": \"{\\\"transactions\\\": ["));
        assertNull(BlockUtils.decodeBlock("not a block"));
        // a signed transaction whose message is no block
        TransactionBean tb = TkmTextUtils.transactionBeanFromJson(genesis);
        assertNull(BlockUtils.decodeBlock(TkmTextUtils.toJson(new TransactionBean("a payment, not a block", tb.getPublicKey(), tb.getSignature(), tb.getWalletCypher()))));
    }

    @Test
    void aTamperedTransactionListOrABlockHashThatDoesNotMatchTheContentIsInvalid() throws Exception {
        TransactionBean tb = TkmTextUtils.transactionBeanFromJson(genesis);
        assertTrue(BlockUtils.decodeBlock(genesis).isValid());
        assertEquals(TkmNode.i().getNodePublicKeyURL64(), tb.getPublicKey());

        InternalBlockBean ibb = contentOf(genesis);
        ibb.getTransactions().pollFirst();
        // the signature of the original content
        assertFalse(BlockUtils.decodeBlock(TkmTextUtils.toJson(new TransactionBean(TkmTextUtils.toJson(ibb), tb.getPublicKey(), tb.getSignature(), tb.getWalletCypher()))).isValid());
        // signed again by its signer, but the block hash is still the one of the original content
        assertFalse(BlockUtils.decodeBlock(signedByTheNode(ibb)).isValid());
        // with the block hash taken again, the same block is valid
        rehash(ibb);
        assertTrue(BlockUtils.decodeBlock(signedByTheNode(ibb)).isValid());
    }

    @Test
    void theChainRejectsAChangedValidityAndAWrongSignerAndLoadsTheBlocksAsForged() throws Exception {
        // a transaction marked invalid, block hash and signature made again by the forger's key:
        // the block decodes valid, but the chain finds other validities when it replays it
        InternalBlockBean ibb = contentOf(genesis);
        ibb.getTransactions().first().setTransactionValidity(KeyContexts.InternalBlockTransactionState.INVALID);
        rehash(ibb);
        String changedZero = signedByTheNode(ibb);
        assertTrue(BlockUtils.decodeBlock(changedZero).isValid());
        assertEquals("VALIDITY LIST DOES NOT MATCH!!!!",
                TransactionVerificationHelper.compareTransactionListsByValidity(BlockUtils.decodeBlock(changedZero), contentOf(genesis)).getError());
        assertTrue(TransactionVerificationHelper.compareTransactionListsByValidity(BlockUtils.decodeBlock(genesis), contentOf(genesis)).isValid());

        resetTo(changedZero);
        assertTrue(blockFiles(FileHelper.getChainDirectory()).isEmpty());
        assertFalse(Files.exists(FileHelper.getDefaultStatePath()));

        resetTo(genesis);
        String zeroHash = BlockUtils.decodeBlock(genesis).getBlockHash().messageInternalTB();
        assertEquals(genesis, Files.readString(FileHelper.getBlockPath(0, 0, zeroHash + ".block")));
        assertEquals(zeroHash, TkmCSBS.i().getBlockHash());

        // block one signed by a key that was not proposed for its slot
        BlockBox intruder = BlockUtils.decodeBlock(TkmTextUtils.toJson(TkmWallet.createGenericTransaction(contentOf(blockOne), new InstanceWalletKeyStoreBCED25519("intruder"), 0)));
        assertTrue(intruder.isValid());
        quietly(() -> {
            ChainManager.loadBlock(intruder);
            return null;
        });
        assertTrue(blockFiles(FileHelper.getSlotDirectory(0, 1)).isEmpty());
        assertEquals(zeroHash, TkmCSBS.i().getBlockHash());

        BlockBox one = BlockUtils.decodeBlock(blockOne);
        quietly(() -> {
            ChainManager.loadBlock(one);
            return null;
        });
        assertEquals(blockOne, Files.readString(FileHelper.getBlockPath(0, 1, one.getBlockHash().messageInternalTB() + ".block")));
        assertEquals(one.getBlockHash().messageInternalTB(), TkmCSBS.i().getBlockHash());

        // no miner for the slot, and a rejected block after block one: block one stays the head
        assertFalse(KeyVerificationHelper.verifyForwardKeys(TkmCSBS.i(), one, null).getKey().isValid());
        BlockBox two = BlockUtils.decodeBlock(afterBlockOneSignedBy(new InstanceWalletKeyStoreBCED25519("intruder")));
        assertTrue(two.isValid());
        quietly(() -> {
            ChainManager.loadBlock(two);
            return null;
        });
        assertTrue(blockFiles(FileHelper.getSlotDirectory(0, 2)).isEmpty());
        assertEquals(one.getBlockHash().messageInternalTB(), TkmCSBS.i().getBlockHash());
    }
}
