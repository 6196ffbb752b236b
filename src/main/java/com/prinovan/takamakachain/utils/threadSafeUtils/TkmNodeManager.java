/*
 * Keeps per-address node records (NodeManagerBean) in JSON bucket files on disk. Each bucket is
 * named by the first depth characters of the hex address and is found through the archive path map
 * of a KeyWriterStatusBean. A status bean is either created fresh for a slot or carried to the
 * next epoch and slot by round-tripping it through its serializable form; it is saved to, and read
 * back from, a uid_.TYPE file in the slot directory with its paths stored as strings. Transactions
 * feed a node-manager bean with the hex form of their from and to addresses, and getBucketMap
 * groups those addresses by bucket. updateNodeLinks and updateNodeLinksDeregister merge the
 * in-memory beans into the bucket files and record newly written buckets in the archive map, while
 * retriveNodeLinks reads buckets back and follows linked keys one step. The archive path map is
 * the shared state: a bucket it does not list is treated as absent, so reads only see buckets the
 * map records.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.jsr166.ConcurrentLinkedHashMap;

/**
 * All members are static; callers hold the status and node-manager beans and pass them in, so each
 * call works only on the beans it is given plus the files they name.
 */
public class TkmNodeManager {

    private final static Object     TNM_LOCK = new Object();

    /**
     * Builds a status bean for a NODE key writer at the given epoch, slot and uid with an empty
     * archive map, so every bucket counts as absent until an update writes one; the bucket
     * directory is resolved from the same four values that getBucketDirectory later uses.
     */
    public static KeyWriterStatusBean createNodeManagerStatusBean(int epoch, int slot, String uid) {

        KeyWriterStatusBean kwsb = new KeyWriterStatusBean();
        kwsb.setEpoch(epoch);
        kwsb.setSlot(slot);
        kwsb.setUid(uid);
        kwsb.setArchivePathMap(new ConcurrentSkipListMap());
        kwsb.setTypeOfTransactions(FixedParameters.HexKeyWriter.NODE);
        FileHelper.getKeyWriterBucketDirectory(epoch, slot, uid, FixedParameters.HexKeyWriter.NODE);
        return kwsb;
    }

    /**
     * Carries a status bean into a new epoch, slot and uid. The trip through the serializable form
     * yields a new bean with its own archive map, so later changes to it do not reach oldKwSB's
     * map. The type of transactions and the recorded bucket paths are copied as they were, so
     * until a bucket is rewritten its entry still points at the file recorded before. oldKwSB and
     * its archive map must not be null, as getSerializableKWSB reads both.
     */
    public static KeyWriterStatusBean nextNodeStatusBean(int epoch, int slot, String uid, KeyWriterStatusBean oldKwSB) {

        KeyWriterSerializableStatusBean serializableKWSB = getSerializableKWSB(oldKwSB);
        KeyWriterStatusBean kwsb = getKWSB(serializableKWSB);
        kwsb.setEpoch(epoch);
        kwsb.setSlot(slot);
        kwsb.setUid(uid);
        Path slotDirectory = FileHelper.getSlotDirectory(epoch, slot);
        // The slot directory is made only when missing; a failure to create it is logged and the
        // method carries on, still returning the bean.
        if (!slotDirectory.toFile().isDirectory()) {
            try {
                FileHelper.createDir(slotDirectory);
            } catch (IOException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }
        }
        // Prepares the NODE directory tree for the new epoch, slot and uid once the slot directory
        // above exists.
        FileHelper.initKeyHexWriterDirectoryTree(epoch, slot, uid, FixedParameters.HexKeyWriter.NODE);
        return kwsb;
    }

    /**
     * Returns a node-manager bean whose three maps are empty rather than null, because callers put
     * into them right away; getLinkByAddr, for example, writes into the hex-to-bean map.
     */
    private static KeyWriterNodeManagerBean getEmptyKWNodeManagerBean() {
        KeyWriterNodeManagerBean kwNMB = new KeyWriterNodeManagerBean();
        kwNMB.setHexAddressSetToUrl64(new ConcurrentSkipListMap<>());
        kwNMB.setUrl64AddressSetToHex(new ConcurrentSkipListMap<>());
        kwNMB.setHexToNodeManagerBeanMap(new ConcurrentSkipListMap<>());
        return kwNMB;
    }

    /**
     * Collects the hex form of every from and to address of the valid transactions into a fresh
     * node-manager bean. A null array, null elements and invalid transactions are logged and
     * skipped, so the result is never null and is empty when nothing qualifies. Example: valid
     * transactions A to B and B to C pass A, B, B and C to addTransactionToSet, with B passed once
     * from each transaction.
     */
    public static KeyWriterNodeManagerBean getKeyWriterNodeManagerQueryBean(TransactionBox[] transactions) {
        KeyWriterNodeManagerBean kwNodeManagerQuery = getEmptyKWNodeManagerBean();

        if (transactions != null) {
            for (int i = 0; i < transactions.length; i++) {
                TransactionBox transaction = transactions[i];
                if (transaction != null) {
                    // An invalid transaction is logged with its JSON and adds no address.
                    if (transaction.isValid()) {
                        // A missing from or to side is skipped on its own, so one transaction can
                        // add one address or two.
                        if (transaction.getItb().getFrom() != null) {
                            putTransactionInNodeManagerBean(kwNodeManagerQuery, transaction.getItb().getFrom());
                        }
                        if (transaction.getItb().getTo() != null) {
                            putTransactionInNodeManagerBean(kwNodeManagerQuery, transaction.getItb().getTo());
                        }
                    } else {
                        Log.log(Level.INFO, "invalid transaction: " + transaction.getTransactionJson());
                    }
                } else {
                    Log.log(Level.WARNING, "null transaction in passed array, index: " + i);
                }
            }
        } else {
            Log.log(Level.SEVERE, "null transaction box array");
        }
        return kwNodeManagerQuery;
    }

    /**
     * Converts a base64url address to hex and stores the hex and URL pair; a null result from the
     * conversion means the address could not be read, so it is logged and left out of the bean.
     */
    private static void putTransactionInNodeManagerBean(KeyWriterNodeManagerBean kwnmg, String urlAddr) {
        String hexAddr = TkmSignUtils.fromB64UrlToHEX(urlAddr);
        if (hexAddr != null) {
            kwnmg.addTransactionToSet(hexAddr, urlAddr);
        } else {
            Log.log(Level.WARNING, "invalid or null address " + urlAddr);
        }
    }

    /**
     * Reads from disk the node records for the addresses in nwB, then the records of the nodes
     * those records link to, and returns them keyed by hex address. Only buckets listed in kwSB's
     * archive map are read; any other bucket counts as not found. Links are followed one step
     * only, so a node linked from a linked node is not loaded. found counts buckets across both
     * passes, so a bucket read in both is counted twice, and it is counted even when its file then
     * fails to open.
     */
    public static ConcurrentSkipListMap<String, NodeManagerBean> retriveNodeLinks(KeyWriterNodeManagerBean nwB, KeyWriterStatusBean kwSB) {
        int found = 0;
        int notFound = 0;
        int added = 0;
        ConcurrentSkipListMap<String, NodeManagerBean> result = new ConcurrentSkipListMap<>();
        // These buckets use the depth of kwSB's type of transactions, while the second pass always
        // uses the NODE depth.
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(nwB, kwSB);
        for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
            String hexBucket = entry.getKey();
            List<String> hexAddrInBucket = entry.getValue();
            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {
                found++;
                try {
                    // la stringa del bucket trovato su disco
                    String bucketNodeJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));
                    // trasformo in bean e faccio il retainAll delle mappe trovate rispetto alla passata a livello di hexAddresse
                    ConcurrentSkipListMap<String, NodeManagerBean> listMapNodeManagerBeanFromJson = TkmTextUtils.getListMapNodeManagerBeanFromJson(bucketNodeJson);
                    // retainAll drops the requested addresses this bucket file does not hold, so
                    // only addresses present on disk reach the result; the list comes fresh from
                    // getBucketMap, so trimming it leaves nwB untouched.
                    hexAddrInBucket.retainAll(listMapNodeManagerBeanFromJson.keySet());
                    // e inserisco le entry trovate nei bucket nella mappa di output
                    for (String hexAddr : hexAddrInBucket) {
                        result.put(hexAddr, listMapNodeManagerBeanFromJson.get(hexAddr));
                        added++;
                    }
                } catch (FileNotFoundException ex) {
                    // A bucket listed in the map but missing on disk is logged and skipped, and
                    // its addresses are simply absent from the result.
                    Log.logStacktrace(Level.SEVERE, ex);
                }
            } else {
                notFound++;
            }
        }
        // Estraggo gli hash address linkati ai nodi trovati e faccio una
        // seconda interrogazione sui bucket per recuperare anche i nodi
        // collegati
        ConcurrentSkipListSet<String> linkedHexKeyes = getLinkedHexKeyes(result);
        // Linked keys are regrouped with getBucketMap(Set), which needs each key to be at least as
        // long as the NODE depth.
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> bucketLinkedMap = getBucketMap(linkedHexKeyes);
        for (Map.Entry<String, ConcurrentSkipListSet<String>> entry : bucketLinkedMap.entrySet()) {
            String hexBucket = entry.getKey();
            ConcurrentSkipListSet<String> hexAddrInBucket = entry.getValue();
            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {
                found++;
                try {
                    // la stringa del bucket trovato su disco
                    String bucketNodeJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));
                    // trasformo in bean e faccio il retainAll delle mappe trovate rispetto alla passata a livello di hexAddresse
                    ConcurrentSkipListMap<String, NodeManagerBean> listMapNodeManagerBeanFromJson = TkmTextUtils.getListMapNodeManagerBeanFromJson(bucketNodeJson);
                    // Same trimming as the first pass; a linked key already found in the first
                    // pass is read again and its entry is replaced by the freshly parsed bean.
                    hexAddrInBucket.retainAll(listMapNodeManagerBeanFromJson.keySet());
                    // e inserisco le entry trovate nei bucket nella mappa di output
                    for (String hexAddr : hexAddrInBucket) {
                        result.put(hexAddr, listMapNodeManagerBeanFromJson.get(hexAddr));
                        added++;
                    }
                } catch (FileNotFoundException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);
                }
            } else {
                notFound++;
            }
        }
        // The counts go to standard output, not to Log.
        System.out.println("found:\t" + found + "\tnot found:\t" + notFound + "\tadded:\t" + added);
        return result;
    }

    /**
     * Builds a query bean for the given base64url addresses, each paired with an empty
     * NodeManagerBean. When a NODE status bean exists for the slot, it reads their records and
     * linked records from the buckets and hands them, with the query bean, to
     * TkmKeyWriter.mergeNodeManagerRightToLeft.
     */
    public static void getLinkByAddr(ConcurrentSkipListSet<String> addrs, int epoch, int slot, String nodeUid) {
        Path slotDirectory = FileHelper.getSlotDirectory(epoch, slot);
        Path nodeDirName = Paths.get(slotDirectory.toString(), nodeUid + "_" + FixedParameters.HexKeyWriter.NODE.name());
        // The status bean is read from the uid_.NODE file in the slot directory, and it is null
        // when that file is missing or has no uid; then there are no links on disk to look up.
        KeyWriterStatusBean kwsb = KeyWriterStatusUtility.readStatusBeanFromFile(epoch, slot, nodeUid, FixedParameters.HexKeyWriter.NODE);
        KeyWriterNodeManagerBean addrsNodeManagerBean = getEmptyKWNodeManagerBean();
        // The bean's maps are ConcurrentSkipListMaps, so the puts from the parallel stream can run
        // concurrently. ConcurrentSkipListMap rejects null keys, so an address that fails
        // conversion is skipped.
        addrs.parallelStream().forEach(urlAddr -> {
            String hexAddr = TkmSignUtils.fromB64UrlToHEX(urlAddr);
            if (hexAddr != null) {
                addrsNodeManagerBean.addTransactionToSet(hexAddr, urlAddr);
                addrsNodeManagerBean.getHexToNodeManagerBeanMap().put(hexAddr, new NodeManagerBean());
            }
        });
        // Without a status bean there is no archive map to locate buckets, and retriveNodeLinks
        // dereferences it, so the lookup is skipped and the query bean keeps its empty entries.
        if (kwsb != null) {
            ConcurrentSkipListMap<String, NodeManagerBean> retriveNodeLinks = retriveNodeLinks(addrsNodeManagerBean, kwsb);

            // The retrieved map holds both the records of the given addresses and those one link
            // away.
            TkmKeyWriter.mergeNodeManagerRightToLeft(addrsNodeManagerBean, retriveNodeLinks);
        }

        System.out.println("com.prinovan.takamakachain.utils.threadSafeUtils.TkmNodeManager.getLinkByAddr()");
    }

    /**
     * Recupera una lista unica delle chiavi contenute a livello di
     * NodeManagerBean. Non sono rindondanti
     *
     * @param input
     * @return
     */
    public static ConcurrentSkipListSet<String> getLinkedHexKeyes(ConcurrentSkipListMap<String, NodeManagerBean> input) {
        ConcurrentSkipListSet<String> linkedHexKeyes = new ConcurrentSkipListSet<>();
        for (NodeManagerBean nmb : input.values()) {
            for (String hexLinkedKey : nmb.getHashLinkedNode()) {
                if (!linkedHexKeyes.contains(hexLinkedKey)) {
                    linkedHexKeyes.add(hexLinkedKey);
                }
            }
        }
        return linkedHexKeyes;
    }

    /**
     * aggiunge a diffList le chiavi collegate dei NodeManagerBean in input che
     * non vi sono già contenute; se diffList è null ne crea una nuova
     *
     * @param input
     * @param diffList
     * @return
     */
    public static ConcurrentSkipListSet<String> getDiffHexKeyeList(ConcurrentSkipListMap<String, NodeManagerBean> input, ConcurrentSkipListSet<String> diffList) {
        if (diffList == null) {
            diffList = new ConcurrentSkipListSet<>();
        }
        for (NodeManagerBean nmb : input.values()) {
            for (String hexLinkedKey : nmb.getHashLinkedNode()) {
                if (!diffList.contains(hexLinkedKey)) {
                    diffList.add(hexLinkedKey);
                }
            }
        }
        return diffList;
    }

    /**
     *
     * @param kwGS lo stato globale del keywriter contenente il node manager e
     * lo status bean con il percorso dei bucket
     */
    public static void updateNodeLinks(KeyWriterGlobalStatus kwGS) {
        int buckets = 0;
        int foundBuckets = 0;
        int newBuckets = 0;
        int addressFoundOnDisk = 0;
        int equalsBalances = 0;
        int alteredBalances = 0;
        int addedBalances = 0;
        int modWrite = 0;
        KeyWriterNodeManagerBean kwNM = kwGS.getNodeManager();
        KeyWriterStatusBean kwSB = kwGS.getStatusNodeManager();
        // Both the node manager and its hex-to-URL map must be present here;
        // updateNodeLinksDeregister checks only the first.
        if (kwNM != null && kwNM.getHexAddressSetToUrl64() != null) {
            if (kwSB != null) {
                /**
                 *
                 * Data una lista di indirizzi hex volatili raccolti, e una lista
                 * di bucket conosciuti tento di accedere a tali bucket per
                 * leggere lo stato dei nodi e il conseguente stato dei costi.
                 * Se non li trovo non esistono e allora provvedo alla
                 * creazione. Altrimenti recupero i dati su nodi e riporto sul
                 * db e aggiorno tutto.
                 */
                ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(kwNM, kwSB);
                for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
                    buckets++;
                    String hexBucket = entry.getKey();
                    List<String> hexAddrInBucket = entry.getValue();
                    if (kwSB.getArchivePathMap().containsKey(hexBucket)) {
                        try {
                            // A listed bucket is counted as found before it is read, so one whose
                            // file turns out to be missing is still counted.
                            foundBuckets++;
                            boolean modifiedBucket = false;
                            //recupera il buket data la mappa del KeyWriter
                            String bucketDataJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));
                            ConcurrentSkipListMap<String, NodeManagerBean> nodeManagerOnDisk =
                                    TkmTextUtils.getListMapNodeManagerBeanFromJson(bucketDataJson);
                            for (String hexAddrVolatile : hexAddrInBucket) {
                                // nella chiave hex volatile va mantenuta la proprietà dell'essere anche balance
                                if (nodeManagerOnDisk.containsKey(hexAddrVolatile)) {
                                    addressFoundOnDisk++;
                                    // presente anche su disco ci sono due possibilità:
                                    // non è cambiato
                                    if (nodeManagerOnDisk.get(hexAddrVolatile).equals(kwNM.getNodeManagerBeanByHex(hexAddrVolatile))) {
                                        equalsBalances++;
                                    } else {
                                        alteredBalances++;
                                        modifiedBucket = true;
                                        NodeManagerBean newNodeManager = kwNM.getNodeManagerBeanByHex(hexAddrVolatile);
                                        if (newNodeManager != null) {
                                            // Only the linked nodes, public key and type are
                                            // copied onto the disk bean; any other field it holds
                                            // keeps its on-disk value.
                                            nodeManagerOnDisk.get(hexAddrVolatile).setHashLinkedNode(newNodeManager.getHashLinkedNode());
                                            nodeManagerOnDisk.get(hexAddrVolatile).setPublicKey(newNodeManager.getPublicKey());
                                            nodeManagerOnDisk.get(hexAddrVolatile).setType(newNodeManager.getType());
                                        } else {
                                            nodeManagerOnDisk.remove(hexAddrVolatile);
                                        }
                                    }
                                } else if (kwNM.getNodeManagerBeanByHex(hexAddrVolatile) != null) {
                                    addedBalances++;
                                    nodeManagerOnDisk.put(hexAddrVolatile, kwNM.getNodeManagerBeanByHex(hexAddrVolatile)); // aggiungi l'entry
                                    modifiedBucket = true;
                                }
                            }
                            // The whole bucket is serialised and rewritten, and only when at least
                            // one entry was changed, removed or added; an unchanged bucket costs
                            // one read and no write.
                            if (modifiedBucket) {
                                modWrite++;
                                // bucketPath is computed before the write but stored in the
                                // archive map only after the write succeeds.
                                Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
                                // tento l'accesso al file se non esiste lo creo
                                String bucketJson = TkmTextUtils.nmbToJson(nodeManagerOnDisk); // costruisco la stringa json per salvare il bucket aggiornato
                                try {
                                    // The bucket directory is created when missing, before writing
                                    // the file named after the bucket key.
                                    if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(kwSB))) {
                                        FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(kwSB));
                                    }
                                    FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(kwSB), hexBucket, bucketJson, true);
                                    // Recording the path keeps the archive map in step with the
                                    // file; if an IOException is thrown first, it is logged and
                                    // the map is left as it was for this bucket.
                                    kwSB.getArchivePathMap().put(hexBucket, bucketPath);
                                } catch (IOException ex) {
                                    Log.logStacktrace(Level.SEVERE, ex);
                                }
                            }
                        } catch (FileNotFoundException ex) {
                            // A read failure skips the whole bucket, so the volatile changes for
                            // its addresses are not written on this call.
                            Log.logStacktrace(Level.SEVERE, ex);
                        }
                    } else {
                        // se il bucket non esiste mai stato creato
                        Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
                        ConcurrentSkipListMap<String, NodeManagerBean> bucketContent = new ConcurrentSkipListMap<>();
                        // The file is rewritten after each address, each time with the entries
                        // gathered so far, so the last write holds the whole bucket. Addresses
                        // without a volatile bean are left out, and if none has one an empty
                        // bucket is still written and recorded.
                        for (String hexAddr : hexAddrInBucket) {
                            NodeManagerBean nodeManagerBean = kwNM.getNodeManagerBeanByHex(hexAddr);
                            if (nodeManagerBean != null) {
                                bucketContent.put(hexAddr, nodeManagerBean);
                            }
                            String bucketJson = TkmTextUtils.nmbToJson(bucketContent);
                            try {
                                if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(kwSB))) {
                                    FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(kwSB));
                                }
                                FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(kwSB), hexBucket, bucketJson, true);
                                kwSB.getArchivePathMap().put(hexBucket, bucketPath);
                            } catch (IOException ex) {
                                Log.logStacktrace(Level.SEVERE, ex);
                            }
                        }
                        // The new bucket is counted even when every write of it failed.
                        newBuckets++; // aggiungo il suo numero agli effettivi registrati
                    }
                }
            } else {
                Log.log(Level.SEVERE, "null keywriter status bean");
            }
        } else {
            Log.log(Level.SEVERE, "null bb list");
        }
        // The summary is printed to standard output in every case, with all zeros when an input
        // was null.
        System.out.println("buckets total:\t" + buckets + "\tfound\t" + foundBuckets + "\tnew\t" + newBuckets + "\tfound on disk\t" + addressFoundOnDisk + "\tequals to disk\t" + equalsBalances + "\taltered balances\t" + alteredBalances + "\tadded balances\t" + addedBalances + "\tmod written\t" + modWrite);
    }

    /**
     * Applies the same bucket merge as updateNodeLinks to kwGS: it reads, compares, updates or
     * removes, adds, writes back only changed buckets, and creates buckets the archive map does
     * not list. Its entry check needs only a non-null node manager and status bean; the node
     * manager's hex-to-URL map is not checked before getBucketMap reads the bean.
     */
    public static void updateNodeLinksDeregister(KeyWriterGlobalStatus kwGS) {
        int buckets = 0;
        int foundBuckets = 0;
        int newBuckets = 0;
        int addressFoundOnDisk = 0;
        int equalsBalances = 0;
        int alteredBalances = 0;
        int addedBalances = 0;
        int modWrite = 0;
        KeyWriterNodeManagerBean kwNM = kwGS.getNodeManager();
        KeyWriterStatusBean kwSB = kwGS.getStatusNodeManager();
        if (kwNM != null) {
            if (kwSB != null) {
                /**
                 *
                 * Data una lista di indirizzi hex volatili raccolti, e una lista
                 * di bucket conosciuti tento di accedere a tali bucket per
                 * leggere lo stato dei nodi e il conseguente stato dei costi.
                 * Se non li trovo non esistono e allora provvedo alla
                 * creazione. Altrimenti recupero i dati su nodi e riporto sul
                 * db e aggiorno tutto.
                 */
                ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(kwNM, kwSB);
                for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
                    buckets++;
                    String hexBucket = entry.getKey();
                    List<String> hexAddrInBucket = entry.getValue();
                    if (kwSB.getArchivePathMap().containsKey(hexBucket)) {
                        try {
                            foundBuckets++;
                            boolean modifiedBucket = false;
                            //recupera il buket data la mappa del KeyWriter
                            String bucketNodeJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));
                            ConcurrentSkipListMap<String, NodeManagerBean> nodeManagerOnDisk =
                                    TkmTextUtils.getListMapNodeManagerBeanFromJson(bucketNodeJson);
                            for (String hexAddrVolatile : hexAddrInBucket) {
                                if (nodeManagerOnDisk.containsKey(hexAddrVolatile)) { // nella chiave hex volatile va mantenuta la proprietà dell'essere anche balance
                                    addressFoundOnDisk++;
                                    // presente anche su disco ci sono due possibilità:
                                    // non è cambiato
                                    if (nodeManagerOnDisk.get(hexAddrVolatile).equals(kwNM.getNodeManagerBeanByHex(hexAddrVolatile))) {
                                        equalsBalances++;
                                    } else {
                                        alteredBalances++;
                                        modifiedBucket = true;
                                        NodeManagerBean newNodeManager = kwNM.getNodeManagerBeanByHex(hexAddrVolatile);
                                        // A volatile bean that is null removes the address from
                                        // the bucket, as in updateNodeLinks.
                                        if (newNodeManager != null) {
                                            // As in updateNodeLinks, only the linked nodes, public
                                            // key and type are overwritten on the disk bean.
                                            nodeManagerOnDisk.get(hexAddrVolatile).setHashLinkedNode(newNodeManager.getHashLinkedNode());
                                            nodeManagerOnDisk.get(hexAddrVolatile).setPublicKey(newNodeManager.getPublicKey());
                                            nodeManagerOnDisk.get(hexAddrVolatile).setType(newNodeManager.getType());
                                        } else {
                                            nodeManagerOnDisk.remove(hexAddrVolatile);
                                        }
                                    }
                                } else if (kwNM.getNodeManagerBeanByHex(hexAddrVolatile) != null) {
                                    addedBalances++;
                                    nodeManagerOnDisk.put(hexAddrVolatile, kwNM.getNodeManagerBeanByHex(hexAddrVolatile)); // aggiungi l'entry
                                    modifiedBucket = true;
                                }
                            }
                            // Only a changed bucket is written, and its path is recorded in the
                            // archive map after a successful write.
                            if (modifiedBucket) {
                                modWrite++;
                                Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
                                // tento l'accesso al file se non esiste lo creo
                                String bucketJson = TkmTextUtils.nmbToJson(nodeManagerOnDisk); // costruisco la stringa json per salvare il bucket aggiornato
                                try {
                                    if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(kwSB))) {
                                        FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(kwSB));
                                    }
                                    FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(kwSB), hexBucket, bucketJson, true);
                                    kwSB.getArchivePathMap().put(hexBucket, bucketPath);
                                } catch (IOException ex) {
                                    Log.logStacktrace(Level.SEVERE, ex);
                                }
                            }
                        } catch (FileNotFoundException ex) {
                            Log.logStacktrace(Level.SEVERE, ex);
                        }
                    } else {
                        // se il bucket non esiste mai stato creato
                        Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
                        ConcurrentSkipListMap<String, NodeManagerBean> bucketContent = new ConcurrentSkipListMap<>();
                        // As in updateNodeLinks, the new bucket file is written again after each
                        // address with the entries gathered so far.
                        for (String hexAddr : hexAddrInBucket) {
                            NodeManagerBean nodeManagerBean = kwNM.getNodeManagerBeanByHex(hexAddr);
                            if (nodeManagerBean != null) {
                                bucketContent.put(hexAddr, nodeManagerBean);
                            }
                            String bucketJson = TkmTextUtils.nmbToJson(bucketContent);
                            try {
                                if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(kwSB))) {
                                    FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(kwSB));
                                }
                                FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(kwSB), hexBucket, bucketJson, true);
                                kwSB.getArchivePathMap().put(hexBucket, bucketPath);
                            } catch (IOException ex) {
                                Log.logStacktrace(Level.SEVERE, ex);
                            }
                        }
                        newBuckets++; // aggiungo il suo numero agli effettivi registrati
                    }
                }
            } else {
                Log.log(Level.SEVERE, "null keywriter status bean");
            }
        } else {
            Log.log(Level.SEVERE, "null bb list");
        }
        System.out.println("buckets total:\t" + buckets + "\tfound\t" + foundBuckets + "\tnew\t" + newBuckets + "\tfound on disk\t" + addressFoundOnDisk + "\tequals to disk\t" + equalsBalances + "\taltered balances\t" + alteredBalances + "\tadded balances\t" + addedBalances + "\tmod written\t" + modWrite);
    }

    /**
     *
     * @param kwsb lo status bean del keywriter contente il percorso dei bucket
     * @param hexBucket il nome del bucket
     */
    private static Path getBucketPath(KeyWriterStatusBean kwsb, String hexBucket) {
        return Paths.get(TkmNodeManager.getBucketDirectory(kwsb).toString(), hexBucket);
    }

    /**
     * The bucket directory depends on the bean's epoch, slot, uid and type, so a bean moved on by
     * nextNodeStatusBean resolves to the new slot's directory.
     */
    private static Path getBucketDirectory(KeyWriterStatusBean kwsb) {
        return FileHelper.getKeyWriterBucketDirectory(kwsb.getEpoch(), kwsb.getSlot(), kwsb.getUid(), kwsb.getTypeOfTransactions());
    }

    /**
     * Persists the bean as the JSON of its serializable form in the slot directory under the name
     * uid_.TYPE, the name readStatusBeanFromFile looks for. A null bean or a write failure is only
     * logged, so the caller is not told that the save failed.
     */
    public static void saveStatusBeanToFile(KeyWriterStatusBean kwSB) {
        if (kwSB != null) {
            try {
                // scrivo lo status bean relativo sul file uid_.tipo nella cartella dello slot
                Path slotDirectory = FileHelper.getSlotDirectory(kwSB.getEpoch(), kwSB.getSlot());
                String kwSBJson = TkmTextUtils.toJson(getSerializableKWSB(kwSB));
                FileHelper.writeStringToFile(slotDirectory, kwSB.getUid() + "_." + kwSB.getTypeOfTransactions().name(), kwSBJson, true);
            } catch (IOException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }
        } else {
            Log.log(Level.SEVERE, "null KeyWriterStatusBean");
        }

    }

    /**
     * Converts the bean to a form with plain string paths so it can be written as JSON. kwSB and
     * its archive map must not be null, and every path must be non-null, because each one is
     * turned into a string with toString.
     */
    public static KeyWriterSerializableStatusBean getSerializableKWSB(KeyWriterStatusBean kwSB) {
        KeyWriterSerializableStatusBean kwSSB = new KeyWriterSerializableStatusBean();
        kwSSB.archivePathMap = new ConcurrentLinkedHashMap();
        kwSSB.epoch = kwSB.getEpoch();
        kwSSB.slot = kwSB.getSlot();
        kwSSB.uid = kwSB.getUid();
        kwSSB.typeOfTransactions = kwSB.getTypeOfTransactions();
        for (Map.Entry<String, Path> entry : kwSB.getArchivePathMap().entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue().toString();
            kwSSB.archivePathMap.put(key, val);
        }
        return kwSSB;
    }

    /**
     * Reverses getSerializableKWSB: each string becomes a Path through Paths.get and goes into a
     * new skip-list map, so the returned bean shares no map with kwSSB. kwSSB.archivePathMap must
     * not be null.
     */
    public static KeyWriterStatusBean getKWSB(KeyWriterSerializableStatusBean kwSSB) {
        KeyWriterStatusBean kwSB = new KeyWriterStatusBean();
        kwSB.setEpoch(kwSSB.epoch);
        kwSB.setSlot(kwSSB.slot);
        kwSB.setUid(kwSSB.uid);
        kwSB.setTypeOfTransactions(kwSSB.typeOfTransactions);
        kwSB.setArchivePathMap(new ConcurrentSkipListMap());
        for (Map.Entry<String, String> entry : kwSSB.archivePathMap.entrySet()) {
            String key = entry.getKey();
            Path val = Paths.get(entry.getValue());
            kwSB.getArchivePathMap().put(key, val);
        }
        return kwSB;
    }

    /**
     * Loads the bean saved by saveStatusBeanToFile for this epoch, slot, uid and type. It returns
     * null for a null type (logged), a blank uid (not logged), a missing file (warning), a read
     * failure (logged) or a parsed bean without a uid, so callers must check for null.
     */
    public static KeyWriterStatusBean readStatusBeanFromFile(int epoch, int slot, String uid, FixedParameters.HexKeyWriter type) {
        if (type != null) {
            if (!StringUtils.isBlank(uid)) {
                Path kwSBPath = Paths.get(FileHelper.getSlotDirectory(epoch, slot).toString(), uid + "_." + type.name());
                if (kwSBPath.toFile().isFile()) {
                    try {
                        String kwSBJson = FileHelper.readStringFromFile(kwSBPath);
                        KeyWriterSerializableStatusBean kwSSB = TkmTextUtils.getKeyWriterSerializableStatusBeanFromJson(kwSBJson);
                        // A parsed bean with no uid is treated as absent rather than returned
                        // partly filled.
                        if (kwSSB.uid == null) {
                            return null;
                        }
                        return getKWSB(kwSSB);
                    } catch (FileNotFoundException ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                    }
                } else {
                    Log.log(Level.WARNING, "KeyWriterStatusBean not found in Epoch " + epoch + " slot " + slot + " name " + uid + "." + type.name());
                }
            }
        } else {
            Log.log(Level.SEVERE, "null type");
        }
        return null;
    }

    /**
     * Organizza gli indirizzi hex del node manager in bucket secondo la
     * profondità del tipo di transazioni dello status bean
     *
     * @param nwB
     * @param kwsb
     * @return
     */
    private static ConcurrentSkipListMap<String, ArrayList<String>> getBucketMap(KeyWriterNodeManagerBean nwB, KeyWriterStatusBean kwsb) {
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        for (String hexAddr : nwB.getHexToBase64URLMapper().keySet()) {
            String bucketKey = hexAddr.substring(0, kwsb.getTypeOfTransactions().getDepth());
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ArrayList<>());
                newBuckets++;
            }
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }


    /**
     * Performs the same grouping for a plain set of hex keys but always uses the NODE depth,
     * whatever status bean the keys came from; the per-bucket sets keep keys sorted and unique.
     */
    public static ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> getBucketMap(ConcurrentSkipListSet<String> input) {
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        for (String hexAddr : input) {
            String bucketKey = hexAddr.substring(0, FixedParameters.HexKeyWriter.NODE.getDepth());
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ConcurrentSkipListSet<>());
                newBuckets++;
            }
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        // The bucket and address counts are both printed and logged on every call.
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }

}
