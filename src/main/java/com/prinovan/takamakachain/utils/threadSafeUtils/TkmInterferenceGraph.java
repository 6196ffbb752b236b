/*
 * Groups pending transactions into independent sets by the addresses they touch, then deals them
 * into numbered rounds whose members come from different sets. Each inserted transaction becomes
 * an edge in an address graph held in static maps shared by the one instance: a two-address
 * transaction links both addresses, and a single-address one loops on its own node. updateIntList
 * walks the graph to number its connected components and collect each component's transactions.
 * getSortedNonInterferenceList then builds buckets by taking one hash-ordered transaction from
 * every component per bucket. Transactions inserted after a walk appear only after the next walk.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionOutOfContextException;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TkmInterferenceGraph {

    /**
     * Address to graph node; a two-address transaction is stored in the nodes of both endpoints.
     */
    private static Map<String, GraphBean> gHashMap;

    /**
     * Address to the index of the component it was reached in during the last walk; an address
     * present here counts as visited, which is what stops explore from revisiting it.
     */
    private static Map<String, Integer> intList;

    /**
     * One set per component, in discovery order, so a set's position equals the component index
     * stored in intList.
     */
    private static List<Set<TransactionBox>> intLTB;

    private TkmInterferenceGraph() {
        init();
    }

    /**
     * Replaces every node and component result with empty structures while holding the lock, so no
     * insert can land in a map that is being discarded.
     */
    public void resetInstance() {
        synchronized (INSERT_LOCK) {
            gHashMap = null;
            intList = null;
            intLTB = new ArrayList<>();
            init();
        }
    }

    /**
     * Holder class: T is created when i() is first called, and class initialization runs the
     * private constructor once.
     */
    private static final class TIG {

        public static final TkmInterferenceGraph T = new TkmInterferenceGraph();
    }

    public final static TkmInterferenceGraph i() {
        return TIG.T;
    }

    /**
     * Leaves intLTB as it is; only resetInstance and clearCurrentListStatus assign it a list.
     */
    private void init() {
        gHashMap = new HashMap<>();
        intList = new ConcurrentHashMap<>();
    }

    /**
     * Forgets the component numbering but keeps the graph. intList and intLTB are replaced rather
     * than emptied, so maps and lists already returned by the getters keep the old results. Every
     * node's color goes back to -1.
     */
    public void clearCurrentListStatus() {
        synchronized (INSERT_LOCK) {

            intList = new ConcurrentHashMap<>();
            intLTB = new ArrayList<>();
            for (Map.Entry<String, GraphBean> entry : gHashMap.entrySet()) {
                GraphBean value = entry.getValue();
                value.color = -1;
            }
        }
    }

    /**
     * A null or invalid box is only reported and skipped. A valid one goes to insertByType, whose
     * exception for an unaccepted type is passed on to the caller.
     */
    public void insert(TransactionBox tbox) throws TransactionOutOfContextException, TransactionNotYetImplementedException {
        if (tbox != null) {
            if (tbox.isValid()) {
                insertByType(tbox);

            } else {
                System.err.println("invalid tbox " + tbox.getTransactionJson());
                Log.log(Level.WARNING, "invalid tbox " + tbox.getTransactionJson());
            }
        } else {
            System.err.println("null tbox ");
            Log.log(Level.WARNING, "null tbox");

        }
    }

    /**
     * Inserts each element through the singleton; a failure is logged and the loop moves on, so
     * one bad transaction does not stop the rest of the array.
     */
    public void insert(TransactionBox[] tboxArray) {
        for (int i = 0; i < tboxArray.length; i++) {
            TransactionBox transactionBox = tboxArray[i];
            try {
                i().insert(transactionBox);
            } catch (TransactionOutOfContextException ex) {
                Logger.getLogger(TkmInterferenceGraph.class.getName()).log(Level.SEVERE, null, ex);
                Log.log(Level.WARNING, "transaction out of context");
            } catch (TransactionNotYetImplementedException ex) {
                Logger.getLogger(TkmInterferenceGraph.class.getName()).log(Level.SEVERE, null, ex);
                Log.log(Level.WARNING, "transaction not yet implemented");
            }
        }
    }
    private static final Object INSERT_LOCK = new Object();

    /**
     * Numbers the components: each address not yet in intList starts a new walk with the next
     * index, and everything reached from it goes into one insertion-ordered set appended to
     * intLTB. For example, edge X-Y plus a lone Z gives two walks, but which gets index 0 follows
     * HashMap iteration order. A transaction held by both endpoint nodes is kept once, because the
     * set drops the repeat.
     */
    public void updateIntList() {
        // This must run first: with the old intList still filled, every address would count as
        // visited and no component would be produced.
        clearCurrentListStatus();
        synchronized (INSERT_LOCK) {
            int i = 0;
            boolean updateList = false;
            for (String keyAddr : gHashMap.keySet()) {
                if (!intList.containsKey(keyAddr)) {
                    LinkedHashSet<TransactionBox> ltb = new LinkedHashSet<>();
                    explore(keyAddr, i, ltb);
                    intLTB.add(ltb);
                    i++;
                }
            }

        }
    }

    public Map<String, Integer> getIntList() {
        return intList;
    }

    public List<Set<TransactionBox>> getIntListGr() {
        return intLTB;
    }

    /**
     * Orders one component's transactions by the sorting string of their inclusion hash; two boxes
     * with the same sorting string leave only the one put last.
     */
    private Map<String, TransactionBox> getSortedBucket(Set<TransactionBox> tboxSet) {
        Map<String, TransactionBox> sortedBucket = new TreeMap<>();
        for (TransactionBox transactionBox : tboxSet) {
            sortedBucket.put(TkmTextUtils.getSortingString(transactionBox.getSingleInclusionTransactionHash()), transactionBox);
        }
        return sortedBucket;
    }

    private Queue<TransactionBox> bucketToQueue(Map<String, TransactionBox> tboxSet) {
        Queue<TransactionBox> qtb = new LinkedList<>();
        for (Map.Entry<String, TransactionBox> entry : tboxSet.entrySet()) {
            TransactionBox val = entry.getValue();
            qtb.add(val);
        }
        return qtb;
    }

    /**
     * Deals transactions round-robin. Each component becomes a hash-ordered queue, and each pass
     * puts the head of every non-empty queue into one bucket, so a bucket never holds two
     * transactions from the same component. Example: queues [a1,a2,a3] and [b1] give bucket 0
     * {a1,b1}, bucket 1 {a2} and bucket 2 {a3}. The bucket count equals the longest queue's
     * length.
     */
    private Map<Integer, ConcurrentSkipListSet<TransactionBox>> getSortedNonInterferenceInProperOrder(List<Set<TransactionBox>> intListGr) {

        Map<Integer, ConcurrentSkipListSet<TransactionBox>> orderedNonInterferingTransactions
                = new TreeMap<>();
        int bucket = 0;

        // Keyed by component index; the concurrent skip-list map allows removing exhausted queues
        // while its entries are being iterated.
        ConcurrentSkipListMap<Integer, Queue<TransactionBox>> queues = new ConcurrentSkipListMap<>();
        int qb = 0;
        for (Set<TransactionBox> setOfInterferingUnorderedTransaction : intListGr) {

            Queue<TransactionBox> values = this.bucketToQueue(this.getSortedBucket(setOfInterferingUnorderedTransaction));
            queues.put(qb, values);
            qb++;
        }

        while (!queues.isEmpty()) {
        // The set has no comparator, so order inside a bucket follows TransactionBox's natural
        // ordering.
        ConcurrentSkipListSet<TransactionBox> arlTbox = new ConcurrentSkipListSet<>();
            for (Map.Entry<Integer, Queue<TransactionBox>> entry : queues.entrySet()) {
                Integer key = entry.getKey();
                Queue<TransactionBox> val = entry.getValue();
                TransactionBox tbox = val.poll();
                arlTbox.add(tbox);
                // Dropping each emptied queue here is what lets the outer loop end once every
                // component is used up.
                if (val.isEmpty()) {
                    queues.remove(key);
                }
            }
            orderedNonInterferingTransactions.put(bucket, arlTbox);
            bucket++;
        }

        return orderedNonInterferingTransactions;
    }

    public Map<Integer, ConcurrentSkipListSet<TransactionBox>> convertToNonInterfernceList(List<Set<TransactionBox>> intListGr) {
        return getSortedNonInterferenceInProperOrder(intListGr);
    }

    /**
     * Recomputes the components from the current graph before converting, so transactions inserted
     * since the last call are included.
     */
    public Map<Integer, ConcurrentSkipListSet<TransactionBox>> getSortedNonInterferenceList() {
        i().updateIntList();

        List<Set<TransactionBox>> intListGr = i().getIntListGr();
        return convertToNonInterfernceList(intListGr);
    }

    /**
     * Depth-first walk: it marks the address with index li, adds its node's transactions to ltb,
     * stores li as the node's color, then recurses into every neighbour. Already-marked addresses
     * return at once, which ends cycles and self-loops. Insertion creates a node for both
     * endpoints, so each neighbour key has a node to look up.
     */
    private void explore(String keyAddr, int li, Set<TransactionBox> ltb) {

        if (!intList.containsKey(keyAddr)) {

            intList.put(keyAddr, li);

            GraphBean gb = gHashMap.get(keyAddr);
            ltb.addAll(gb.transactions);
            gb.color = li;

            for (String kAddr : gb.nodeReferral.keySet()) {
                explore(kAddr, li, ltb);
            }

        }
    }

    /**
     * Handles the first node the same way as explore; its neighbours are walked by explore itself.
     */
    private void exploreI(String keyAddr, int li, Set<TransactionBox> ltb) {

        if (!intList.containsKey(keyAddr)) {

            intList.put(keyAddr, li);

            GraphBean gb = gHashMap.get(keyAddr);

            ltb.addAll(gb.transactions);
            gb.color = li;

            for (String kAddr : gb.nodeReferral.keySet()) {
                explore(kAddr, li, ltb);
            }
        }
    }

    /**
     * Chooses the edge shape by type. PAY, STAKE, ASSIGN_OVERFLOW and UNASSIGN_OVERFLOW name two
     * addresses; declaration, stake undo, blob and register or deregister attach to one. Each edit
     * holds INSERT_LOCK, and any other type throws without touching the graph.
     */
    private void insertByType(TransactionBox tbox) throws TransactionOutOfContextException, TransactionNotYetImplementedException {
        switch (tbox.getItb().getTransactionType()) {
            case PAY:
                synchronized (INSERT_LOCK) {
                    insertDoubleAddressesTransaction(tbox);
                }
                break;
            case STAKE:
                synchronized (INSERT_LOCK) {
                    insertDoubleAddressesTransaction(tbox);
                }
                break;
            case DECLARATION:
                synchronized (INSERT_LOCK) {
                    insertLoopEdge(tbox);
                }
                break;
            case STAKE_UNDO:
                synchronized (INSERT_LOCK) {
                    insertLoopEdge(tbox);
                }
                break;
            case BLOB:
                synchronized (INSERT_LOCK) {
                    insertLoopEdge(tbox);
                }
                break;
            case REGISTER_MAIN:
            case REGISTER_OVERFLOW:
                synchronized (INSERT_LOCK) {
                    insertLoopEdge(tbox);
                }
                break;
            case DEREGISTER_OVERFLOW:
            case DEREGISTER_MAIN:
                synchronized (INSERT_LOCK) {
                    insertLoopEdge(tbox);
                }
                break;
            case ASSIGN_OVERFLOW:
            case UNASSIGN_OVERFLOW:
                synchronized (INSERT_LOCK) {
                    insertDoubleAddressesTransaction(tbox);
                }
                break;
            default:
                throw new TransactionOutOfContextException("current transaction is not accepted in context or not yet implemented " + tbox.getTransactionJson());
        }
    }

    /**
     * Attaches the transaction to one node as a reference to itself: DECLARATION uses the to
     * address, every other listed type the from address. The first transaction for an address
     * creates the node; later ones raise its self-reference count.
     */
    private void insertLoopEdge(TransactionBox tbox) throws TransactionNotYetImplementedException {
        String addr = null;
        switch (tbox.getItb().getTransactionType()) {
            case PAY:
                addr = tbox.getItb().getFrom();
                break;
            case STAKE:
                addr = tbox.getItb().getFrom();
                break;
            case DECLARATION:
                addr = tbox.getItb().getTo();
                break;
            case STAKE_UNDO:
            case BLOB:
                addr = tbox.getItb().getFrom();
                break;
            case REGISTER_MAIN:
            case REGISTER_OVERFLOW:
                addr = tbox.getItb().getFrom();
                break;
            case DEREGISTER_OVERFLOW:
            case DEREGISTER_MAIN:
                addr = tbox.getItb().getFrom();
                break;
            case ASSIGN_OVERFLOW:
            case UNASSIGN_OVERFLOW:
                addr = tbox.getItb().getFrom();
                break;
            default:
                throw new TransactionNotYetImplementedException("current transaction is not yet implemented " + tbox.getTransactionJson());
        }
        if (gHashMap.containsKey(addr)) {
            GraphBean gb = gHashMap.get(addr);
            gb.addReference(addr, tbox);
        } else {

            gHashMap.put(addr, new GraphBean(addr, tbox));
        }
    }

    /**
     * Links from and to both ways: each side counts the other as a neighbour and keeps its own
     * entry for the transaction. Example: two payments from X to Y leave X with Y counted 2 and Y
     * with X counted 2, and each holds both transactions.
     */
    private void insert2WayEdgeTransaction(TransactionBox tbox) {
        if (gHashMap.containsKey(tbox.getItb().getFrom())) {
            GraphBean gbFrom = gHashMap.get(tbox.getItb().getFrom());
            gbFrom.addReference(tbox.getItb().getTo(), tbox);
        } else {
            gHashMap.put(tbox.getItb().getFrom(), new GraphBean(tbox.getItb().getTo(), tbox));
        }
        if (gHashMap.containsKey(tbox.getItb().getTo())) {
            GraphBean gbFrom = gHashMap.get(tbox.getItb().getTo());
            gbFrom.addReference(tbox.getItb().getFrom(), tbox);
        } else {
            gHashMap.put(tbox.getItb().getTo(), new GraphBean(tbox.getItb().getFrom(), tbox));
        }
    }

    private void insertDoubleAddressesTransaction(TransactionBox tbox) throws TransactionNotYetImplementedException {
        // Equal from and to name a single node, so the transaction is stored once as a self-loop.
        if (tbox.getItb().getFrom().equals(tbox.getItb().getTo())) {
            insertLoopEdge(tbox);
        } else {
            insert2WayEdgeTransaction(tbox);
        }
    }

    public Map<String, GraphBean> getGHM() {
        return gHashMap;
    }

    /**
     * One address in the graph. nodeReferral counts, per neighbouring address, the stored
     * transactions linking to it; color holds the component index from the last walk, or -1 after
     * clearCurrentListStatus.
     */
    public class GraphBean {

        private Map<String, Integer> nodeReferral;
        private List<TransactionBox> transactions;
        private int color;

        public GraphBean(String referral, TransactionBox transactionBox) {
            initEmpty();

            nodeReferral.put(referral, 1);
            transactions.add(transactionBox);
        }

        public GraphBean() {
            initEmpty();
        }

        private void initEmpty() {
            this.nodeReferral = new HashMap<>();
            this.transactions = new ArrayList<>();
        }

        /**
         * Raises the count for addr by one, starting at 1 for a new neighbour. It always appends
         * the transaction, so a box added twice appears twice.
         */
        public void addReference(String addr, TransactionBox tbox) {
            if (nodeReferral.containsKey(addr)) {
                Integer numberOfReferences = nodeReferral.get(addr);
                numberOfReferences++;
                nodeReferral.put(addr, numberOfReferences);
            } else {
                nodeReferral.put(addr, 1);
            }
            transactions.add(tbox);
        }

        /**
         * Reverses addReference: the count drops by one, and the neighbour is removed instead of
         * reaching zero. One copy of the transaction is removed if present. When addr is not a
         * neighbour, nothing changes, not even the transaction list.
         */
        public void removeReference(String addr, TransactionBox tbox) {
            if (nodeReferral.containsKey(addr)) {
                Integer numberOfRefences = nodeReferral.get(addr);
                if (numberOfRefences > 1) {
                    numberOfRefences--;
                    nodeReferral.put(addr, numberOfRefences);

                } else {
                    nodeReferral.remove(addr);
                }
                if (transactions.contains(tbox)) {
                    transactions.remove(tbox);
                } else {
                    Log.log(Level.WARNING, "remove without insert " + tbox.getTransactionJson());
                }
            }
        }

    }
}
