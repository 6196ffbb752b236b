/*
 * Keeps one process-wide chain state bean (epoch, slot, block hash, weights, slot distributions
 * and the rolling history of the last three non-skipped states) and moves it from slot to slot,
 * persists it as JSON and reloads it. goToNextStatusTest builds a complete successor bean from the
 * current one, deep-copying the shared maps and copying HSBT, EPOCH_WEIGHT and VRF data between
 * slot directories, then swaps it in as a single assignment. updateOTR marks the current state as
 * not skipped and, early in an epoch, reseeds that epoch's one-third record. saveCSB writes the
 * state into its slot directory and may promote it to defaultState.state when its chain weight is
 * at least the stored one. All access to the bean goes through CHAIN_STATE_LOCK, with
 * DEFAULT_STATE_LOCK taken inside it for the default file.
 */
package com.prinovan.takamakachain.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prinovan.takamakachain.block.TkmProposedKey;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmBackgroundRunnerRewardDistribution;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the chain state and takes care of saving, loading and moving it from
 * one slot/epoch to the next.
 */
public class TkmCSBS {

    /**
     * Guards the static bean cs; each public method that reads, mutates or replaces cs holds it.
     * Java monitors are reentrant, so the nested getters called while it is held
     * (getOneThirdRecord, i().isSkippedState()) do not block the same thread.
     */
    public static final Object CHAIN_STATE_LOCK = new Object();
    /**
     * Guards reads and writes of defaultState.state. Wherever both locks are held in this class,
     * CHAIN_STATE_LOCK is taken first, which keeps the two locks in one order across threads.
     */
    public static final Object DEFAULT_STATE_LOCK = new Object();
    // PRIVATE STATIC VARIABLES
    private static ChainStateBean cs;

    //
    // Singleton
    //     
    private static class InstanceHolder {

        /**
         * Lazy holder idiom: the class initializer runs the private constructor once, on the first
         * call to i(), so cs stays unset until then.
         */
        public static final TkmCSBS INSTANCE = new TkmCSBS();
    }

    /**
     * Builds the genesis state at epoch 0, slot 0 with zero weights, no previous hashes, empty
     * proposed keys and distributions, and a random database UID. It is flagged as skipped and as
     * the first block.
     */
    private TkmCSBS() {
        cs = new ChainStateBean();
        cs.setBlockHash("ZERO");
        cs.setCurrentEpochSlotWeight(BigInteger.ZERO);
        cs.setNextEpochSlotWeight(BigInteger.ZERO);
        cs.setEpoch(0);
        cs.setSlot(0);
        cs.setChainWeight(BigInteger.ZERO);
        cs.setProposedKeys(new ConcurrentSkipListMap<>());
        cs.setDatabaseName(UUID.randomUUID().toString());
        // Starting as skipped means the first goToNextStatusTest keeps the (null) previous
        // references instead of shifting this state's hash into the history.
        cs.setSkippedState(true);
        cs.setFirstBlock(true);
        cs.setCurrentStateTime(0);
        cs.setWorldInitTime(0);
        cs.setNextEpochSlotDistribution(null);
        cs.setPreviousBlockHash(null);
        cs.setPreviousDatabaseName(null);
        cs.setPreviousEpoch(0);
        cs.setPreviousSlot(0);

        cs.setPreviousPreviousBlockHash(null);
        cs.setPreviousPreviousDatabaseName(null);
        cs.setPreviousPreviousEpoch(0);
        cs.setPreviousPreviousSlot(0);
        cs.setPreviousPreviousPreviousBlockHash(null);
        cs.setPreviousPreviousPreviousDatabaseName(null);
        cs.setPreviousPreviousPreviousEpoch(0);
        cs.setPreviousPreviousPreviousSlot(0);
        cs.setCurrentEpochSlotDistribution(new ConcurrentSkipListMap<>());
        cs.setOperationalRecord(TkmStateHelper.getNewOneThirdReference(cs.getEpoch(), cs.getSlot(), cs.getDatabaseName()));
        // The one-third record map of the genesis state is built from epoch 0, slot 0, the
        // database UID and a fixed text given as its last argument.
        cs.setOneThirdRecordMap(TkmStateHelper.getNewOneThirdRecordMap(cs.getEpoch(), cs.getSlot(), cs.getDatabaseName(), "Simple. I got very bored and depressed, so I went and plugged myself in to its external computer feed. I talked to the computer at great length and explained my view of the Universe to it"));

        try {
            // A failure to create the slot directory is only logged, so construction always
            // completes.
            FileHelper.createSlotDirectory(cs.getEpoch(), cs.getSlot());
        } catch (IOException ex) {
            Logger.getLogger(TkmCSBS.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // Both times start at the present moment rounded by getRoundedTime30s. If rounding
            // throws, they keep the 0 set above.
            long tempTime = TkmTimeUtils.getRoundedTime30s(new Date());
            cs.setWorldInitTime(tempTime);
            cs.setCurrentStateTime(tempTime);
        } catch (InvalidParameterException ex) {
            Logger.getLogger(TkmCSBS.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Returns the single instance. The first call triggers the constructor and therefore the
     * creation of the epoch 0 slot directory.
     */
    public static TkmCSBS i() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Production entry point: uses the current wall-clock time as the time of the new state.
     */
    public void goToNextStatus(ESBean esb, boolean skip) {
        goToNextStatusTest(esb.epoch, esb.slot, skip, new Date());
    }

    public void goToNextStatusTest(ESBean esb, boolean skip, Date jumpDate) {
        goToNextStatusTest(esb.epoch, esb.slot, skip, jumpDate);
    }

    /**
     * Builds the successor state for the given epoch and slot in a fresh bean and only assigns it
     * to cs at the very end. Threads that read under the lock therefore see either the old state
     * or the complete new one. The file copies, the seed and the distribution handling all read
     * from the old cs, so the order of the steps below matters.
     */
    public void goToNextStatusTest(int epoch, int slot, boolean skip, Date bootstrapDate) {
        synchronized (CHAIN_STATE_LOCK) {
            try {
                // Creating the directory before anything else lets the HSBT copies below write
                // into it. A failure here is only logged.
                FileHelper.createSlotDirectory(epoch, slot);
            } catch (IOException ex) {
                Logger.getLogger(TkmCSBS.class.getName()).log(Level.SEVERE, null, ex);
            }
            ChainStateBean newCS = new ChainStateBean();
            // The new slot has no block yet; setBlockHash fills it in later, and a blank hash
            // makes saveToDestination fall back to SKIPPED.
            newCS.setBlockHash(null);
            // Weights carry over unchanged within an epoch. They are replaced below only on an
            // epoch change or once the slot reaches 21600.
            newCS.setCurrentEpochSlotWeight(cs.getCurrentEpochSlotWeight());
            newCS.setChainWeight(cs.getChainWeight());
            newCS.setNextEpochSlotWeight(cs.getNextEpochSlotWeight());

            newCS.setEpoch(epoch);
            newCS.setSlot(slot);
            // Every slot gets a fresh random UID. It names the slot's HSBT, VRF and EPOCH_WEIGHT
            // files and the record entries.
            newCS.setDatabaseName(UUID.randomUUID().toString());
            newCS.setSkippedState(skip);
            newCS.setFirstBlock(false);
            newCS.setCurrentStateTime(0);
            // When the outgoing state was not skipped, the history shifts by one: P takes the
            // outgoing state, PP takes old P, PPP takes old PP. Example: outgoing hash c with P=b
            // and PP=a gives P=c, PP=b, PPP=a. Old PPP drops off.
            if (!cs.isSkippedState()) {
                newCS.setPreviousBlockHash(cs.getBlockHash());
                newCS.setPreviousDatabaseName(new String(cs.getDatabaseName()));
                newCS.setPreviousEpoch(cs.getEpoch());
                newCS.setPreviousSlot(cs.getSlot());

                // Each deeper level is copied only if its source exists, so a young chain has null
                // PP and PPP.
                if (cs.getPreviousBlockHash() != null) {
                    newCS.setPreviousPreviousBlockHash(new String(cs.getPreviousBlockHash()));
                    newCS.setPreviousPreviousDatabaseName(new String(cs.getPreviousDatabaseName()));
                    newCS.setPreviousPreviousEpoch(cs.getPreviousEpoch());
                    newCS.setPreviousPreviousSlot(cs.getPreviousSlot());
                }
                if (cs.getPreviousPreviousBlockHash() != null) {
                    newCS.setPreviousPreviousPreviousBlockHash(new String(cs.getPreviousPreviousBlockHash()));
                    newCS.setPreviousPreviousPreviousDatabaseName(new String(cs.getPreviousPreviousDatabaseName()));
                    newCS.setPreviousPreviousPreviousEpoch(cs.getPreviousPreviousEpoch());
                    newCS.setPreviousPreviousPreviousSlot(cs.getPreviousPreviousSlot());
                }
            } else {
                //skipped state: keep the previous references as they are
                if (cs.getPreviousBlockHash() != null) {
                    // Skipped branch: no state is pushed into the history; P, PP and PPP are
                    // carried over as they are, each only if its hash is set.
                    System.out.println("P - epoch: " + cs.getPreviousEpoch() + "\t slot: " + cs.getPreviousSlot() + "\t blockhash: " + cs.getPreviousBlockHash());
                    newCS.setPreviousBlockHash(new String(cs.getPreviousBlockHash()));
                    newCS.setPreviousDatabaseName(new String(cs.getPreviousDatabaseName()));
                    newCS.setPreviousEpoch(cs.getPreviousEpoch());
                    newCS.setPreviousSlot(cs.getPreviousSlot());
                }

                if (cs.getPreviousPreviousBlockHash() != null) {
                    System.out.println("PP - epoch: " + cs.getPreviousPreviousEpoch() + "\t slot: " + cs.getPreviousPreviousSlot() + "\t blockhash: " + cs.getPreviousPreviousBlockHash());
                    newCS.setPreviousPreviousBlockHash(new String(cs.getPreviousPreviousBlockHash()));
                    newCS.setPreviousPreviousDatabaseName(new String(cs.getPreviousPreviousDatabaseName()));
                    newCS.setPreviousPreviousEpoch(cs.getPreviousPreviousEpoch());
                    newCS.setPreviousPreviousSlot(cs.getPreviousPreviousSlot());
                }
                if (cs.getPreviousPreviousPreviousBlockHash() != null) {
                    System.out.println("PPP - epoch: " + cs.getPreviousPreviousPreviousEpoch() + "\t slot: " + cs.getPreviousPreviousPreviousSlot() + "\t blockhash: " + cs.getPreviousPreviousPreviousBlockHash());
                    newCS.setPreviousPreviousPreviousBlockHash(new String(cs.getPreviousPreviousPreviousBlockHash()));
                    newCS.setPreviousPreviousPreviousDatabaseName(new String(cs.getPreviousPreviousPreviousDatabaseName()));
                    newCS.setPreviousPreviousPreviousEpoch(cs.getPreviousPreviousPreviousEpoch());
                    newCS.setPreviousPreviousPreviousSlot(cs.getPreviousPreviousPreviousSlot());
                }

            }
            // The world init time is fixed at construction or by setStartDate and is copied
            // through every transition.
            newCS.setWorldInitTime(cs.getWorldInitTime());
            // The maps are deep-copied, so the changes made to newCS below do not alter the
            // outgoing bean still held in cs.
            newCS.setProposedKeys(TkmStateHelper.deepCopyTkmProposedKeyMap(cs.getProposedKeys()));
            newCS.setOperationalRecord(TkmStateHelper.deepCopyOperationalState(cs.getOperationalRecord()));
            newCS.setOneThirdRecordMap(TkmStateHelper.deepCopyOneThirdRecordMap(cs.getOneThirdRecordMap()));
            newCS.setCurrentEpochSlotDistribution(TkmStateHelper.deepCopyCurrentEpochSlotDistribution(cs.getCurrentEpochSlotDistribution()));
            // The next-epoch distribution can be null (it is cleared at each epoch change), so it
            // is cloned only when present.
            if (cs.getNextEpochSlotDistribution() != null) {
                System.out.println("CLONING NEXT");
                newCS.setNextEpochSlotDistribution(TkmStateHelper.deepCopyCurrentEpochSlotDistribution(cs.getNextEpochSlotDistribution()));
            } else {
                newCS.setNextEpochSlotDistribution(null);
            }

            //update the main record bean of the current epoch, or create it
            if (newCS.getOperationalRecord().containsKey(newCS.getEpoch())) {
                // The operational record of the current epoch is moved to the new slot and UID. An
                // epoch without a record gets a new main record bean below.
                newCS.getOperationalRecord().get(newCS.getEpoch()).setSlot(newCS.getSlot());
                newCS.getOperationalRecord().get(newCS.getEpoch()).setEpoch(newCS.getEpoch());
                newCS.getOperationalRecord().get(newCS.getEpoch()).setUid(newCS.getDatabaseName());

            } else {
                newCS.getOperationalRecord().put(newCS.getEpoch(), TkmStateHelper.getNewMainRecordBean(newCS.getEpoch(), newCS.getSlot(), newCS.getDatabaseName()));
            }

            //now take care of moving distribution and weights
            if (newCS.getEpoch() > cs.getEpoch()) {
                //move next distribution to current distribution
                //move next weight to current weight
                newCS.setCurrentEpochSlotDistribution(newCS.getNextEpochSlotDistribution());
                // On an epoch change, the next distribution, copied above, becomes the current one
                // and the next slot is cleared. The current weight takes the old next weight and
                // the next weight becomes null until it is reset below or at slot 21600.
                newCS.setNextEpochSlotDistribution(null);
                newCS.setCurrentEpochSlotWeight(cs.getNextEpochSlotWeight());
                newCS.setNextEpochSlotWeight(null);
            }

            // The seed input joins the outgoing state's PPP, PP and P hashes in that order, oldest
            // first, skipping null ones. Example: PPP=a, PP=b, P=c gives "abc"; only P set gives
            // just its hash.
            StringBuilder sb = new StringBuilder();
            if (cs.getPreviousPreviousPreviousBlockHash() != null) {
                sb.append(cs.getPreviousPreviousPreviousBlockHash());
                System.out.println("SEED PPP " + cs.getPreviousPreviousPreviousBlockHash());
            }

            if (cs.getPreviousPreviousBlockHash() != null) {
                sb.append(cs.getPreviousPreviousBlockHash());
                System.out.println("SEED PP  " + cs.getPreviousPreviousBlockHash());
            }
            if (cs.getPreviousBlockHash() != null) {
                sb.append(cs.getPreviousBlockHash());
                System.out.println("SEED P   " + cs.getPreviousBlockHash());
            }

            // HSBT and weight files are carried between slot directories only after epoch 0.
            if (newCS.getEpoch() > 0) {
                if (cs.getEpoch() < newCS.getEpoch()) {
                    //copy HSBT from Slot/Epoch of otr to DEST directory
                    Path slotDirectoryDEST = FileHelper.getSlotDirectory(newCS.getEpoch(), newCS.getSlot());
                    // Destination HSBT file of the new slot, named by the new UID.
                    Path hsbtPathDEST = Paths.get(slotDirectoryDEST.toString(), newCS.getDatabaseName() + ".HSBT");

                    try {

                        // On an epoch change, the new epoch gets a one-third record whose seed is
                        // the hex SHA-512-style hash from Hash512ToHex of the joined history. If
                        // hashing throws, the error is logged and no record is put for this epoch.
                        newCS.getOneThirdRecordMap().put(newCS.getEpoch(), new OneThirdRecord(newCS.getEpoch(), newCS.getSlot(), newCS.getDatabaseName(), TkmSignUtils.Hash512ToHex(sb.toString())));
                    } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                    }
                    // Looks up the one-third record kept by the outgoing state for the epoch of
                    // the latest non-skipped state. It must exist, because its slot and UID locate
                    // the HSBT and EPOCH_WEIGHT files to inherit.
                    OneThirdRecord otr = getOneThirdRecord().get(newCS.getPreviousEpoch());
                    Path slotDirectoryOTR = FileHelper.getSlotDirectory(otr.getEpoch(), otr.getSlot());
                    Path hsbtPathSource = Paths.get(slotDirectoryOTR.toString(), otr.getUid() + ".HSBT");

                    try {
                        // The new epoch starts from the HSBT of that record's slot. A failed copy
                        // is logged and the transition goes on without it.
                        FileHelper.copy(hsbtPathSource, hsbtPathDEST);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Log.logStacktrace(Level.SEVERE, ex);
                    }

                    //read the epoch weight from the slot/epoch of otr
                    Path weightPathSource = Paths.get(slotDirectoryOTR.toString(), otr.getUid() + ".EPOCH_WEIGHT");
                    try {
                        String wFile = FileHelper.readStringFromFile(weightPathSource);
                        BigInteger weight = TkmTextUtils.getBigIntegerFromJson(wFile);
                        // The weight read from the record's EPOCH_WEIGHT file overrides the weight
                        // moved from next to current above, and the next weight restarts at zero.
                        // If the file is missing, the values set at the epoch change remain.
                        newCS.setNextEpochSlotWeight(BigInteger.ZERO);
                        newCS.setCurrentEpochSlotWeight(weight);

                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        Log.logStacktrace(Level.SEVERE, ex);
                    }

                } else {
                    //same epoch: copy the previous HSBT, if any, into the new slot
                    Path slotDirectorySource = FileHelper.getSlotDirectory(newCS.getPreviousEpoch(), newCS.getPreviousSlot());
                    // Within an epoch, the HSBT is inherited from the latest non-skipped state
                    // recorded in the history, not necessarily from the slot just before.
                    Path hsbtPathSource = Paths.get(slotDirectorySource.toString(), newCS.getPreviousDatabaseName() + ".HSBT");

                    Path slotDirectoryDEST = FileHelper.getSlotDirectory(newCS.getEpoch(), newCS.getSlot());
                    Path hsbtPathDEST = Paths.get(slotDirectoryDEST.toString(), newCS.getDatabaseName() + ".HSBT");
                    // No previous HSBT file means nothing to inherit. The new slot then simply has
                    // none until something writes it.
                    if (FileHelper.fileExists(hsbtPathSource)) {
                        try {
                            FileHelper.copy(hsbtPathSource, hsbtPathDEST);
                        } catch (IOException ex) {
                            Log.logStacktrace(Level.SEVERE, ex);
                            ex.printStackTrace();
                        }

                    }
                }
            }
            // Late-epoch phase. The first transition at slot 16000 or later in an epoch flags that
            // epoch's one-third record and runs the reward distribution. Later ones print a
            // waiting message until slot 21600, from where every transition reloads the next
            // distribution and weight. Example: slot 16000 triggers; 16500 waits; 21600 and 21601
            // both read the VRF files.
            if (newCS.getSlot() >= 16000) {
                //BEGIN VRF TIME && UPDATING CURRENT DISTRIBUTION

                //we got here, we want to check if we updated the distribution && reward list, if not we should do it
                if (!newCS.getOneThirdRecordMap()
                        .get(epoch)
                        .isUpdateDistributionTriggered()) {
                    // The flag is set before the run so that the next transition in this epoch
                    // takes the else branches. It relies on a one-third record existing for this
                    // epoch.
                    newCS.getOneThirdRecordMap()
                            .get(epoch)
                            .setUpdateDistributionTriggered(true);

                    System.out.println("update distribution triggered");
                    System.out.println("reward list triggered");
                    TkmBackgroundRunnerRewardDistribution tbrd = new TkmBackgroundRunnerRewardDistribution();
                    // run() is called directly, so the reward distribution executes on this thread
                    // while CHAIN_STATE_LOCK is held.
                    tbrd.run();
                } else if (newCS.getSlot() >= 21600) {

                    //read distribution from last useful Slot/Epoch
                    OneThirdRecord otr = cs.getOneThirdRecordMap().get(cs.getEpoch());
                    // The VRF and EPOCH_WEIGHT files are located through the outgoing state's
                    // one-third record for its own epoch.
                    Path slotDirectory = FileHelper.getSlotDirectory(otr.getEpoch(), otr.getSlot());
                    Path vrf = Paths.get(slotDirectory.toString(), otr.getUid() + ".VRF");
                    Path epochWeightPath = Paths.get(slotDirectory.toString(), otr.getUid() + ".EPOCH_WEIGHT");

                    try {
                        // The VRF JSON becomes the next-epoch distribution, keyed by string to a
                        // set of slot numbers, and the weight becomes the next weight. Both are
                        // promoted at the next epoch change. A missing file leaves the previous
                        // next values in place.
                        String vrfJson = FileHelper.readStringFromFile(vrf);
                        String epochWeightJS = FileHelper.readStringFromFile(epochWeightPath);
                        BigInteger epochWeight = TkmTextUtils.getBigIntegerFromJson(epochWeightJS);
                        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> nextEpochSlotDistribution = TkmTextUtils.getListMapVrfDistributionBeanFromJson(vrfJson);
                        newCS.setNextEpochSlotDistribution(nextEpochSlotDistribution);
                        newCS.setNextEpochSlotWeight(epochWeight);

                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        Log.logStacktrace(Level.SEVERE, ex);
                    }
                } else {
                    System.out.println("Waiting VRF generation");
                }
            }

            try {
                // The state time comes from the caller's date rounded by getRoundedTime30s. If
                // rounding throws, it stays at the 0 set earlier.
                long tempTime = TkmTimeUtils.getRoundedTime30s(bootstrapDate);
                newCS.setCurrentStateTime(tempTime);
            } catch (InvalidParameterException ex) {
                Logger.getLogger(TkmCSBS.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Single reference swap that publishes the fully built state.
            cs = newCS;
        }
    }

    //marks the state as not skipped and, early in the epoch, rebuilds the one third
    //record of the current epoch with a seed hashed from the previous block hashes
    public void updateOTR() {
        // Marks the current state as not skipped, so the next goToNextStatusTest pushes it into
        // the history. Before slot 8000 it also replaces the current epoch's one-third record with
        // one built from the rehashed history.
        synchronized (CHAIN_STATE_LOCK) {
            StringBuilder sb = new StringBuilder();

            // Cleared before any seed work, so the state counts as not skipped even at slot 8000
            // or later.
            cs.setSkippedState(false);
            if (cs.getPreviousPreviousPreviousBlockHash() != null) {
                sb.append(cs.getPreviousPreviousPreviousBlockHash());
                System.out.println("SEED PPP " + cs.getPreviousPreviousPreviousBlockHash());
            }

            if (cs.getPreviousPreviousBlockHash() != null) {
                sb.append(cs.getPreviousPreviousBlockHash());
                System.out.println("SEED PP  " + cs.getPreviousPreviousBlockHash());
            }
            if (cs.getPreviousBlockHash() != null) {
                sb.append(cs.getPreviousBlockHash());
                System.out.println("SEED P   " + cs.getPreviousBlockHash());
            }

            // From slot 8000 on, the seed of the current epoch is left untouched.
            if (cs.getSlot() < 8000) {
                String seed = null;
                try {
                    // Same seed input as in goToNextStatusTest: PPP, PP, P of the current state,
                    // oldest first. If hashing throws, seed stays null and a record with a null
                    // seed is still stored.
                    seed = TkmSignUtils.Hash512ToHex(sb.toString());
                    System.out.println("DEFAUFL CS SEED " + seed);
                } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
                    ex.printStackTrace();
                    Log.logStacktrace(Level.SEVERE, ex);
                }
                cs.getOneThirdRecordMap().put(cs.getEpoch(), TkmStateHelper.getNewOneThirdRecord(cs.getEpoch(), cs.getSlot(), cs.getDatabaseName(), seed));
            }
        }
    }

    private void setPreviousBlockHash(String prevH) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setPreviousBlockHash(prevH);
        }
    }

    /**
     * Hash of the latest non-skipped state recorded in the history, or null if there is none yet.
     */
    public String getPreviousBlockHash() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getPreviousBlockHash();
        }
    }

    private void setPreviousEpoch(int prevE) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setPreviousEpoch(prevE);
        }
    }

    public int getPreviousEpoch() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getPreviousEpoch();
        }
    }

    private void setPreviousSlot(int prevS) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setPreviousSlot(prevS);
        }
    }

    public int getPreviousSlot() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getPreviousSlot();
        }
    }

    private void setPreviousDatabaseName(String prevD) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setPreviousDatabaseName(prevD);
        }
    }

    public String getPreviousDatabaseName() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getPreviousDatabaseName();
        }
    }

    private void setPreviousPreviousBlockHash(String prevH) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setPreviousPreviousBlockHash(prevH);
        }
    }

    public String getPreviousPreviousBlockHash() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getPreviousPreviousBlockHash();
        }
    }

    private void setPreviousPreviousEpoch(int prevE) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setPreviousPreviousEpoch(prevE);
        }
    }

    public int getPreviousPreviousEpoch() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getPreviousPreviousEpoch();
        }
    }

    private void setPreviousPreviousSlot(int prevS) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setPreviousPreviousSlot(prevS);
        }
    }

    public int getPreviousPreviousSlot() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getPreviousPreviousSlot();
        }
    }

    private void setPreviousPreviousDatabaseName(String prevD) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setPreviousPreviousDatabaseName(prevD);
        }
    }

    public String getPreviousPreviousDatabaseName() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getPreviousPreviousDatabaseName();
        }
    }

    /**
     * Returns the map held by the current bean. goToNextStatusTest installs a deep copy in each
     * new bean, so this object does not carry over to later slots.
     */
    public ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> getCurrentEpochSlotDistribution() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getCurrentEpochSlotDistribution();
        }
    }

    public void setCurrentEpochSlotDistribution(ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> cesd) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setCurrentEpochSlotDistribution(cesd);
        }
    }

    /**
     * One-third records by epoch for the current bean; goToNextStatusTest reads it for the epoch
     * of the latest non-skipped state.
     */
    public ConcurrentSkipListMap<Integer, OneThirdRecord> getOneThirdRecord() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getOneThirdRecordMap();
        }
    }

    /**
     * Requires a one-third record for the given epoch, otherwise the get yields null and the call
     * throws a NullPointerException.
     */
    public String getEpochSeed(int epoch) {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getOneThirdRecordMap().get(epoch).getEpochSeed();
        }
    }

    /**
     * Sets the seed of the current epoch's record; setSeed does the same for an explicit epoch.
     */
    public void setEpochSeed(String epochSeed) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.getOneThirdRecordMap().get(cs.getEpoch()).setEpochSeed(epochSeed);
        }
    }

    /**
     * Start time of the current slot, rounded by getRoundedTime30s.
     */
    public long getSlotTime() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getCurrentStateTime();
        }
    }

    public long getWorldInitTime() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getWorldInitTime();
        }
    }

    public int getEpoch() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getEpoch();
        }
    }

    public int getSlot() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getSlot();
        }
    }

    public boolean isFirstBlock() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.isFirstBlock();
        }
    }

    public boolean isSkippedState() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.isSkippedState();
        }
    }

    public String getBlockHash() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getBlockHash();
        }
    }

    public void setBlockHash(String bH) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setBlockHash(bH);
        }
    }

    /**
     * Resets both the world init time and the current slot time to the rounded bootstrap date. If
     * rounding throws, both keep their old values.
     */
    public void setStartDate(Date bootstrapDate) {
        synchronized (CHAIN_STATE_LOCK) {
            try {
                long tempTime = TkmTimeUtils.getRoundedTime30s(bootstrapDate);
                cs.setWorldInitTime(tempTime);
                cs.setCurrentStateTime(tempTime);
            } catch (InvalidParameterException ex) {
                Logger.getLogger(TkmCSBS.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void setSeed(String seed, int epoch) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.getOneThirdRecordMap().get(epoch).setEpochSeed(seed);
        }
    }

    /**
     * Database UID of the current slot, used in file names and in the consistency check before a
     * default save.
     */
    public String getDatabaseUIDD() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getDatabaseName();
        }
    }

    /**
     * Same map as getCurrentEpochSlotDistribution.
     */
    public ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> getCurrentSlotDistribution() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getCurrentEpochSlotDistribution();
        }
    }

    /**
     * Null between an epoch change and the point at slot 21600 where the VRF distribution is read,
     * unless set by setNextSlotDistribution.
     */
    public ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> getNextSlotDistribution() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getNextEpochSlotDistribution();
        }
    }

    public ConcurrentSkipListMap<String, TkmProposedKey> getProposedKeys() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getProposedKeys();
        }
    }

    public ConcurrentSkipListMap<Integer, MainRecordBean> getOperationalRecord() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getOperationalRecord();
        }
    }

    public void setOperationalRecord(ConcurrentSkipListMap<Integer, MainRecordBean> operationalRecord) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setOperationalRecord(operationalRecord);
        }
    }

    //
    // Load and save
    //
    public void saveCSB() {
        // Saves the current state into its own slot directory, named by the block hash, then may
        // promote it to the default state. The caller must have set the block hash for the file to
        // be findable later by loadCsb.
        synchronized (CHAIN_STATE_LOCK) {
            Path slotDirectory = FileHelper.getSlotDirectory(cs.getEpoch(), cs.getSlot());
            saveToDestination(slotDirectory, cs.getBlockHash());
            // Runs under CHAIN_STATE_LOCK, so cs cannot change between the slot save and the
            // default check.
            readAndUpdateDefaultState();
        }
    }

    /**
     * Unconditionally overwrites defaultState.state, skipping the weight and consistency checks in
     * readAndUpdateDefaultState.
     */
    public void saveToDefault() {
        synchronized (CHAIN_STATE_LOCK) {
            synchronized (DEFAULT_STATE_LOCK) {
                Path slotDirectory = FileHelper.getDefaultApplicationDirectoryPath();
                saveToDestination(slotDirectory, "defaultState");
            }
        }
    }

    private void saveToDestination(Path saveDirectory, String fileName) {
        // Skipped slots have no block hash, so they are saved as SKIPPED.state; a second skipped
        // save in the same slot directory lands on that name again.
        if (StringUtils.isBlank(fileName)) {
            fileName = "SKIPPED";
        }
        System.out.println(TkmTextUtils.prettyPrintCSB(cs));
        Gson gs = new GsonBuilder().setPrettyPrinting().create();
        // The whole bean, including maps and history, is serialized with Gson as pretty-printed
        // JSON. A write error is only logged, so callers do not learn that the save failed.
        String jsonState = gs.toJson(cs);
        try {
            FileHelper.writeStringToFile(saveDirectory, fileName + ".state", jsonState, true);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }

    /**
     * Loads the state saved by saveCSB for that slot and block hash, replacing cs. It returns the
     * key writer status for the loaded state, or null if the file is missing.
     */
    public KeyWriterGlobalStatus loadCsb(int epoch, int slot, String blockHash) {
        synchronized (CHAIN_STATE_LOCK) {
            synchronized (DEFAULT_STATE_LOCK) {
                Path slotDirectory = FileHelper.getSlotDirectory(epoch, slot);
                // The name matches saveToDestination: the block hash followed by .state.
                Path fileName = Paths.get(slotDirectory.toString(), blockHash + ".state");
                return loadState(fileName);
            }
        }
    }

    /**
     * Replaces cs with the contents of defaultState.state. The result is null if the file does not
     * exist.
     */
    public KeyWriterGlobalStatus loadDefault() {
        synchronized (CHAIN_STATE_LOCK) {
            Path slotDirectory = FileHelper.getDefaultApplicationDirectoryPath();
            Path fileName = Paths.get(slotDirectory.toString(), "defaultState.state");
            return loadState(fileName);
        }
    }

    /**
     * Callers must hold CHAIN_STATE_LOCK, since this replaces cs. On a missing file cs is left
     * unchanged and null is returned.
     */
    private KeyWriterGlobalStatus loadState(Path statePath) {

        try {
            Gson gs = new Gson();
            String readedGson = FileHelper.readStringFromFile(statePath);

            System.out.println(TkmTextUtils.prettyPrintCSB(cs));
            ChainStateBean newCSB = gs.fromJson(readedGson, ChainStateBean.class);
            System.out.println(TkmTextUtils.prettyPrintCSB(newCSB));
            // The loaded bean replaces cs wholesale, including the previous-state history, the
            // distributions and the database UID.
            cs = newCSB;
            // The key writer status is loaded for the restored epoch, slot, UID and slot time.
            return KeyWriterStatusUtility.loadKeyWriterGlobalStatus(cs.getEpoch(), cs.getSlot(), cs.getDatabaseName(),
                    cs.getCurrentStateTime());

        } catch (FileNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return null;
        }
    }

    //read the default weight, called while holding DEFAULT_STATE_LOCK
    private BigInteger getDefaultWeight() {
        // Parses defaultState.state only to read its chain weight; it does not touch cs. It
        // returns null when the file is absent.
        Path slotDirectory;
        Path statePath;
        try {
            slotDirectory = FileHelper.getDefaultApplicationDirectoryPath();
            statePath = Paths.get(slotDirectory.toString(), "defaultState.state");

            Gson gs = new Gson();
            String readedGson = FileHelper.readStringFromFile(statePath);
            System.out.println("read default");
            ChainStateBean defaultCSB = gs.fromJson(readedGson, ChainStateBean.class);
            System.out.println(TkmTextUtils.prettyPrintCSB(defaultCSB));
            return defaultCSB.getChainWeight();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(TkmCSBS.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

    }

    // if there is no default state, we can just save it
    // otherwise, if the data of the state are consistent, we save it as default
    // only when its chain weight is not lower than the default one
    private void readAndUpdateDefaultState() {

        synchronized (DEFAULT_STATE_LOCK) {
            Path slotDirectory;
            Path statePath;

            slotDirectory = FileHelper.getDefaultApplicationDirectoryPath();
            statePath = Paths.get(slotDirectory.toString(), "defaultState.state");
            // A default file exists: the current state replaces it only if it passes the
            // consistency check and its chain weight is at least the stored one. Example: current
            // 12 against default 10 replaces it, 10 against 10 also replaces it, 9 against 10
            // keeps the default.
            if (statePath.toFile().isFile()) {
                boolean isCSBConsistent = true;
                // Skipped states are treated as consistent without checking files. Others must
                // pass testMandatoryStatusBean for their epoch, slot and UID. The i() calls
                // re-enter CHAIN_STATE_LOCK, which saveCSB already holds.
                if (!i().isSkippedState()) {
                    isCSBConsistent = FileHelper.testMandatoryStatusBean(i().getEpoch(), i().getSlot(), i().getDatabaseUIDD());
                }
                if (isCSBConsistent) {
                    BigInteger defaultWeight = getDefaultWeight();
                    // getDefaultWeight is reached only after isFile() succeeded, so a null weight
                    // can come only if the file disappears or cannot be read in between.
                    if (cs.getChainWeight().compareTo(defaultWeight) >= 0) {
                        saveToDestination(slotDirectory, "defaultState");
                    } else {
                        System.out.println("default " + defaultWeight + " weight more than current" + cs.getChainWeight());
                    }
                } else {
                    // An inconsistent state leaves the default file as it is; the slot file
                    // written by saveCSB stays in place.
                    F.r("discarding state, inconsistent data, Epoch: " + i().getEpoch() + "\t Slot: " + i().getSlot() + "\t UID: " + i().getDatabaseUIDD());
                }
            } else {
                // With no default file yet, any state becomes the default, whatever its weight or
                // consistency.
                saveToDestination(slotDirectory, "defaultState");
            }
        }
    }

    /**
     * Marking a state skipped stops goToNextStatusTest from pushing it into the previous-state
     * history; updateOTR clears the flag.
     */
    public void setSkippedState(boolean sk) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setSkippedState(sk);
        }
    }

    public void setCurrentEpochWeight(BigInteger weight) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setCurrentEpochSlotWeight(weight);
        }
    }

    public void setChainWeight(BigInteger weight) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setChainWeight(weight);
        }
    }

    public BigInteger getChainWeight() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getChainWeight();
        }
    }

    public BigInteger getCurrentEpochWeight() {
        synchronized (CHAIN_STATE_LOCK) {
            return cs.getCurrentEpochSlotWeight();
        }
    }

    /**
     * Overwritten at each epoch change and from slot 21600 onward by goToNextStatusTest.
     */
    public void setNextEpochSlotWeight(BigInteger input) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setNextEpochSlotWeight(input);
        }
    }

    /**
     * Replaced at slot 21600 or later by the VRF file contents and promoted to current at the next
     * epoch change.
     */
    public void setNextSlotDistribution(ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> dist) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setNextEpochSlotDistribution(dist);
        }
    }

    protected void setCurrentSlotDistribution(ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> dist) {
        synchronized (CHAIN_STATE_LOCK) {
            cs.setCurrentEpochSlotDistribution(dist);
        }
    }

    public static void shutdownState() {
        // An empty block on CHAIN_STATE_LOCK: the call returns only once no other thread holds the
        // lock, so any state transition or save in progress finishes first.
        synchronized (CHAIN_STATE_LOCK) {
        }
    }

}
