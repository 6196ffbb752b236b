package com.prinovan.takamakachain.block;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.exceptions.wallet.WalletBurnedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The node's identity. Its main keystore (wallet "node_main", made on first use, cypher
 * DefaultInitParameters.EPHEMERAL_BLOCK_CYPHER) holds the node key at index getNodeKeyNumber():
 * that key is the node's public key and its persistent overflow key. The node also makes one
 * ephemeral keystore for each future slot it proposes a key for, named
 * ephemeral_&lt;slot name&gt;_&lt;key uid&gt;; the file is deleted (burned) once the slot's block
 * is signed.
 */
public class TkmNode {

    private static final String MAIN_KEYSTORE_NAME = "node_main";
    private static final Pattern PROPOSED_KEY_NAME = Pattern.compile("E(\\d{5})S(\\d{5})");

    /**
     * Keys proposed in one block at most.
     */
    private static final int MAX_PROPOSED_KEYS = 5;

    private final int nodeKeyNumber = 0;
    private InstanceWalletKeystoreInterface mainNodeKeystore;
    private String nodePublicKeyURL64;
    private String nodeID;

    private static class InstanceHolder {

        private static final TkmNode INSTANCE = new TkmNode();
    }

    public static TkmNode i() {
        return InstanceHolder.INSTANCE;
    }

    private TkmNode() {
        try {
            mainNodeKeystore = openKeystore(MAIN_KEYSTORE_NAME, false);
            nodePublicKeyURL64 = mainNodeKeystore.getPublicKeyAtIndexURL64(nodeKeyNumber);
            nodeID = TkmSignUtils.Hash256ToHex(nodePublicKeyURL64);
        } catch (WalletException | HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }

    /**
     * Opens (or makes) a keystore of the node's cypher.
     */
    private InstanceWalletKeystoreInterface openKeystore(String name, boolean ephemeral) throws WalletException {
        if (DefaultInitParameters.EPHEMERAL_BLOCK_CYPHER == KeyContexts.WalletCypher.BCQTESLA_PS_1) {
            return ephemeral ? new InstanceWalletKeyStoreBCQTESLAPSSC1(name, nodeKeyNumber + 1) : new InstanceWalletKeyStoreBCQTESLAPSSC1(name);
        }
        return new InstanceWalletKeyStoreBCED25519(name);
    }

    /**
     * The file of an ephemeral keystore: qTESLA ones live in the ephemeral wallet folder under
     * the bare name, Ed25519 ones in the wallet folder.
     */
    private static Path ephemeralKeystorePath(String proposedKeyName, String keyUid) {
        String name = ephemeralName(proposedKeyName, keyUid);
        if (DefaultInitParameters.EPHEMERAL_BLOCK_CYPHER == KeyContexts.WalletCypher.BCQTESLA_PS_1) {
            return FileHelper.getEphemeralWalletDirectoryPath().resolve(name);
        }
        return FileHelper.getDefaultWalletDirectoryPath().resolve(name + DefaultInitParameters.WALLET_EXTENSION);
    }

    private static String ephemeralName(String proposedKeyName, String keyUid) {
        return "ephemeral_" + proposedKeyName + "_" + keyUid;
    }

    public InstanceWalletKeystoreInterface getMainNodeKeystore() {
        return mainNodeKeystore;
    }

    public int getNodeKeyNumber() {
        return nodeKeyNumber;
    }

    public String getNodePublicKeyURL64() {
        return nodePublicKeyURL64;
    }

    /**
     * The key this node forges with when it has no proposed key: the same key as
     * getNodePublicKeyURL64(), registered on the chain as an overflow key.
     */
    public String getOverflowNodePersistentUrl64Key() {
        return nodePublicKeyURL64;
    }

    /**
     * The lowercase hex SHA-256 of the node's public key.
     */
    public String getNodeID() {
        return nodeID;
    }

    /**
     * The key of block zero's own slot: the node key itself.
     */
    public TkmProposedKey createFirstProposedKey(String uuid) {
        return new TkmProposedKey(InternalBlockBeanHelper.getProposedKeyName(0, 0), uuid, nodePublicKeyURL64, nodePublicKeyURL64);
    }

    /**
     * Makes and saves a new ephemeral keystore for the slot and returns its proposal; null (the
     * error logged) if the keystore can not be made.
     */
    public TkmProposedKey createKeyProposalForSlot(int epoch, int slot) {
        String proposedKeyName = InternalBlockBeanHelper.getProposedKeyName(epoch, slot);
        String keyUid = UUID.randomUUID().toString();
        try {
            InstanceWalletKeystoreInterface ephemeral = openKeystore(ephemeralName(proposedKeyName, keyUid), true);
            return new TkmProposedKey(proposedKeyName, keyUid, ephemeral.getPublicKeyAtIndexURL64(nodeKeyNumber), nodePublicKeyURL64);
        } catch (WalletException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return null;
        }
    }

    /**
     * The proposal of another miner, read from its block: no private part on this node.
     */
    public TkmProposedKey createKeyProposalForSlotExternalMiner(int epoch, int slot, String minerPublicKey, String blockPublicKey) {
        return new TkmProposedKey(InternalBlockBeanHelper.getProposedKeyName(epoch, slot), null, blockPublicKey, minerPublicKey);
    }

    /**
     * Reopens the ephemeral keystore of a key this node proposed.
     *
     * @throws WalletBurnedException when its file is gone (burned, or never on this node)
     */
    public InstanceWalletKeystoreInterface getTemporaryKeyByName(String proposedKeyName, String keyUid) throws WalletException {
        Path path = ephemeralKeystorePath(proposedKeyName, keyUid);
        if (keyUid == null || !FileHelper.fileExists(path)) {
            throw new WalletBurnedException("no key for " + proposedKeyName);
        }
        return openKeystore(ephemeralName(proposedKeyName, keyUid), true);
    }

    /**
     * True when this node can not sign with the proposed key: its private part was burned or is
     * not on this node. False for null (no key proposed).
     */
    public boolean isBurned(TkmProposedKey pKey) {
        return pKey != null && (pKey.getKeyUid() == null || !FileHelper.fileExists(ephemeralKeystorePath(pKey.getProposedKeyName(), pKey.getKeyUid())));
    }

    /**
     * Deletes the private part of a used key. Nothing for null or for a key of another node.
     */
    public static void burnKey(TkmProposedKey pKey) {
        if (pKey != null && pKey.getKeyUid() != null) {
            FileHelper.deleteSingleFile(ephemeralKeystorePath(pKey.getProposedKeyName(), pKey.getKeyUid()));
        }
    }

    /**
     * New proposals for this node's slots after from: first its slots of the given epoch, then
     * those of the next epoch, at most MAX_PROPOSED_KEYS in all.
     */
    public ArrayList<TkmProposedKey> getNextProposedKeys(ESBean from, int epoch, ConcurrentSkipListSet<Integer> currentEpochSlots, ConcurrentSkipListSet<Integer> nextEpochSlots) {
        ArrayList<TkmProposedKey> proposals = new ArrayList<>();
        addProposals(proposals, from, epoch, currentEpochSlots);
        addProposals(proposals, from, epoch + 1, nextEpochSlots);
        return proposals;
    }

    private void addProposals(ArrayList<TkmProposedKey> proposals, ESBean from, int epoch, ConcurrentSkipListSet<Integer> slots) {
        if (slots == null) {
            return;
        }
        for (Integer slot : slots) {
            if (proposals.size() >= MAX_PROPOSED_KEYS) {
                return;
            }
            if (epoch > from.epoch || (epoch == from.epoch && slot > from.slot)) {
                TkmProposedKey proposal = createKeyProposalForSlot(epoch, slot);
                if (proposal != null) {
                    proposals.add(proposal);
                }
            }
        }
    }

    /**
     * The epoch and slot of a proposed key name; null when the name is not E%05dS%05d.
     */
    public static ESBean getEpochSlot(String proposedKeyName) {
        if (proposedKeyName == null) {
            return null;
        }
        Matcher matcher = PROPOSED_KEY_NAME.matcher(proposedKeyName);
        if (!matcher.matches()) {
            return null;
        }
        return new ESBean(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
    }
}
