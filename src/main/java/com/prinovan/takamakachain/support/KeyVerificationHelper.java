/*
 * Checks that a block was signed by the key entitled to its slot, and that the forward keys it
 * proposes are new and fall on the miner's own slots; if so, it stores them in the state's
 * proposed-key map. That map, keyed by proposed key names, is the shared state. verifyForwardKeys
 * and getForwardKeysProposer add to it, getKeysByNodeURL64MainKeys groups it by node, and
 * cleanExpiredKeysInCSBInstance drops names up to the previous slot. blockingDistributionVerifier
 * loads the next epoch's slot distribution once per epoch, and the next-epoch checks in
 * verifyForwardKeys and forwardKeysProposer read it.
 */
package com.prinovan.takamakachain.support;

import com.prinovan.takamakachain.block.BlockBox;
import com.prinovan.takamakachain.block.BlockValidityBean;
import com.prinovan.takamakachain.block.InternalBlockBeanHelper;
import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.block.TkmProposedKey;
import com.prinovan.takamakachain.state.OneThirdRecord;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmBackgroundRunnerRewardDistribution;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

public class KeyVerificationHelper {
    /**
     * Returns the validity bean paired with the key that must sign this block, or paired with null
     * on any failure, in which case the bean carries the error text. Checks run in order:
     * structure, signer, the four signed parts, key names, distribution loading and slot
     * ownership. The proposed-key map changes only after all of them pass.
     */
    public static Map.Entry<BlockValidityBean, String> verifyForwardKeys(TkmCSBS state, BlockBox blockBox, String minerPKBySlot) {

        BlockValidityBean bvb = new BlockValidityBean();
        if (blockBox == null) {
            System.out.println("NULL BLOCK");
            bvb.setError("NULL BLOCK");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }
        ConcurrentSkipListMap<String, String> forwardKeysProposedByBlock = blockBox.getForwardKeys();
        if (forwardKeysProposedByBlock == null) {
            System.out.println("NULL FORWARD PROPOSED KEYS");
            bvb.setError("NULL FORWARD PROPOSED KEYS");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }

        // A block may carry at most five forward keys; six or more are rejected before any lookup.
        if (forwardKeysProposedByBlock.size() > 5) {
            System.out.println("TOO MANY FORWARD KEYS!!!!");
            bvb.setError("TOO MANY FORWARD KEYS!!!!");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }
        boolean signedWithCorrectKey = false;

        // This is the name under which a forward key for this block's own epoch and slot would
        // have been stored.
        String proposedEpochSlot = InternalBlockBeanHelper.getProposedKeyName(blockBox.epoch(), blockBox.slot());

        if (minerPKBySlot == null) {
            Log.log(Level.SEVERE, "can not find slot in VRF BUG!!!!!!!!!!!!!!!!!");
            bvb.setError("can not find slot in VRF BUG!!!!!!!!!!!!!!!!!");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }
        String blockPK = blockBox.getTb().getPublicKey();

        //check the unsigned blocks
        TkmProposedKey proposedKey = state.getProposedKeys().get(proposedEpochSlot);
        String expectedSignerKey;
        // A block signed with the slot miner's main key is valid only if no forward key was stored
        // for the slot. A block signed with any other key must match the stored forward key.
        // Example: if key K was stored for this slot, a block signed with the main key fails here
        // and one signed with K passes.
        if (minerPKBySlot.equals(blockPK)) {
            //block signed with the miner key: no forward key may exist for this slot
            if (proposedKey != null) {
                System.out.println("WRONG FORWARD KEY!!!!");
                Log.log(Level.WARNING, "WRONG FORWARD KEY!!!!");
                bvb.setError("WRONG FORWARD KEY!!!!");
                return new AbstractMap.SimpleEntry<>(bvb, null);
            }
            expectedSignerKey = minerPKBySlot;
        } else {
            //this checks the signed blocks
            if (proposedKey == null) {
                System.out.println("BUG IN FORWARD KEY!!!!");
                Log.log(Level.WARNING, "BUG IN FORWARD KEY!!!!");
                bvb.setError("BUG IN FORWARD KEY!!!!");
                return new AbstractMap.SimpleEntry<>(bvb, null);
            }
            expectedSignerKey = proposedKey.getBlockPublicKey();
        }

        F.g(expectedSignerKey);

        // In the main-key branch this holds by construction; it decides the outcome only in the
        // forward-key branch.
        signedWithCorrectKey = blockBox.getTb().getPublicKey().equals(expectedSignerKey);
        if (!signedWithCorrectKey) {
            System.out.println("WRONG KEY FOR BLOCK SIGNING!!!!");
            Log.log(Level.WARNING, "WRONG KEY FOR BLOCK SIGNING!!!!");
            bvb.setError("WRONG KEY FOR BLOCK SIGNING!!!!");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }

        // The block hash, coinbase and previous-block parts each carry their own public key, and
        // all of them must equal the same signer.
        String blockHashPK = blockBox.getBlockHash().getTb().getPublicKey();
        boolean signedWithCorrectBlockHashKey = blockHashPK.equals(expectedSignerKey);
        if (!signedWithCorrectBlockHashKey) {
            System.out.println("WRONG KEY FOR BLOCK HASH!!!!");
            Log.log(Level.WARNING, "WRONG KEY FOR BLOCK HASH!!!!");
            bvb.setError("WRONG KEY FOR BLOCK HASH!!!!");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }

        String coinbasePK = blockBox.getCoinbase().getTb().getPublicKey();
        if (!expectedSignerKey.equals(coinbasePK)) {
            System.out.println("WRONG MINER COINBASE!!!!");
            bvb.setError("WRONG MINER COINBASE!!!!");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }

        String preBlockPK = blockBox.getPreviousBlock().getTb().getPublicKey();
        if (!expectedSignerKey.equals(preBlockPK)) {
            System.out.println("WRONG MINER PREVIOUSBLOCK!!!!");
            bvb.setError("WRONG MINER PREVIOUSBLOCK!!!!");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }

        // The live state map is only read until the final putAll. New proposals collect in
        // blockProposedKeys, so a rejected block adds nothing to the map.
        ConcurrentSkipListMap<String, TkmProposedKey> proposedKeys = state.getProposedKeys();

        // The parallel stream writes only to concurrent collections. nukeKeys gathers one flag per
        // name, and the block fails if any flag is TRUE.
        ConcurrentSkipListSet<Boolean> nukeKeys = new ConcurrentSkipListSet<>();
        ConcurrentSkipListMap<String, TkmProposedKey> keyMapDebug = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, TkmProposedKey> blockProposedKeys = new ConcurrentSkipListMap<>();
        forwardKeysProposedByBlock.keySet().parallelStream().forEach(esName -> {
            // a name already present in the state marks a duplicated key
            nukeKeys.add(proposedKeys.keySet().contains(esName));
            // A name that getEpochSlot cannot decode also fails the block.
            ESBean epochSlot = TkmNode.getEpochSlot(esName);
            if (epochSlot == null) {
                F.gbg("Epoch slot not found: " + esName + " block evaluation will stop.");
                nukeKeys.add(Boolean.TRUE);
                if (proposedKeys.get(esName) != null) {
                    keyMapDebug.put(esName, proposedKeys.get(esName));
                }
            } else {
                // Each decoded name is attributed to minerPKBySlot, with the key value the block
                // carried for that name.
                blockProposedKeys.put(esName, TkmNode.i().createKeyProposalForSlotExternalMiner(epochSlot.epoch, epochSlot.slot, minerPKBySlot, forwardKeysProposedByBlock.get(esName)));
            }
        });
        // keyMapDebug only counts undecodable names that also exist in the state; it is printed
        // and does not affect the result.
        int size = keyMapDebug.size();
        if (size > 0) {
            System.out.println("mapped dup " + size);
        }
        if (nukeKeys.contains(Boolean.TRUE)) {
            System.out.println("DUPLICATED FORWARD KEY!!!!");
            bvb.setError("DUPLICATED FORWARD KEY!!!!");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }

        // This runs before the slot-ownership pass because next-epoch keys are checked against
        // getNextSlotDistribution, which this call may have just loaded. Its error bean is
        // returned unchanged.
        BlockValidityBean internalBVB = blockingDistributionVerifier(state);
        if (!internalBVB.isValid()) {
            return new AbstractMap.SimpleEntry<>(internalBVB, null);
        }

        // Each name must decode to a slot assigned to minerPKBySlot in the current epoch or the
        // next one. Example: with the state in epoch 7, a key for epoch 7 is checked against the
        // current distribution and one for epoch 8 against the next distribution if loaded. A key
        // for epoch 6 or 9 fails.
        ConcurrentSkipListSet<Boolean> nukeKeyProposal = new ConcurrentSkipListSet<>();
        forwardKeysProposedByBlock.keySet().parallelStream().forEach(esName -> {
            // check if all the existing forward keys are propose exclusively by miner
            ESBean epochSlot = TkmNode.getEpochSlot(esName);
            if (epochSlot != null) {

                ConcurrentSkipListSet<Integer> assignedSlot;
                if (state.getEpoch() == epochSlot.epoch) {
                    //the key is in the same epoch
                    assignedSlot = state.getCurrentSlotDistribution().get(minerPKBySlot);
                } else if ((state.getEpoch() + 1) == epochSlot.epoch) {
                    //the key is in the next epoch
                    ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> nextSlotDistribution = state.getNextSlotDistribution();
                    if (nextSlotDistribution != null) {
                        assignedSlot = nextSlotDistribution.get(minerPKBySlot);
                    } else {
                        System.out.println("If the node is in the last tenth of the epoch the distribution should exist otherwise the proposal cannot be submitted");
                        F.rb("If the node is in the last tenth of the epoch the distribution should exist otherwise the proposal cannot be submitted");
                        Log.log(Level.SEVERE, "If the node is in the last tenth of the epoch the distribution should exist otherwise the proposal cannot be submitted");
                        nukeKeyProposal.add(Boolean.TRUE);
                        assignedSlot = null;
                    }
                } else {
                    System.out.println("PROPOSED KEY OUT OF TIME RANGE");
                    F.rb("PROPOSED KEY OUT OF TIME RANGE");
                    Log.log(Level.SEVERE, "PROPOSED KEY OUT OF TIME RANGE");
                    nukeKeyProposal.add(Boolean.TRUE);
                    assignedSlot = null;
                }
                // Null covers a miner absent from the distribution, as well as the failure
                // branches above, which already set a flag.
                if (assignedSlot == null) {
                    System.out.println("PROPOSED KEY FOR NON MINER IN NEXT EPOCH");
                    F.rb("PROPOSED KEY FOR NON MINER IN NEXT EPOCH");
                    Log.log(Level.SEVERE, "PROPOSED KEY FOR NON MINER IN NEXT EPOCH");
                    nukeKeyProposal.add(Boolean.TRUE);
                } else {
                    // The slot must be one of the miner's assigned slots in that epoch.
                    if (!assignedSlot.contains(epochSlot.slot)) {
                        System.out.println("PROPOSED KEY FOR NON MINER");
                        F.rb("PROPOSED KEY FOR NON MINER");
                        Log.log(Level.SEVERE, "PROPOSED KEY FOR NON MINER");
                        nukeKeyProposal.add(Boolean.TRUE);
                    }
                }
            } else {
                System.out.println("PROPOSED Epoch Slot cannot be decoded");
                F.rb("PROPOSED Epoch Slot cannot be decoded");
                Log.log(Level.SEVERE, "PROPOSED Epoch Slot cannot be decoded");
                nukeKeyProposal.add(Boolean.TRUE);
            }
        });
        if (nukeKeyProposal.contains(Boolean.TRUE)) {
            System.out.println("IMPROPOER USE OF FORWARD KEY!!!!");
            bvb.setError("IMPROPOER USE OF FORWARD KEY!!!!");
            return new AbstractMap.SimpleEntry<>(bvb, null);
        }

        // Any name already present in the map failed the duplicate check above, so these entries
        // are all new names.
        proposedKeys.putAll(blockProposedKeys);

        bvb.setValid(true);//<-- validation complete

        // Returns whichever key signed the block, either the main miner key or the stored forward
        // key.
        return new AbstractMap.SimpleEntry<>(bvb, expectedSignerKey);

    }

    public static BlockValidityBean blockingDistributionVerifier(TkmCSBS state) {
        // Returns an invalid bean only when a distribution file is missing. The one-third record
        // for the current epoch is read once slot reaches the threshold, so it must exist by then.
        // The triggered flag is set before the files are read, so only the first call in an epoch
        // can fail; later calls skip the block and return valid.
        BlockValidityBean bvb = new BlockValidityBean();
        //load the next epoch distribution once per epoch, from slot 21600 on
        if (state.getSlot() >= 21_600 && !state.getOneThirdRecord().get(state.getEpoch()).isUpdateDistributionTriggered()) {
            state.getOneThirdRecord().get(state.getEpoch()).setUpdateDistributionTriggered(true);
            System.out.println("update distribution triggered");
            System.out.println(F.es());

            // now the job is to calculate the node reward list
            System.out.println("reward list triggered");

            TkmBackgroundRunnerRewardDistribution tbrd = new TkmBackgroundRunnerRewardDistribution();
            tbrd.createRD();

            OneThirdRecord otr = state.getOneThirdRecord().get(state.getEpoch());
            // Both files sit in the slot directory of the one-third record's epoch and slot, named
            // by its uid with the .VRF and .EPOCH_WEIGHT extensions.
            Path slotDirectory = FileHelper.getSlotDirectory(otr.getEpoch(), otr.getSlot());
            Path vrf = Paths.get(slotDirectory.toString(), otr.getUid() + ".VRF");
            Path epochWeighPath = Paths.get(slotDirectory.toString(), otr.getUid() + ".EPOCH_WEIGHT");
            String readStringFromFile;

            try {
                readStringFromFile = FileHelper.readStringFromFile(vrf);
                String epochWeightJS = FileHelper.readStringFromFile(epochWeighPath);
                //parse the distribution
                BigInteger epochWeight = TkmTextUtils.getBigIntegerFromJson(epochWeightJS);

                ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> nextEpochSlotDistribution
                        = TkmTextUtils.getListMapVrfDistributionBeanFromJson(readStringFromFile);
                // verifyForwardKeys and forwardKeysProposer read these fields for next-epoch
                // slots.
                state.setNextSlotDistribution(nextEpochSlotDistribution);
                state.setNextEpochSlotWeight(epochWeight);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Log.logStacktrace(Level.SEVERE, ex);
                F.rb("DISTRIBUTION NOT FOUND");
                bvb.setError("DISTRIBUTION NOT FOUND");
                return bvb;
            }
        }
        bvb.setValid(true);
        return bvb;
    }


    /**
     * Returns the forward key names and block public keys newly proposed for this node, or an
     * empty map when no proposal is made. The start position is the epoch and slot of the node's
     * greatest stored key name, or the state's own position if the node has none.
     */
    public static ConcurrentSkipListMap<String, String> forwardKeysProposer(TkmCSBS state, TkmNode node, ConcurrentSkipListSet<Integer> currentDistribution, ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> keysByNodeURL64MainKeys) {
        //search the last used key
        ConcurrentSkipListSet<String> fwKeyList = keysByNodeURL64MainKeys.get(node.getNodePublicKeyURL64());
        ESBean esb = null;
        if (fwKeyList == null || fwKeyList.isEmpty()) {
            //use the current esb
            esb = new ESBean(state);
        } else {
            // The set is sorted, so last() is the greatest name; getEpochSlot turns it back into
            // an epoch and slot.
            String lastKey = fwKeyList.last();
            esb = TkmNode.getEpochSlot(lastKey);
        }
        ESBean current = new ESBean(state);
        //compare the forward key esb with the current esb.
        //if the forward set is rotten a bug happened
        if (esb.epoch < current.epoch || (esb.epoch == current.epoch && esb.slot < current.slot)) {
            // A start before the current position is reset to it. Example: with the state at epoch
            // 5 slot 100 and the last key at epoch 5 slot 90, the start becomes epoch 5 slot 100.
            esb = current;
            //corrupted forward keys
            F.rb("BUG IN KEY CLEANER");
        }
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> nextSlotDistribution = state.getNextSlotDistribution();
        ConcurrentSkipListSet<Integer> nextESD = null;
        // nextESD stays null until the next distribution is loaded. It is looked up by the
        // overflow persistent key, not by the key used for fwKeyList.
        if (nextSlotDistribution != null) {
            nextESD = nextSlotDistribution.get(node.getOverflowNodePersistentUrl64Key());
        }

        ConcurrentSkipListMap<String, String> fwKey = new ConcurrentSkipListMap<>();


        System.out.println("Key size " + TkmCSBS.i().getProposedKeys().size());
        // The size test reads TkmCSBS.i() rather than the state argument; below 100 stored keys a
        // proposal is always attempted.
        if (TkmCSBS.i().getProposedKeys().size() < 100) {
            fwKey = getForwardKeysProposer(esb, state, currentDistribution, nextESD);
        } else {
            //collect the proposed keys for the slots of the current distribution
            int epoch = state.getEpoch();
            ConcurrentSkipListSet<TkmProposedKey> pKeys = new ConcurrentSkipListSet<>();
            for (Integer slot : currentDistribution) {
                String esProposalName = InternalBlockBeanHelper.getProposedKeyName(epoch, slot);
                TkmProposedKey esProposedKey = state.getProposedKeys().get(esProposalName);
                if (esProposedKey != null) {
                    pKeys.add(esProposedKey);
                }
            }
            // With 100 or more stored keys, a proposal is made only when fewer than two of the
            // node's current-epoch slots already have a key. Example: with one such slot a
            // proposal is made; with three, none is.
            if (pKeys.size() < 2) {
                fwKey = getForwardKeysProposer(esb, state, currentDistribution, nextESD);
            }
        }
        return fwKey;
    }

    /**
     * Each key from getNextProposedKeys is written into the state map at once and returned by name
     * with its block public key. A null or empty list yields an empty map.
     */
    private static ConcurrentSkipListMap<String, String> getForwardKeysProposer(ESBean esb, TkmCSBS state, ConcurrentSkipListSet<Integer> distributions, ConcurrentSkipListSet<Integer> nextESD) {
        ConcurrentSkipListMap<String, String> fwKey;
        fwKey = new ConcurrentSkipListMap<>();
        ArrayList<TkmProposedKey> nextProposedKeys = TkmNode.i().getNextProposedKeys(esb, state.getEpoch(), distributions, nextESD);
        if (nextProposedKeys != null && !nextProposedKeys.isEmpty()) {
            for (TkmProposedKey nextProposedKey : nextProposedKeys) {
                state.getProposedKeys().put(nextProposedKey.getProposedKeyName(), nextProposedKey);
                fwKey.put(nextProposedKey.getProposedKeyName(), nextProposedKey.getBlockPublicKey());
            }
        }
        return fwKey;
    }

    /**
     * Groups every proposed key name under its node public key. putIfAbsent keeps one set per node
     * when threads race, and the following get returns whichever set won, so no name is lost. The
     * sets are sorted, which forwardKeysProposer relies on through last().
     */
    public static ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> getKeysByNodeURL64MainKeys(TkmCSBS state) {
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> keyByNodeUrl = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, TkmProposedKey> proposedKeys = state.getProposedKeys();
        proposedKeys.entrySet().parallelStream().forEach(entry -> {
            TkmProposedKey propKey = entry.getValue();
            String idKey = entry.getKey();
            if (!keyByNodeUrl.containsKey(propKey.getNodePublicKey())) {
                keyByNodeUrl.putIfAbsent(propKey.getNodePublicKey(), new ConcurrentSkipListSet<>());
            }
            keyByNodeUrl.get(propKey.getNodePublicKey()).add(idKey);
        });

        return keyByNodeUrl;
    }

    /**
     * Removes every proposed key whose name sorts at or before the name of the position one slot
     * before the state's. Example: if subtract yields epoch 4 slot 11, the key named for epoch 4
     * slot 11 is removed too, since compareTo returns 0.
     */
    public static void cleanExpiredKeysInCSBInstance(TkmCSBS state) {
        ESBean subOne = TkmTimeUtils.subtract(new ESBean(state), 1);
        int epoch = subOne.epoch;
        int slot = subOne.slot;
        //removes all the keys equal or less than the previous slot
        String lastExpiredKey = InternalBlockBeanHelper.getProposedKeyName(epoch, slot);

        // Removing from a ConcurrentSkipListMap while streaming its key set is allowed; its
        // iterators are weakly consistent and do not throw ConcurrentModificationException.
        state.getProposedKeys().keySet().parallelStream().forEach(idKey -> {
            if (idKey.compareTo(lastExpiredKey) <= 0) {
                state.getProposedKeys().remove(idKey);
            }
        });
    }
}
