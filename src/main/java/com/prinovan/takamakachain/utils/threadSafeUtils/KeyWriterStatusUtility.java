/*
 * Persists and restores the per-slot state of the key writer: each category's status bean, which
 * maps bucket keys to archive file paths, and the included-transaction bean, each stored as JSON
 * in the directory of its epoch and slot. Status beans are converted to and from a string-only
 * serializable form, so that one writes to disk and the other reads back. Global status objects
 * are built in one of two ways: fresh from a block's transactions, or by reloading every
 * category's status file for a slot. Lookups go in two steps. First, requested hex keys are mapped
 * to their bucket files by key prefix; then each bucket file is decoded and only the requested
 * entries are kept.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.transactions.IncludedTransactionBean;
import com.prinovan.takamakachain.transactions.StakeBean;
import com.prinovan.takamakachain.transactions.fee.RewardBean;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jsr166.ConcurrentLinkedHashMap;

public class KeyWriterStatusUtility {

    /**
     * Public monitor that callers can synchronize on around transaction-box filtering; nothing in
     * this class locks on it.
     */
    public static final Object TBOX_FILTER_LOCK = new Object();

    /**
     * Resolves a single bucket file inside the bucket directory of the bean's epoch, slot, uid and
     * category; whether the file exists is not checked.
     */
    static Path getBucketPath(KeyWriterStatusBean kwsb, String hexBucket) {
        return Paths.get(getBucketDirectory(kwsb).toString(), hexBucket);
    }

    /**
     * Writes the bean to the slot directory of its own epoch and slot, as JSON of its serializable
     * form. The file is named uid, then "_.", then the category name, which is the same name
     * readStatusBeanFromFile builds. A failed write is only logged, so the caller gets no signal
     * that it failed; a null bean is logged and nothing is written.
     */
    public static void saveStatusBeanToFile(KeyWriterStatusBean kwSB) {
        if (kwSB != null) {
            try {
                Path slotDirectory = FileHelper.getSlotDirectory(
                        kwSB.getEpoch(),
                        kwSB.getSlot());
                String kwSBJson = TkmTextUtils.toJson(getSerializableKWSB(kwSB));
                FileHelper.writeStringToFile(slotDirectory,
                        kwSB.getUid() + "_." + kwSB.getTypeOfTransactions().name(),
                        kwSBJson,
                        true);
            } catch (IOException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }
        } else {
            Log.log(Level.SEVERE, "null KeyWriterStatusBean");
        }
    }

    /**
     * Stores the included-transaction bean of the global status in the current slot directory
     * under the bean's own file name. A null status or a null bean is logged and nothing is
     * written.
     */
    public static void saveIncludedTransactions(KeyWriterGlobalStatus kwGS) {
        if (kwGS != null) {
            IncludedTransactionBean includedTB = kwGS.getIncludedTB();
            if (includedTB != null) {
                try {
                    Path slotDirectory = FileHelper.getSlotDirectory(
                            kwGS.getCurrentEpoch(),
                            kwGS.getCurrentSlot());
                    // The bean is stamped with the current UID before it is serialized, so the
                    // JSON on disk always carries the UID of the slot it is being written into,
                    // even if the bean was created for another one.
                    includedTB.setUid(kwGS.getCurrentUID());
                    String includedTBJson = TkmTextUtils.toJson(includedTB);
                    FileHelper.writeStringToFile(slotDirectory,
                            includedTB.getFileName(),
                            includedTBJson,
                            true);
                } catch (IOException ex) {
                    // The IOException is reported twice, once through java.util.logging and once
                    // through the project's Log stack-trace helper.
                    Logger.getLogger(KeyWriterStatusUtility.class.getName()).log(Level.SEVERE, null, ex);
                    Log.logStacktrace(Level.SEVERE, ex);
                }
            } else {
                Log.log(Level.SEVERE, "null includedTB");
            }
        } else {
            Log.log(Level.SEVERE, "null kwGS");
        }
    }

    /**
     * Every bucket path for a bean comes from here, so changing which bean fields identify the
     * directory changes the location of all bucket files at once.
     */
    static Path getBucketDirectory(KeyWriterStatusBean kwsb) {
        return FileHelper.getKeyWriterBucketDirectory(
                kwsb.getEpoch(),
                kwsb.getSlot(),
                kwsb.getUid(),
                kwsb.getTypeOfTransactions());
    }

    /**
     * Rebuilds a live status bean from its deserialized form by turning each stored path string
     * back into a Path. The archive map is a new ConcurrentSkipListMap, so entries come back
     * sorted by bucket key whatever order the JSON held them in. The argument must not be null and
     * must have a non-null archive map, because both are dereferenced without a check.
     */
    public static KeyWriterStatusBean getKWSB(KeyWriterSerializableStatusBean kwSSB) {
        KeyWriterStatusBean kwSB = new KeyWriterStatusBean();
        kwSB.setEpoch(kwSSB.epoch);
        kwSB.setSlot(kwSSB.slot);
        kwSB.setUid(kwSSB.uid);
        kwSB.setTypeOfTransactions(kwSSB.typeOfTransactions);
        // A fresh map is installed before the loop, so the result never shares a map with the
        // serializable bean.
        kwSB.setArchivePathMap(new ConcurrentSkipListMap<>());
        for (Map.Entry<String, String> entry
                : kwSSB.archivePathMap.entrySet()) {
            String key = entry.getKey();
            Path val = Paths.get(entry.getValue());
            kwSB.getArchivePathMap().put(key, val);
        }
        return kwSB;
    }

    /**
     * Inverse of getKWSB: copies epoch, slot, uid and category, and stores each archive Path as
     * its string form. The source map is iterated in its own order and put into a
     * ConcurrentLinkedHashMap, so the JSON lists buckets in that order. The bean's archive map
     * must be non-null.
     */
    public static KeyWriterSerializableStatusBean getSerializableKWSB(KeyWriterStatusBean kwSB) {
        KeyWriterSerializableStatusBean kwSSB = new KeyWriterSerializableStatusBean();
        kwSSB.archivePathMap = new ConcurrentLinkedHashMap<>();
        kwSSB.epoch = kwSB.getEpoch();
        kwSSB.slot = kwSB.getSlot();
        kwSSB.uid = kwSB.getUid();
        kwSSB.typeOfTransactions = kwSB.getTypeOfTransactions();
        for (Map.Entry<String, Path> entry
                : kwSB.getArchivePathMap().entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue().toString();
            kwSSB.archivePathMap.put(key, val);
        }
        return kwSSB;
    }

    /**
     * Loads a status bean from slot directory/uid + "_." + category name. It returns null in each
     * of these cases: a null type (logged as severe), a blank uid (nothing logged), a file that is
     * missing or is not a regular file (logged as a warning), decoded JSON whose uid is null, and
     * FileNotFoundException. A caller therefore cannot tell from the result alone why loading
     * failed.
     */
    public static KeyWriterStatusBean readStatusBeanFromFile(int epoch, int slot, String uid, FixedParameters.HexKeyWriter type) {
        if (type != null) {
            if (!StringUtils.isBlank(uid)) {
                Path kwSBPath = Paths.get(FileHelper.getSlotDirectory(epoch, slot).toString(),
                        uid + "_." + type.name()
                );
                if (kwSBPath.toFile().isFile()) {
                    try {
                        String kwSBJson = FileHelper.readStringFromFile(kwSBPath);
                        KeyWriterSerializableStatusBean kwSSB = TkmTextUtils
                                .getKeyWriterSerializableStatusBeanFromJson(kwSBJson);
                        // A null uid after decoding is treated as an unusable record; the file is
                        // then rejected rather than turned into a bean with no identity.
                        if (kwSSB.uid == null) {
                            return null;
                        }
                        return getKWSB(kwSSB);
                    } catch (FileNotFoundException ex) {
                        Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                        return null;
                    }
                }
                Log.log(Level.WARNING, "KeyWriterStatusBean not found in Epoch " + epoch
                        + " slot " + slot + " name " + uid + "." + type.name()
                );
            }
        } else {
            Log.log(Level.SEVERE, "null type");
        }
        return null;
    }

    /**
     * Reads the status bean stored for one epoch, slot and uid, then re-stamps it with the new
     * coordinates. Saving it afterwards therefore writes it under the new slot, while its archive
     * paths still point to the old slot's bucket files. The result is null whenever the underlying
     * read returns null.
     */
    public static KeyWriterStatusBean readStatusBeanFromFile(int epoch,
            int slot,
            String uid,
            FixedParameters.HexKeyWriter type,
            int newEpoch,
            int newSlot,
            String newUid) {
        KeyWriterStatusBean statusBean = readStatusBeanFromFile(
                epoch,
                slot,
                uid,
                type);
        if (statusBean != null) {
            statusBean.setEpoch(
                    newEpoch);
            statusBean.setSlot(
                    newSlot);
            statusBean.setUid(
                    newUid);
            return statusBean;
        }
        return null;
    }

    /**
     * Builds the balance status bean for a new block from the previous one. Round-tripping through
     * the serializable form gives the new bean its own archive map with new Path objects, so later
     * changes to the new map leave the old bean untouched. It then makes sure the epoch-slot
     * directory exists, and sets up the BALANCE key-writer tree under the new uid. If the
     * directory cannot be created, the error is logged and the tree set-up still runs.
     */
    public static KeyWriterStatusBean nextBalanceStatusBean(int epoch, int slot, String uid, KeyWriterStatusBean oldKwSB) {
        KeyWriterSerializableStatusBean serializableKWSB = getSerializableKWSB(oldKwSB);
        KeyWriterStatusBean kwsb = getKWSB(serializableKWSB);
        kwsb.setEpoch(epoch);
        kwsb.setSlot(slot);
        kwsb.setUid(uid);
        Path slotDirectory = FileHelper.getSlotDirectory(
                epoch,
                slot);
        if (!slotDirectory.toFile().isDirectory()) {
            //crea solo il percorso fino all'epoca-slot,
            //non fino all'hexKeyWriter
            try {
                FileHelper.createDir(slotDirectory);
            } catch (IOException ex) {
                Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        FileHelper.initKeyHexWriterDirectoryTree(
                epoch,
                slot,
                uid,
                FixedParameters.HexKeyWriter.BALANCE);
        return kwsb;
    }

    /**
     * Creates a global status that has only the shared per-slot fields: slot time, current
     * coordinates, an empty transaction-validity map, an included-transaction bean tagged with the
     * uid, and a reward whose green and red values start at BigInteger.ZERO. Every category status
     * and query bean is left unset for the caller to fill in.
     */
    public static KeyWriterGlobalStatus getEmptyGlobalStatus(int epoch,
            int slot,
            String uid,
            long slotTime) {
        KeyWriterGlobalStatus kwGS = new KeyWriterGlobalStatus();
        kwGS.setSlotTime(slotTime);
        kwGS.setIncludedTB(new IncludedTransactionBean());
        kwGS.getIncludedTB().setUid(uid);
        kwGS.setCurrentEpoch(epoch);
        kwGS.setCurrentSlot(slot);
        kwGS.setCurrentUID(uid);
        kwGS.setTransactionValidity(new ConcurrentSkipListMap<>());
        kwGS.setReward(new RewardBean());
        kwGS.getReward().setGreenValue(BigInteger.ZERO);
        kwGS.getReward().setRedValue(BigInteger.ZERO);
        return kwGS;
    }

    /**
     * Keeps only the non-null, valid boxes whose type is one of the six node register, deregister,
     * assign and unassign types. For example, an array holding one REGISTER_MAIN box, one null and
     * one box of any other type yields a one-element array. A null input yields an empty array.
     */
    public static TransactionBox[] filterNodeTransactions(TransactionBox[] transactions) {
        // The result set is a ConcurrentSkipListSet, so the parallel stream's threads can add to
        // it at once. The output is sorted by the boxes' natural ordering, and boxes that compare
        // as equal are kept once.
        ConcurrentSkipListSet<TransactionBox> trx = new ConcurrentSkipListSet<>();
        if (transactions != null) {
            Arrays.stream(transactions)
                    .parallel()
                    .filter(tbox -> tbox != null)
                    .filter(tbox -> tbox.isValid())
                    .filter(tbox -> tbox.type().equals(KeyContexts.TransactionType.REGISTER_MAIN)
                            | tbox.type().equals(KeyContexts.TransactionType.REGISTER_OVERFLOW)
                            | tbox.type().equals(KeyContexts.TransactionType.ASSIGN_OVERFLOW)
                            | tbox.type().equals(KeyContexts.TransactionType.DEREGISTER_MAIN)
                            | tbox.type().equals(KeyContexts.TransactionType.DEREGISTER_OVERFLOW)
                            | tbox.type().equals(KeyContexts.TransactionType.UNASSIGN_OVERFLOW))
                    .forEach(tbox -> trx.add(tbox));
        }
        return trx.toArray(new TransactionBox[trx.size()]);
    }

    /**
     * Builds a global status for a new block from its transactions. Each category gets a newly
     * created status bean for this epoch, slot and uid, together with a query bean built from the
     * same transaction array. getEmptyGlobalStatus must run first because every later setter
     * writes into the object it returns.
     */
    public static KeyWriterGlobalStatus initKeyWriterGlobalStatus(
            TransactionBox[] transactions,
            int epoch,
            int slot,
            String uid,
            long slotTime) {
        KeyWriterGlobalStatus kwGS = getEmptyGlobalStatus(epoch,
                slot,
                uid,
                slotTime);
        kwGS.setStatusBalance(
                TkmKeyWriter.createBalanceStatusBean(
                        epoch,
                        slot,
                        uid));
        kwGS.setBalance(
                TkmKeyWriter.getKeyWriterBalanceQueryBean(transactions)
        );

        kwGS.setStatusStakeUndo(
                TkmKeyWriter.createStatusBean(FixedParameters.HexKeyWriter.STAKE_UNDO,
                        epoch,
                        slot,
                        uid));
        kwGS.setStakeUndo(
                TkmKeyWriter.getKeyWriterStakeUndoQueryBean(
                        transactions,
                        true)
        );

        kwGS.setStatusStake(
                TkmKeyWriter.createStatusBean(FixedParameters.HexKeyWriter.STAKE,
                        epoch,
                        slot,
                        uid));
        kwGS.setStake(
                TkmKeyWriter.getKeyWriterStakeQueryBean(
                        transactions,
                        true)
        );

        kwGS.setStatusNodeManager(
                TkmNodeManager.createNodeManagerStatusBean(epoch,
                        slot,
                        uid));
        // The node-manager query bean sees only the node-related transactions that
        // filterNodeTransactions lets through; all the other categories receive the full array.
        kwGS.setNodeManager(
                TkmNodeManager.getKeyWriterNodeManagerQueryBean(
                        filterNodeTransactions(transactions)
                )
        );
        kwGS.setOverTheLimit(
                TkmKeyWriter.getKeyWriterBalancesOverTheLimitBeanQueryBean(transactions)
        );
        kwGS.setStatusOverTheLimit(
                TkmKeyWriter.createStatusBean(FixedParameters.HexKeyWriter.OVER_THE_LIMIT,
                        epoch,
                        slot,
                        uid));

        kwGS.setAcceptedBetBH(TkmKeyWriter.getKeyWriterAcceptedBetByHolderQueryBean(transactions));
        kwGS.setStatusAcceptedBetBH(
                TkmKeyWriter.createStatusBean(FixedParameters.HexKeyWriter.ACCEPTED_BET,
                        epoch,
                        slot,
                        uid));
        // The blocks and transaction-reference query beans are built from null rather than from
        // the transactions, so they start empty whatever the block holds.
        kwGS.setBlocks(TkmKeyWriter.getKeyWriterQueryBlockBean(null));
        kwGS.setStatusBlocks(TkmKeyWriter.createStatusBean(FixedParameters.HexKeyWriter.BLOCKS,
                epoch,
                slot,
                uid));
        kwGS.setKeyWriterTransactionReferenceBean(TkmKeyWriter.getKeyWriterQueryTransactionReferenceBean(null));
        kwGS.setStatusTRB(TkmKeyWriter.createStatusBean(FixedParameters.HexKeyWriter.TRANSACTION_REFERENCE,
                epoch,
                slot,
                uid));

        return kwGS;
    }

    public static KeyWriterGlobalStatus loadKeyWriterGlobalStatus(
            TransactionBox[] tb,
            int epoch,
            int slot,
            String databaseUIDD,
            long slotTime
    ) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Rebuilds a global status from the status files on disk instead of from transactions. The
     * object itself always carries the caller's sb* coordinates and slot time, while the status
     * files may come from the previous block, as the branch below decides.
     */
    public static KeyWriterGlobalStatus loadKeyWriterGlobalStatus(
            int sbEpoch,
            int sbSlot,
            String sbUid,
            long sbSlotTime
    ) {
        final int epoch,
         slot;
        final String uid;
        final long slotTime;

        // in skipped state the status files are read from the previous block
        if (TkmCSBS.i().isSkippedState()) {
            // Here the slot time is recomputed for the previous block from the world init time,
            // but it is only passed on as the source coordinates; it is not stored on the global
            // status.
            epoch = TkmCSBS.i().getPreviousEpoch();
            slot = TkmCSBS.i().getPreviousSlot();
            uid = TkmCSBS.i().getPreviousDatabaseName();
            slotTime = TkmTimeUtils.getBlockTime(TkmCSBS.i().getWorldInitTime(), new ESBean(epoch, slot));
        } else {
            epoch = sbEpoch;
            slot = sbSlot;
            uid = sbUid;
            slotTime = sbSlotTime;
        }

        // The sb* arguments are used here, not the locals, so in the skipped state the status is
        // labelled with the requested slot while its beans are read from the previous one.
        KeyWriterGlobalStatus kwGS = getEmptyGlobalStatus(sbEpoch,
                sbSlot,
                sbUid,
                sbSlotTime);
        FixedParameters.HexKeyWriter[] kwTypes = FixedParameters.HexKeyWriter.values();
        // Each category is handled on a parallel stream thread, and each case writes a different
        // pair of setters on the shared kwGS. The query beans are built from an empty transaction
        // array, so they start with no pending changes; only the status beans carry data from
        // disk.
        Arrays.stream(kwTypes)
                .parallel()
                .forEach((FixedParameters.HexKeyWriter hkw) -> {
                    KeyWriterStatusBean rsfb = null;
                    TransactionBox[] transactions = new TransactionBox[]{};
                    switch (hkw) {
                        case ACCEPTED_BET:
                            rsfb = TkmNodeManager.readStatusBeanFromFile(epoch, slot, uid, hkw);
                            kwGS.setStatusAcceptedBetBH(rsfb);
                            kwGS.setAcceptedBetBH(TkmKeyWriter.getKeyWriterAcceptedBetByHolderQueryBean(transactions));
                            break;
                        case BALANCE:
                            rsfb = TkmNodeManager.readStatusBeanFromFile(epoch, slot, uid, hkw);
                            kwGS.setStatusBalance(rsfb);
                            kwGS.setBalance(TkmKeyWriter.getKeyWriterBalanceQueryBean(transactions));
                            break;
                        case BLOCKS:
                            rsfb = TkmNodeManager.readStatusBeanFromFile(epoch, slot, uid, hkw);
                            kwGS.setStatusBlocks(rsfb);
                            kwGS.setBlocks(TkmKeyWriter.getKeyWriterQueryBlockBean(null));
                            break;
                        case NODE:
                            rsfb = TkmNodeManager.readStatusBeanFromFile(epoch, slot, uid, hkw);
                            kwGS.setStatusNodeManager(rsfb);
                            kwGS.setNodeManager(TkmNodeManager
                                    .getKeyWriterNodeManagerQueryBean(
                                            filterNodeTransactions(transactions)
                                    )
                            );
                            break;
                        case OVER_THE_LIMIT:
                            rsfb = TkmNodeManager.readStatusBeanFromFile(epoch, slot, uid, hkw);
                            kwGS.setStatusOverTheLimit(rsfb);
                            kwGS.setOverTheLimit(TkmKeyWriter.getKeyWriterBalancesOverTheLimitBeanQueryBean(transactions));
                            break;
                        case STAKE:
                            rsfb = TkmNodeManager.readStatusBeanFromFile(epoch, slot, uid, hkw);
                            kwGS.setStatusStake(rsfb);
                            kwGS.setStake(TkmKeyWriter.getKeyWriterStakeQueryBean(transactions, true));
                            break;
                        case STAKE_UNDO:
                            rsfb = TkmNodeManager.readStatusBeanFromFile(epoch, slot, uid, hkw);
                            kwGS.setStatusStakeUndo(rsfb);
                            kwGS.setStakeUndo(TkmKeyWriter.getKeyWriterStakeUndoQueryBean(transactions, true));
                            break;
                        case TRANSACTION_REFERENCE:
                            rsfb = TkmNodeManager.readStatusBeanFromFile(epoch, slot, uid, hkw);
                            kwGS.setStatusTRB(rsfb);
                            kwGS.setKeyWriterTransactionReferenceBean(TkmKeyWriter.getKeyWriterQueryTransactionReferenceBean(null));
                            break;
                    }
                    // A category whose file was missing, or a constant that matches no case,
                    // leaves rsfb null. That is reported with F.r, but the global status is still
                    // returned with the null status bean in place.
                    if (rsfb == null) {
                        F.r("null KeyWriterStatusBean for " + hkw.name());
                    }
                });
        // The block hashes and the previous coordinates are copied from the chain-state singleton
        // after the parallel loads have finished, so they reflect the chain state at the moment of
        // return.
        TkmCSBS chainState = TkmCSBS.i();
        kwGS.setCurrentBlockHash(chainState.getBlockHash());
        kwGS.setPreviousBlockHash(chainState.getPreviousBlockHash());
        kwGS.setPreviousEpoch(chainState.getPreviousEpoch());
        kwGS.setPreviousSlot(chainState.getPreviousSlot());
        kwGS.setPreviousUID(chainState.getPreviousDatabaseName());

        return kwGS;
    }

    /**
     * Maps each requested hex key to the bucket file that holds it. The bucket key is the first
     * depth characters of the hex key, where depth comes from the bean's category. For example,
     * with a depth of 2, "a3f9" and "a3c0" both resolve to bucket "a3", which appears in the
     * result only once. Each hex key must be at least depth characters long, or substring throws.
     * Buckets missing from the archive map are skipped with a message, so the result can be
     * smaller than the request or empty. A null bean or a null key map returns null.
     */
    public static ConcurrentSkipListMap<String, Path> getRequiredBuckets(
            KeyWriterStatusBean kwSB,
            ConcurrentSkipListMap<String, String> hexToUrl64) {
        if (kwSB != null) {
            int keySize = kwSB.getTypeOfTransactions().getDepth();
            ConcurrentSkipListMap<String, Path> res = new ConcurrentSkipListMap<>();
            if (hexToUrl64 != null) {
                hexToUrl64.keySet()
                        .parallelStream()
                        .forEach(hexAddr -> {
                            String bucketKey = hexAddr.substring(0, keySize);
                            if (kwSB.getArchivePathMap() != null) {
                                if (kwSB.getArchivePathMap().containsKey(bucketKey)) {
                                    Path recoveredPath = kwSB.getArchivePathMap().get(bucketKey);
                                    res.put(bucketKey, recoveredPath);
                                } else {
                                    F.b("not found");
                                }
                            } else {
                                F.r("null internal map");
                            }
                        });

                return res;

            } else {
                F.r("null mandatory map");
                return null;
            }
        } else {
            F.r("null mandatory kwSB");
            return null;
        }
    }

    /**
     * Loads accepted-bet entries for the requested hex keys. The bucket-key length is taken from
     * the first bucket key, so all bucket keys are assumed to have that length. For example, with
     * buckets "a3" and "b1" and a requested key "a3f9", only the decoded "a3" file can supply
     * "a3f9". A null or empty path map or key map returns null rather than an empty map.
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByHolderBean> getRequiredValuesAcceptedBets(
            ConcurrentSkipListMap<String, Path> recoveryPathByBuckets,
            ConcurrentSkipListMap<String, String> hexToUrl64) {
        if (recoveryPathByBuckets != null) {
            if (!recoveryPathByBuckets.isEmpty()) {
                int keySize = recoveryPathByBuckets.firstEntry().getKey().length();
                if (hexToUrl64 != null) {
                    if (!hexToUrl64.isEmpty()) {

                        ConcurrentSkipListMap<String, AcceptedBetByHolderBean> res = new ConcurrentSkipListMap<>();

                        recoveryPathByBuckets.keySet()
                                .stream()
                                .forEachOrdered(bucketKey -> {
                                    try {
                                        String acceptListJson = FileHelper.readStringFromFile(recoveryPathByBuckets.get(bucketKey));
                                        if (acceptListJson != null) {
                                            ConcurrentSkipListMap<String, AcceptedBetByHolderBean> hexToAcceptedBetOnDisk = TkmTextUtils.getListMapAcceptedBetByHolderFromJson(
                                                    acceptListJson);
                                            if (hexToAcceptedBetOnDisk != null) {
                                                if (!hexToAcceptedBetOnDisk.isEmpty()) {
                                                    // Every requested key is checked against each
                                                    // bucket, but only keys whose prefix equals this
                                                    // bucket's key are looked up. Keys absent from the
                                                    // decoded file are reported and left out of the
                                                    // result.
                                                    hexToUrl64.keySet()
                                                            .parallelStream()
                                                            .forEach(hexKey -> {
                                                                String bkCalcKey = hexKey.substring(0, keySize);
                                                                if (bkCalcKey.equals(bucketKey)) {
                                                                    if (hexToAcceptedBetOnDisk.containsKey(hexKey)) {
                                                                        res.put(hexKey,
                                                                                hexToAcceptedBetOnDisk.get(hexKey)
                                                                        );
                                                                    } else {
                                                                        F.b("not found");
                                                                    }
                                                                }
                                                            });

                                                } else {
                                                    F.b("no element in bucket");
                                                }

                                            } else {
                                                F.r("BUG!!! decode error");
                                            }
                                        } else {
                                            F.r("BUG!!! null FILE");
                                        }
                                    } catch (FileNotFoundException ex) {
                                        Logger.getLogger(KeyWriterStatusUtility.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                });
                        return res;
                    } else {
                        F.g("no elements found in hexToUrl64");
                        return null;
                    }
                } else {
                    F.r("null mandatory parameter hexToUrl64");
                    return null;
                }
            } else {
                F.g("no elements found in recoveryPathByBuckets");
                return null;
            }
        } else {
            F.r("null mandatory field recoveryPathByBuckets");
            return null;
        }

    }

    /**
     * Works like the accepted-bet lookup, but decodes each bucket as a map of stake beans. Only
     * requested keys present in the bucket for their prefix are returned. Null or empty inputs
     * return null, and a bucket that cannot be read or decoded is skipped.
     */
    public static ConcurrentSkipListMap<String, StakeBean> getRequiredValuesStake(
            ConcurrentSkipListMap<String, Path> recoveryPathByBuckets,
            ConcurrentSkipListMap<String, String> hexToUrl64) {
        if (recoveryPathByBuckets != null) {
            if (!recoveryPathByBuckets.isEmpty()) {
                // The first bucket key, in sorted order, sets the prefix length used for every
                // requested key below.
                int keySize = recoveryPathByBuckets.firstEntry().getKey().length();
                if (hexToUrl64 != null) {
                    if (!hexToUrl64.isEmpty()) {

                        ConcurrentSkipListMap<String, StakeBean> res = new ConcurrentSkipListMap<>();

                        recoveryPathByBuckets.keySet()
                                .stream()
                                .forEachOrdered(bucketKey -> {
                                    try {
                                        String stakeListJson = FileHelper.readStringFromFile(recoveryPathByBuckets.get(bucketKey));
                                        if (stakeListJson != null) {
                                            ConcurrentSkipListMap<String, StakeBean> hexToStakeOnDisk = TkmTextUtils.getListMapStakeBeanFromJson(
                                                    stakeListJson);
                                            if (hexToStakeOnDisk != null) {
                                                if (!hexToStakeOnDisk.isEmpty()) {
                                                    // Requested keys are scanned in parallel and written
                                                    // to the concurrent result map, one thread per key.
                                                    // Keys outside this bucket's prefix are ignored here
                                                    // and handled when their own bucket is reached.
                                                    hexToUrl64.keySet()
                                                            .parallelStream()
                                                            .forEach(hexKey -> {
                                                                String bkCalcKey = hexKey.substring(0, keySize);
                                                                if (bkCalcKey.equals(bucketKey)) {
                                                                    if (hexToStakeOnDisk.containsKey(hexKey)) {
                                                                        res.put(hexKey,
                                                                                hexToStakeOnDisk.get(hexKey)
                                                                        );
                                                                    } else {
                                                                        F.b("not found");
                                                                    }
                                                                }
                                                            });

                                                } else {
                                                    F.b("no element in bucket");
                                                }

                                            } else {
                                                F.r("BUG!!! decode error");
                                            }
                                        } else {
                                            F.r("BUG!!! null FILE");
                                        }
                                    } catch (FileNotFoundException ex) {
                                        Logger.getLogger(KeyWriterStatusUtility.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                });
                        return res;
                    } else {
                        F.g("no elements found in hexToUrl64");
                        return null;
                    }
                } else {
                    F.r("null mandatory parameter hexToUrl64");
                    return null;
                }
            } else {
                F.g("no elements found in recoveryPathByBuckets");
                return null;
            }
        } else {
            F.r("null mandatory field recoveryPathByBuckets");
            return null;
        }

    }

    /**
     * Writes a transaction-reference status bean with the same directory, file-name pattern and
     * JSON form as saveStatusBeanToFile, so readStatusBeanFromFile can reload it with the bean's
     * category. Write errors are logged and not rethrown.
     */
    static void saveTransactionReferenceBeanToFile(KeyWriterStatusBean statusTRB) {
        if (statusTRB != null) {
            try {
                Path slotDirectory = FileHelper.getSlotDirectory(
                        statusTRB.getEpoch(),
                        statusTRB.getSlot());
                String kwSBJson = TkmTextUtils.toJson(getSerializableKWSB(statusTRB));
                FileHelper.writeStringToFile(slotDirectory,
                        statusTRB.getUid() + "_." + statusTRB.getTypeOfTransactions().name(),
                        kwSBJson,
                        true);
            } catch (IOException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }
        } else {
            Log.log(Level.SEVERE, "null KeyWriterStatusBean");
        }
    }

}
