/*
 * Groups the addresses named in `requestSet` into buckets and writes one JSON balance file per
 * bucket. Each bucket key is the address's first `keyType.getDepth()` characters. The constructor
 * first fixes the state pointer (epoch, slot, uid, key type and base directory) and then fills
 * `buckets`. `updateBalances` walks those buckets. A bucket that `archivePathSet` does not yet
 * know gets a file built from the caller's balance map, and its path is then recorded. A bucket it
 * does know has its file read back and parsed. `archivePathSet` is the caller's own map, not a
 * copy, so recorded paths are visible to whoever passed it in.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Groups the requested addresses into buckets keyed by their first keyType.getDepth() characters
 * and keeps one JSON balance file per bucket. archivePathSet maps each bucket key to its file.
 */
public class TkmHexKeyWriter {

    /**
     * Always BALANCE, as set by the constructor. Its depth fixes how many leading characters form
     * a bucket key.
     */
    private FixedParameters.HexKeyWriter keyType;

    private Object keyLock;

    /**
     * When the constructor receives null, this becomes a new sorted concurrent map instead.
     */
    private Map<String, Path> archivePathSet;

    /**
     * Only the keys of this map are read; each key is a full address to be bucketed.
     */
    private Map<String, String> requestSet;

    /**
     * Maps a prefix to the sorted set of full addresses sharing it. Entries are only added, never
     * removed.
     */
    private Map<String, Set<String>> buckets;

    private ConcurrentSkipListMap<String, BalanceBean> balanceSet;

    private int epoch;

    private int slot;

    private String uid;

    private Path currentBaseDir;

    public TkmHexKeyWriter(Map<String, Path> archivePathSet,
            Map<String, String> requestSet,
            int epoch,
            int slot,
            String uid) {
        // This must run before `updateListOfKeys`, because bucketing reads `keyType.getDepth()`;
        // with `keyType` still null that call would throw.
        initStatePointer(epoch, slot, uid, FixedParameters.HexKeyWriter.BALANCE);
        keyLock = new Object();
        this.archivePathSet = archivePathSet;
        this.requestSet = requestSet;
        buckets = new ConcurrentHashMap<>();
        if (archivePathSet == null) {
            this.archivePathSet = new ConcurrentSkipListMap<>();
        }
        // `balanceSet` is still null in a freshly built object, so this branch always runs and
        // leaves it as an empty map.
        if (balanceSet == null) {
            balanceSet = new ConcurrentSkipListMap<>();
        }
        // `requestSet` must be non-null here, or the key loop throws.
        updateListOfKeys();
    }

    private void initStatePointer(int epoch, int slot, String uid, FixedParameters.HexKeyWriter keyType) {
        this.epoch = epoch;
        this.slot = slot;
        this.uid = uid;
        this.keyType = keyType;
        this.currentBaseDir = FileHelper.initKeyHexWriterDirectoryTree(epoch, slot, uid, keyType);
    }

    private void updateListOfKeys() {
        Date startTime = new Date();
        for (String addr : requestSet.keySet()) {
            // With depth 2, address "a3f9…" lands in bucket "a3". An address shorter than the
            // depth makes `substring` throw `StringIndexOutOfBoundsException`.
            String bucketKey = addr.substring(0, keyType.getDepth());
            if (!buckets.containsKey(bucketKey)) {
                buckets.put(bucketKey, new ConcurrentSkipListSet<>());
            }
            // A set holds each address once, so an address requested twice stays in its bucket a
            // single time.
            buckets.get(bucketKey).add(addr);
        }
        Date endTime = new Date();
        System.out.println("mils for mpsList: " + (endTime.getTime() - startTime.getTime()));
    }

    /**
     * `keysUpdate` re-reads `requestSet` to pick up addresses added since construction. Every
     * bucket is then visited in turn, and `cslBB` supplies the balance beans for buckets that have
     * no file yet.
     */
    public void updateBalances(ConcurrentSkipListMap<String, BalanceBean> cslBB, boolean keysUpdate) {
        int retrived = 0;
        int processed = 0;
        int createdDataset = 0;
        int newAddresses = 0;
        if (keysUpdate) {
            updateListOfKeys();
        }
        for (String hexAddrClass : buckets.keySet()) {
            processed++;
            // The file read here is parsed into `balanceBB`, which stays local to this block.
            if (archivePathSet.containsKey(hexAddrClass)) {
                try {
                    retrived++;
                    String balanceJson = FileHelper.readStringFromFile(archivePathSet.get(hexAddrClass));
                    ConcurrentSkipListMap<String, BalanceBean> balanceBB = TkmTextUtils.getListMapBalanceBeanFromJson(balanceJson);

                } catch (FileNotFoundException ex) {
                    // A missing file is only logged; the loop goes on to the next bucket, and
                    // `retrived` has already counted this one.
                    Logger.getLogger(TkmHexKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                try {
                    createdDataset++;
                    Path specificDir = Paths.get(currentBaseDir.toString(), hexAddrClass);
                    ConcurrentSkipListMap<String, BalanceBean> balanceBeanSubclass = new ConcurrentSkipListMap<>();
                    for (String hexAddr : buckets.get(hexAddrClass)) {
                        newAddresses++;
                        // Every address in a new bucket must be present in `cslBB`. A missing one
                        // yields null, and `ConcurrentSkipListMap.put` rejects null values with
                        // `NullPointerException`, which this catch does not cover.
                        balanceBeanSubclass.put(hexAddr, cslBB.get(hexAddr));
                    }
                    FileHelper.writeStringToFile(currentBaseDir, hexAddrClass, TkmTextUtils.toJsonBB(balanceBeanSubclass), true);
                    // Recorded only after the write succeeds, and the stored path is the bucket
                    // file. On IOException the bucket stays unrecorded and is created again on the
                    // next call.
                    archivePathSet.put(hexAddrClass, specificDir);
                } catch (IOException ex) {
                    Logger.getLogger(TkmHexKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        }
        // For example, 5 buckets where 3 had files gives processed 5, retrived 3, created dataset
        // 2, and new addresses equal to the total size of those 2 buckets.
        System.out.println("Processed " + processed + " retrived " + retrived + " created dataset " + createdDataset + " new addresses " + newAddresses);
    }

    public ConcurrentSkipListMap<String, BalanceBean> extractBalances(
            TransactionBox[] transactions,
            int epoch,
            int slot,
            String uid,
            Map<String, Path> archivePathMap) {
        // The array itself must be non-null. Null or invalid entries are only reported to stdout
        // and the log, and the method returns null.
        for (int i = 0; i < transactions.length; i++) {
            TransactionBox transaction = transactions[i];
            if (transaction != null) {
                if (!transaction.isValid()) {
                    System.out.println("invalid transaction " + transaction.getTransactionJson());
                    Log.log(Level.INFO, "invalid transaction " + transaction.getTransactionJson());
                }
            } else {
                System.out.println("null transaction");
                Log.log(Level.WARNING, "null transaction");
            }
        }
        return null;
    }

}
