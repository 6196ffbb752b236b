/*
 * Builds per-main statistics and per-type node listings for the REST layer and turns them into
 * JSON through TkmTextUtils. getStats reads the node state at the previous slot, the node state
 * and VRF slot distribution stored at the previous epoch's one-third record, and the accepted bets
 * at that point in time. From these it builds one MainStatsBean for each main that has linked
 * nodes. The public getNodes lists nodes of one type from the same node state. The private helpers
 * reduce node maps and slot distributions to counts per key.
 */
package com.prinovan.takamakachain.api.data;

import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.db.embedded.node.StakeManagement;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.MainRecordBean;
import com.prinovan.takamakachain.state.OneThirdRecord;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

/**
 * I metodi necessari al rest di leggere i dati relativi al Ledger
 *
 */
public class NodeStatisticUtils {

    public NodeStatisticUtils() {
    }

    /**
     * Returns getStats as JSON. When a file could not be loaded, the formatter receives an empty
     * set.
     */
    public static String getMainStats(){
        String result = "";
        // Retrieve data
        ConcurrentSkipListSet<MainStatsBean> stats = getStats();
        // Format result
        result = TkmTextUtils.toJsonMainStatsBean(stats);
        return result;
    }
    
    /**
     * Same pattern as getMainStats, applied to the node listing for one address type.
     */
    public static String getNodeState(KeyContexts.AddressType nodeType, boolean onlyAssigned){
        String result = "";
        // Retrieve data
        ConcurrentSkipListSet<NodeDataBean> nodeState = getNodes(nodeType, onlyAssigned);
        // Format result
        result = TkmTextUtils.toJsonNodeDataBean(nodeState);
        return result;
    }

    /**
     * The result set is ordered through MainStatsBean.compareTo, that is, by shortAddress. Beans
     * are added from a parallel stream, which is why a concurrent set is used.
     */
    public static ConcurrentSkipListSet<MainStatsBean> getStats() {
        ConcurrentSkipListSet<MainStatsBean> result = new ConcurrentSkipListSet<>();
        try {
            // Carichiamo le variabili generali
            Boolean isfirstEpoch = false;
            int e = TkmCSBS.i().getEpoch();
            int slot = TkmCSBS.i().getPreviousSlot();
            String uid = TkmCSBS.i().getPreviousDatabaseName();
            // When the current slot is 0 and the epoch is positive, the epoch used with the
            // previous slot and database name is one less. For example, at epoch 5, slot 0 the
            // node state and bets are read under epoch 4.
            if (TkmCSBS.i().getSlot()==0 && e > 0){
                e--;
            }
            int epoch = e;

            // Carichiamo i VRF di .. epoch-1 (l'epoch corrente nel caso epoch = 0)
            int prevEpoch;
            // prevEpoch is taken from the current epoch, not from the adjusted e, so at epoch 5,
            // slot 0 both end up as 4. Epoch 0 has no earlier epoch, so epoch 0 itself is used and
            // isfirstEpoch records that.
            if (TkmCSBS.i().getEpoch()>0){
                prevEpoch = TkmCSBS.i().getEpoch() - 1;
            } else{
                prevEpoch = TkmCSBS.i().getEpoch();
                isfirstEpoch = true;
            }
            Path otrSlotDirectory;
            // The one-third record of prevEpoch supplies the epoch, slot and uid used as the
            // previous-epoch reference: the operational record, slot folder, VRF file and node
            // state below are all read from it.
            OneThirdRecord otrPreviousEpoch = TkmCSBS.i().getOneThirdRecord().get(prevEpoch);
            MainRecordBean operationalRecordPrevEpoch = TkmCSBS.i().getOperationalRecord().get(otrPreviousEpoch.getEpoch());
            otrSlotDirectory = FileHelper.getSlotDirectory(otrPreviousEpoch.getEpoch(), otrPreviousEpoch.getSlot());
            Path vrf = Paths.get(otrSlotDirectory.toString(),otrPreviousEpoch.getUid() + ".VRF");
            String vrfFromFile = "";
            // In the first epoch the VRF file is not read, and the parser receives the initial
            // string instead.
            if(!isfirstEpoch){
                vrfFromFile = FileHelper.readStringFromFile(vrf);
            }            
            ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> slotDistributionPreviousEpoch = TkmTextUtils.getListMapVrfDistributionBeanFromJson(vrfFromFile);
            // Calcoliamo il numero di slot di ogni nodo
            ConcurrentSkipListMap<String, Integer> slotsPerNodePreviousEpoch = slotsPerNode(slotDistributionPreviousEpoch);
            
            // le slot distribution correnti
            TkmCSBS.i().getCurrentEpochSlotDistribution();

            
            // carichiamo in memoria tutti i nodi
            KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(epoch, slot, uid, FixedParameters.HexKeyWriter.NODE);
            // allNodes is the node state at the current reference point and drives which mains are
            // reported. The state read just after it, at the one-third record, is used only to
            // decide epochEvaluated.
            ConcurrentSkipListMap<String, NodeManagerBean> allNodes = StakeManagement.getKeyWriterBuckets(kwNMSB);            
            // carichiamo in memoria tutti i nodi
            KeyWriterStatusBean kwNMSBPreviousEpoch = KeyWriterStatusUtility.readStatusBeanFromFile(otrPreviousEpoch.getEpoch(), otrPreviousEpoch.getSlot(), otrPreviousEpoch.getUid(), FixedParameters.HexKeyWriter.NODE);
            ConcurrentSkipListMap<String, NodeManagerBean> allNodesPreviousEpoch = StakeManagement.getKeyWriterBuckets(kwNMSBPreviousEpoch);
            
            // Carichiamo in memoria le scommesse 
            ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBetPerEpoch = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(epoch, slot, uid);
            // otteniamo il valore totale puntato su ogni main raggruppato per exclusively e shared
            ConcurrentSkipListMap<String, AcceptedBetByTargetBean> mainStakesByHolder = StakeManagement.consolidateMainStakesByHolder(acceptedBetPerEpoch, kwNMSB);
            
            // Calcoliamo gli stake per questo consolidato, utilizzato per determinare l'assegnazione dei validatori
            ConcurrentSkipListMap<String, BigInteger> mainStakes = StakeManagement.consolidateStakesOnMain(acceptedBetPerEpoch, kwNMSB);

            // Calcoliamo i nodi collegati al main
            ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> linkedNodes = getNodes(allNodes);
            
            // Calcoliamo i nodi per ogni main
            ConcurrentSkipListMap<String, Integer> nodesPerMain = getNodesPerMain(linkedNodes);
            
            // Calcoliamo i nodi dischiarati nella scorsa epoch, la storia vale le segnalazioni del one-third record
            ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> linkedNodesPreviousEpoch = getNodes(allNodesPreviousEpoch);

            // Ottieniamo lo stake minimo
            BigInteger totalAtStake = StakeManagement.getTotalAtStake(mainStakes);
            // If getTotalAtStake returns null, minStake stays zero. Then, for any non-negative
            // active stake, both stakeToActivation and stakeUntilPenalty come out as zero.
            BigInteger minStake = BigInteger.ZERO;
            if (totalAtStake != null){
                minStake = StakeManagement.minimunStakeAllowed(totalAtStake);
            }
            
            // Copied into a final local so the lambda below can capture it.
            final BigInteger ms = minStake;
            
            // Keys are mains that have at least one linked node, so a main with no linked nodes
            // gets no bean. Each lambda call builds and changes only its own bean.
            linkedNodes.keySet().parallelStream().forEach(key -> {
                try {
                    // Per ogni main
                    // Inizializziamo la variabile
                    MainStatsBean msb = new MainStatsBean();
                    // ricaviamo l'indirizzo Hex
                    String hexKey = TkmSignUtils.fromB64UrlToHEX(key);
                    // The key is used in three forms. The hex form is the lookup key for
                    // mainStakesByHolder. The Base64 URL key is used for mainStakes, nodesPerMain
                    // and the previous slot counts. The hash becomes shortAddress, which orders
                    // the result.
                    String addressShortHex = TkmSignUtils.Hash384ToHex(key);
                    msb.setShortAddress(addressShortHex);
                    msb.setAddress(key);
                    msb.setAlias("");
                    msb.setBlocksSubmitted(0);
                    
                    // Sums the delivered-block counters in the previous epoch's operational record
                    // over this main's linked nodes; a node with no counter adds nothing. For
                    // example, two linked nodes with 3 and 5 delivered blocks give 8. The stream
                    // is sequential, so each read-then-set works on an up-to-date total.
                    linkedNodes.get(key).stream().forEach(overflowPKey -> {
                        int blocksSubmitted = msb.getBlocksSubmitted();
                        if (operationalRecordPrevEpoch.getUrlOverflowCounter().get(overflowPKey) != null){
                            msb.setBlocksSubmitted(blocksSubmitted + operationalRecordPrevEpoch.getUrlOverflowCounter().get(overflowPKey).getDeliveredBlocks());
                        }
                    });
                    // A main that already had linked nodes in the previous epoch's state is
                    // reported against prevEpoch. Otherwise it is reported against the adjusted
                    // current epoch.
                    if (linkedNodesPreviousEpoch.containsKey(key)){
                        msb.setEpochEvaluated(prevEpoch);
                    } else{
                        msb.setEpochEvaluated(epoch);
                    }
                    
                    // Calcoliamo la somma dei puntatori a questo nodo
                    if (mainStakesByHolder.containsKey(hexKey) && mainStakesByHolder.get(hexKey).getAcceptedBet() != null){
                        // Tutti gli accepted bet sono stati inseriti in maniera uguale
                        // Prendiamo il size di lista
                        int nrHolders = mainStakesByHolder.get(hexKey).getAcceptedBet().size();
                        // The holder count is the size of this main's accepted-bet collection;
                        // with no entry it stays 0.
                        msb.setHolders(nrHolders);
                    }
                    if (nodesPerMain != null){
                        // nodesPerMain is built from the keys of linkedNodes, so this lookup
                        // always finds a value and the unboxing never meets null.
                        msb.setNrOverflow(nodesPerMain.get(key));
                    }
                    // Slots assigned are read from the previous epoch's VRF distribution using the
                    // main's Base64 URL key. A main missing from that distribution keeps 0.
                    if (slotsPerNodePreviousEpoch != null){
                        if (slotsPerNodePreviousEpoch.containsKey(key)){
                            msb.setSlotsAssigned(slotsPerNodePreviousEpoch.get(key));
                        }
                    }
                    BigInteger activeStake = BigInteger.ZERO;
                    if (mainStakes.containsKey(key)){
                        activeStake = mainStakes.get(key);
                        msb.setActiveStake(activeStake);
                    }
                    // stakeToActivation is minStake minus activeStake, floored at zero. For
                    // example, with minStake 100, an active stake of 70 gives 30 and an active
                    // stake of 120 gives 0.
                    BigInteger difference = ms.subtract(activeStake);
                    if (difference.compareTo(BigInteger.ZERO) > 0){
                        msb.setStakeToActivation(difference);
                    } else{
                        msb.setStakeToActivation(BigInteger.ZERO);
                    }
                    // The ceiling is minStake times the number of linked nodes, and
                    // stakeUntilPenalty is the ceiling minus activeStake, floored at zero. For
                    // example, with minStake 100 and 3 linked nodes, an active stake of 250 gives
                    // 50 and one of 320 gives 0. The value set here is never negative.
                    BigInteger maxStakeToPenalty = ms.multiply(new BigInteger(""+msb.getNrOverflow()));
                    BigInteger stakeToPenalty = maxStakeToPenalty.subtract(activeStake);
                    if (stakeToPenalty.compareTo(BigInteger.ZERO) > 0){
                        msb.setStakeUntilPenalty(stakeToPenalty);
                    } else{
                        msb.setStakeUntilPenalty(BigInteger.ZERO);
                    }
                    result.add(msb);
                } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex1) {
                    // A hashing failure drops only this main; the other mains are still added.
                    Log.logStacktrace(Level.SEVERE, ex1,FixedParameters.LogType.REST);
                }
            });

        } catch (FileNotFoundException ex) {
            // A missing file stops the whole computation before the per-main loop runs, so the
            // returned set is empty.
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
        }
        return result;
    }

    /**
     * Chooses epoch, slot and uid the same way getStats does, then returns one NodeDataBean for
     * each node whose type equals nodeType.
     */
    public static ConcurrentSkipListSet<NodeDataBean> getNodes(KeyContexts.AddressType nodeType, boolean onlyAssigned) {
        ConcurrentSkipListSet<NodeDataBean> result = new ConcurrentSkipListSet<>();
        int epoch = TkmCSBS.i().getEpoch();
        int slot = TkmCSBS.i().getPreviousSlot();
        String uid = TkmCSBS.i().getPreviousDatabaseName();
        if (TkmCSBS.i().getSlot()==0 && epoch > 0){
            epoch--;
        }
        // carichiamo in memoria tutti i nodi
        KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(epoch, slot, uid, FixedParameters.HexKeyWriter.NODE);
        ConcurrentSkipListMap<String, NodeManagerBean> allNodes = StakeManagement.getKeyWriterBuckets(kwNMSB);
        if (allNodes != null){
            allNodes.values().parallelStream().forEach(nmb -> {
                NodeDataBean ndb = new NodeDataBean();
                if (nmb.getType().equals(nodeType)){
                    try {
                        ndb.setAddress(nmb.getPublicKey());
                        ndb.setShortAddress(TkmSignUtils.Hash384ToHex(ndb.getAddress()));
                        if (nmb.getHashLinkedNode() != null && !nmb.getHashLinkedNode().isEmpty()){
                            // Linked nodes are copied as the stored hash strings. The private
                            // getNodes, by contrast, resolves them to public keys.
                            ndb.getLinkedNodes().addAll(nmb.getHashLinkedNode());
                        }
                        ndb.setType(nmb.getType().name());
                        // This keeps every matching node when onlyAssigned is false. Otherwise it
                        // keeps only nodes with at least one linked node.
                        if (!onlyAssigned || (onlyAssigned && ndb.getLinkedNodes() != null && !ndb.getLinkedNodes().isEmpty())){
                            result.add(ndb);
                        }
                    } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
                        Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
                    }
                    
                }
            });
        }
        return result;
    }

    /**
     * Turns a VRF slot distribution (key to set of slot numbers) into a count per key. For
     * example, A with slots {1, 4, 9} gives A → 3. A null or empty input gives an empty map.
     */
    private static ConcurrentSkipListMap<String, Integer> slotsPerNode(
            ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> slotDistribution) {
        ConcurrentSkipListMap<String, Integer> result = new ConcurrentSkipListMap<>();
        if (slotDistribution != null && !slotDistribution.isEmpty()){
            slotDistribution.keySet().parallelStream().forEach(key -> {
                result.put(key, slotDistribution.get(key).size());
            });
        }
        
        return result;
    }

    /**
     * Maps each MAIN node that has linked-node hashes to the set of those nodes' public keys. It
     * looks each hash up in allNodes itself, so every linked hash is expected to be a key of that
     * map.
     */
    private static ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> getNodes(
            ConcurrentSkipListMap<String, NodeManagerBean> allNodes) {
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> result = new ConcurrentSkipListMap<>();
        if (allNodes != null && !allNodes.isEmpty()){
            allNodes.values().stream().forEach(nmb -> {
                if (nmb.getType().equals(KeyContexts.AddressType.MAIN) && nmb.getHashLinkedNode() != null && !nmb.getHashLinkedNode().isEmpty()){
                    ConcurrentSkipListSet<String> nodes = new ConcurrentSkipListSet<>();
                    for(String hexAddr : nmb.getHashLinkedNode()){
                        nodes.add(allNodes.get(hexAddr).getPublicKey());
                    }
                    result.put(nmb.getPublicKey(), nodes);
                }
            });
        }
        return result;
    }

    /**
     * Counts the linked nodes of each main. The keys are exactly those of linkedNodes, which
     * getStats relies on when it unboxes.
     */
    private static ConcurrentSkipListMap<String, Integer> getNodesPerMain(
            ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> linkedNodes) {
        ConcurrentSkipListMap<String, Integer> result = new ConcurrentSkipListMap<>();
        if (linkedNodes != null && !linkedNodes.isEmpty()){
            linkedNodes.keySet().parallelStream().forEach(key -> {
                result.put(key, linkedNodes.get(key).size());
            });
        }
        return result;
    }
}
