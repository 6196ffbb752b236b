/*
 * Builds stake views for the point in time held in the one-third record under the current epoch of
 * TkmCSBS. Each public method except getMainKeyUrl64FromOverflow reads that record's epoch, slot
 * and uid, loads the node key-writer status and the accepted bets by holder for it, and hands both
 * to StakeManagement for consolidation. applyStakeDistribution goes further: it feeds the
 * resulting stakes into the shared VRFRigged instance, seeded for that epoch, and writes a JSON
 * stake list to stakeDistribution.LSD. getMainKeyUrl64FromOverflow resolves an overflow node key
 * to its main key through hash-linked nodes. The class holds no fields; all shared state lives in
 * TkmCSBS and VRFRigged.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.db.embedded.node.StakeManagement;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.state.OneThirdRecord;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByTargetBean;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.utils.vrf.NodeStakeBean;
import com.prinovan.takamakachain.utils.vrf.tree.VRFRigged;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

/**
 * support only from main key, using accepted bet by holder
 * 
 */
public class NodeManagerUtils {

    /**
     * Returns the VRF map from key to its set of slot indexes. It returns null when one of the
     * four hash exceptions is caught. IOException is declared rather than caught, so it reaches
     * the caller.
     */
    public static ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> applyStakeDistribution() throws IOException {
        try {
            System.out.println("======== Stake Distribution =========");
            ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> result = new ConcurrentSkipListMap<>();
            ConcurrentSkipListMap<Integer, OneThirdRecord> oneThirdRecord = TkmCSBS.i().getOneThirdRecord();
            // tEpoch is the epoch stored in the record, which can differ from the current epoch
            // used as the lookup key. If the map has no entry for the current epoch, get returns
            // null and this line throws NullPointerException.
            int tEpoch = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getEpoch();
            int tSlot = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getSlot();
            String tUid = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getUid();
            // The key-writer status is read for the same epoch, slot and uid as the bets, so the
            // node keys and the stakes describe one point in time.
            KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(tEpoch, tSlot, tUid, FixedParameters.HexKeyWriter.NODE);

            ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(tEpoch, tSlot, tUid);
            ConcurrentSkipListMap<String, BigInteger> mainStakes = new ConcurrentSkipListMap<>();
            ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks = new ConcurrentSkipListMap<>();
            BigInteger minStake = BigInteger.ZERO;
            BigInteger totalAtStake = BigInteger.ZERO;
            // These steps must run in this order. The total is summed from mainStakes, minStake is
            // derived from the total, and getStakeDistribution needs mainStakes, nodeLinks and
            // minStake together. The zero initial values above are always overwritten.
            mainStakes = StakeManagement.consolidateStakesOnMain(acceptedBets, kwNMSB);
            totalAtStake = StakeManagement.getTotalAtStake(mainStakes);
            minStake = StakeManagement.minimunStakeAllowed(totalAtStake);
            nodeLinks = StakeManagement.getNodeLinks(acceptedBets, kwNMSB);
            ConcurrentSkipListMap<String, BigInteger> stakeDistribution = StakeManagement.getStakeDistribution(acceptedBets, kwNMSB, mainStakes, nodeLinks, minStake);
            // ConcurrentSkipListMap iterates in ascending key order, so the beans, and therefore
            // the VRF input, follow sorted public-key order.
            ArrayList<NodeStakeBean> nodeStakes = mapMainStakesToBean(stakeDistribution);

            System.out.println("totalAtStake: " + totalAtStake.toString());
            System.out.println("minStake: " + minStake.toString());
            for (NodeStakeBean item : nodeStakes) {
                System.out.println("stake distribution");
                System.out.println("address: " + item.getPublicKey());
                System.out.println("address: " + item.getStake().toString());
            }

            // The seed is fetched for tEpoch and set on the singleton before any stake is added.
            // createDistribution is then called with the same epoch.
            VRFRigged vrf = VRFRigged.getInstance();
            String vrfSeed = vrf.getSeed(tEpoch);
            vrf.setSeed(vrfSeed);

            for (NodeStakeBean stakeBean : nodeStakes) {
                vrf.add(stakeBean);
            }
            result = vrf.createDistribution(tEpoch);
            // <hash160 hex key, nodestakebean>
            ConcurrentSkipListMap<String, NodeStakeBean> stakeDist = getNodeStakeDistribution(nodeStakes);
            // The JSON is keyed by the hash160 hex of each public key, not by the public key
            // itself.
            String jsonNodeStakeList = TkmTextUtils.toJsonNodeStakeBeanList(stakeDist);

            /**
             * write a leader slot file using format,
             * stakeDistribution.LSD (Leader Slot Distribution)
             */
            Path path = FileHelper.getDefaultApplicationDirectoryPath();
            // The file goes to the default application directory, not to a slot directory, so each
            // call targets the same stakeDistribution.LSD.
            FileHelper.writeStringToFile(path, "stakeDistribution.LSD", jsonNodeStakeList, true);
            return result;
        } catch (NoSuchAlgorithmException | HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            // After logging, control falls through to the final return null.
            Log.logStacktrace(Level.SEVERE, ex);
        }

        return null;
    }

    /**
     * Builds one bean per map entry, in the map's ascending key order; an empty map yields an
     * empty list. Example: {"A"=10, "B"=5} becomes [A/10, B/5]. It is protected so that
     * TkmBackgroundRunnerRewardDistribution, in the same package, can reuse it.
     */
    protected static ArrayList<NodeStakeBean> mapMainStakesToBean(ConcurrentSkipListMap<String, BigInteger> mainStakes) {
        ArrayList<NodeStakeBean> result = new ArrayList<>();

        for (Map.Entry<String, BigInteger> entry : mainStakes.entrySet()) {
            NodeStakeBean item = new NodeStakeBean();
            item.setPublicKey(entry.getKey());
            item.setStake(entry.getValue());
            result.add(item);
        }
        return result;
    }

    /**
     * Reward addresses computed from the main stakes by holder at the current
     * one third record, using the epoch seed.
     *
     * @return
     */
    public static ConcurrentSkipListMap<String, String> getRewardAddresses() {
        // The empty initial map is replaced by StakeManagement's result. The input is consolidated
        // by holder, and the seed is the epoch seed of the record's epoch, not the current one.
        ConcurrentSkipListMap<String, String> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<Integer, OneThirdRecord> oneThirdRecord = TkmCSBS.i().getOneThirdRecord();
        int tEpoch = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getEpoch();
        int tSlot = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getSlot();
        String tUid = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getUid();
        KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(tEpoch, tSlot, tUid, FixedParameters.HexKeyWriter.NODE);
        ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(tEpoch, tSlot, tUid);
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> input = StakeManagement.consolidateMainStakesByHolder(acceptedBets, kwNMSB);
        result = StakeManagement.getRewardAddresses(input, TkmCSBS.i().getEpochSeed(tEpoch));
        return result;
    }

    /**
     * Returns exactly what consolidateMainStakesByHolder gives for the current record, the same
     * map that getRewardAddresses and getHolderStakesByTarget build internally.
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByTargetBean> getAcceptedBetByTarget() {
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<Integer, OneThirdRecord> oneThirdRecord = TkmCSBS.i().getOneThirdRecord();
        int tEpoch = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getEpoch();
        int tSlot = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getSlot();
        String tUid = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getUid();
        KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(tEpoch, tSlot, tUid, FixedParameters.HexKeyWriter.NODE);

        ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(tEpoch, tSlot, tUid);

        result = StakeManagement.consolidateMainStakesByHolder(acceptedBets, kwNMSB);
        return result;
    }

    /**
     * getHolderStakesByTarget needs the by-holder consolidation of the same bets and status, so
     * that map is built first and passed in alongside them.
     */
    public static ConcurrentSkipListMap<String, HolderStakesByTargetBean> getHolderStakesByTarget() {
        ConcurrentSkipListMap<String, HolderStakesByTargetBean> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<Integer, OneThirdRecord> oneThirdRecord = TkmCSBS.i().getOneThirdRecord();
        int tEpoch = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getEpoch();
        int tSlot = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getSlot();
        String tUid = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getUid();
        KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(tEpoch, tSlot, tUid, FixedParameters.HexKeyWriter.NODE);

        ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(tEpoch, tSlot, tUid);
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> mainStakesByHolder = StakeManagement.consolidateMainStakesByHolder(acceptedBets, kwNMSB);

        result = StakeManagement.getHolderStakesByTarget(acceptedBets, kwNMSB, mainStakesByHolder);
        return result;
    }

    /**
     * return main key from overflow key, using the first hash linked node found
     *
     * @param overflowNodeKeyUrl64
     * @param kwNMSB
     * @return
     */
    public static String getMainKeyUrl64FromOverflow(String overflowNodeKeyUrl64, KeyWriterStatusBean kwNMSB) {
        // Returns "" when no node in the bucket has a hash-linked node. It returns null when the
        // linked main key cannot be fetched or when any exception occurs. Otherwise it returns the
        // main node's public key.
        String mainKeyUrl64 = "";
        String overflowHexKey = "";
        String mainHexKey = "";
        ConcurrentSkipListSet<String> hexKeys = new ConcurrentSkipListSet<>();

        try {
            // The lookup set starts with only the overflow key, converted to hex. A malformed
            // input throws here and ends in the catch below.
            overflowHexKey = TkmSignUtils.fromB64UrlToHEX(overflowNodeKeyUrl64);
            hexKeys.add(overflowHexKey);

            // Unlike the other methods, this uses the current epoch, slot and database uid, and
            // only when the caller passes no status bean.
            int epoch = TkmCSBS.i().getEpoch();
            int slot = TkmCSBS.i().getSlot();
            String uid = TkmCSBS.i().getDatabaseUIDD();
            if (kwNMSB == null) {
                kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(epoch, slot, uid, FixedParameters.HexKeyWriter.NODE);
            }

            ConcurrentSkipListMap<String, NodeManagerBean> nodeList = StakeManagement.getKeyListBucket(hexKeys, kwNMSB);

            if (nodeList != null) {
                for (Map.Entry<String, NodeManagerBean> node : nodeList.entrySet()) {
                    if (node.getValue().getHashLinkedNode() != null && !node.getValue().getHashLinkedNode().isEmpty()) {
                        // Only the first hash-linked entry is considered as the main key.
                        mainHexKey = node.getValue().getHashLinkedNode().get(0);

                        /**
                         * check the node list, if it contains the main key, then we can return it
                         * here
                         */
                        if (nodeList.keySet().contains(mainHexKey)) {
                            mainKeyUrl64 = nodeList.get(mainHexKey).getPublicKey();
                            break;
                        } else {
                            // Example: bucket {X: links [M]} does not contain M, so the set
                            // becomes {X, M} and is queried again. If M comes back, its public key
                            // is returned.
                            hexKeys.add(mainHexKey);

                            /**
                             * lacking of the main key found, add it to the list and fetch back again from this
                             * set
                             */
                            ConcurrentSkipListMap<String, NodeManagerBean> keyListBucket = StakeManagement.getKeyListBucket(hexKeys, kwNMSB);

                            if (keyListBucket != null && keyListBucket.containsKey(mainHexKey)) {
                                mainKeyUrl64 = keyListBucket.get(mainHexKey).getPublicKey();
                                break;
                            } else {
                                // A failed second lookup ends the whole method with null;
                                // remaining bucket entries are not tried.
                                return null;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including a failed decode or lookup, is logged and turned into null.
            Log.logStacktrace(Level.SEVERE, ex);
            return null;
        }

        return mainKeyUrl64;
    }

    /**
     * Keys by the hash160 hex of each public key. If two beans hash to the same key, the later put
     * replaces the earlier one.
     */
    private static ConcurrentSkipListMap<String, NodeStakeBean> getNodeStakeDistribution(ArrayList<NodeStakeBean> nodeStakes) {
        ConcurrentSkipListMap<String, NodeStakeBean> result = new ConcurrentSkipListMap<>();
        for (NodeStakeBean ns : nodeStakes) {
            String ripKey = TkmSignUtils.Hash160ToHex(ns.getPublicKey());
            result.put(ripKey, ns);
        }
        return result;
    }
}
