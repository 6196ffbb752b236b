package com.prinovan.takamakachain.db.embedded.node;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByTargetBean;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmNodeManager;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Stake bookkeeping for one key writer. Node links are keyed by hex address, while stakes and
 * covered bets are keyed by the base64 URL public key. Every method converts between the two with
 * TkmSignUtils before matching them.
 */
public class StakeManagement {

    /**
     * Method to obtain the bets on main, consolidated from all holders.
     *
     * @param acceptedBets
     * @param kwSB
     * @return
     */
    public static ConcurrentSkipListMap<String, BigInteger> consolidateStakesOnMain(
            ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets, KeyWriterStatusBean kwSB) {
        // consolidate the bets on main, relative to the bets covered from Overflow
        ConcurrentSkipListMap<String, BigInteger> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, BigInteger> nodeStakes = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks = new ConcurrentSkipListMap<>();
        // The links returned here are hex keyed and include linked nodes that hold no stake, so
        // overflows can be resolved back to their main.
        nodeLinks = getNodeLinks(acceptedBets, kwSB);

        nodeStakes = getNodeStakes(acceptedBets);

        // This loop and the next one only trace values to stdout and F.gbg; they do not change the
        // result.
        for (String pk : nodeStakes.keySet()) {
            System.out.println("All Stakes");
            System.out.println("public key: " + pk + "\t stake: " + nodeStakes.get(pk));
            F.gbg("public key: " + pk + "\t stake: " + nodeStakes.get(pk));
        }

        result = consolidateBetsOnMain(nodeLinks, nodeStakes);

        for (String pk : result.keySet()) {
            System.out.println("Stakes on main");
            System.out.println("public key: " + pk + "\t stake: " + result.get(pk));
            F.gbg("public key: " + pk + "\t stake: " + result.get(pk));
            try {
                // The loop pauses two seconds per main entry, so ten mains delay the return by
                // twenty seconds. An interruption is logged and the loop goes on to the next
                // entry.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.getLogger(StakeManagement.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return result;
    }

    /**
     * Method to obtain the accepted bets on each main, consolidated from all
     * holders.
     *
     * @param acceptedBets
     * @param kwSB
     * @return
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByTargetBean> consolidateMainStakesByHolder(
            ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets, KeyWriterStatusBean kwSB) {
        // consolidate the bets on main, relative to the bets covered from Overflow
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, BigInteger> nodeStakes = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks = new ConcurrentSkipListMap<>();
        nodeLinks = StakeManagement.getNodeLinks(acceptedBets, kwSB);

        nodeStakes = StakeManagement.getNodeStakes(acceptedBets);

        // The result has one entry per MAIN node found in the links, keyed by its hex address.
        result = StakeManagement.getConsolidatedAcceptedBetsByMain(nodeLinks, nodeStakes, acceptedBets);

        return result;
    }

    /**
     *
     * Map<key = reward sorting hash of the address, value = b64Url address>
     *
     * @param input
     * @param seed
     * @return
     */
    public static ConcurrentSkipListMap<String, String> getRewardAddresses(ConcurrentSkipListMap<String, AcceptedBetByTargetBean> input, String seed) {
        // Mains and the holders betting on them share one map keyed by the seeded reward sorting
        // hash. An address that is both a main and a holder therefore appears once, and the
        // iteration order changes with the seed.
        ConcurrentSkipListMap<String, String> result = new ConcurrentSkipListMap<>();

        // fill result with b64Url Address
        input.values().stream().forEach((item)
                -> {
            // cycle all main
            // put sorting hash of main with b64Address of main
            result.put(TkmTextUtils.rewardSortingStringHash(seed, item.getTargetUrl64Addr()), item.getTargetUrl64Addr());
            // skip targets without accepted bets
            if (item.getAcceptedBet() != null) {
                // cycle all holders betting on this target
                item.getAcceptedBet().keySet().stream().forEach((address)
                        -> {
                    // put sorting hash of holder with b64Address of holder
                    result.put(TkmTextUtils.rewardSortingStringHash(seed, address), address);
                });
            }

        });

        return result;
    }

    /**
     * Get the total stake of the selected Key writer
     *
     * @param acceptedBets
     * @param kwSB
     * @return
     */
    public static BigInteger getTotalAtStake(ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets, KeyWriterStatusBean kwSB) {
        BigInteger totalAtStake = BigInteger.ZERO;
        ConcurrentSkipListMap<String, BigInteger> mainStakes = consolidateStakesOnMain(acceptedBets, kwSB);
        // An empty set of mains sums to zero.
        totalAtStake = mainStakes.values().stream().reduce(BigInteger.ZERO, BigInteger::add);
        return totalAtStake;
    }

    /**
     * Get the total stake of the selected Key writer
     *
     * @param mainStakes
     * @return
     */
    public static BigInteger getTotalAtStake(ConcurrentSkipListMap<String, BigInteger> mainStakes) {
        BigInteger totalAtStake = BigInteger.ZERO;
        totalAtStake = mainStakes.values().stream().reduce(BigInteger.ZERO, BigInteger::add);
        return totalAtStake;
    }

    /**
     * Calculate the minimum stake required to have approx. 400 main addresses
     *
     * @param acceptedBets
     * @param kwSB
     * @return
     */
    public static BigInteger minimunStakeAllowed(ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets,
            KeyWriterStatusBean kwSB) {
        BigInteger minStake = BigInteger.ZERO;
        // The divisor is fixed at 400. Example: a total of 1,000,000 gives a minimum of 2,500.
        BigInteger targetClientNumber = new BigInteger("400");

        BigInteger totalAtStake = getTotalAtStake(acceptedBets, kwSB);

        // Integer division truncates, so any total below 400 yields a minimum of zero.
        minStake = totalAtStake.divide(targetClientNumber);
        return minStake;
    }

    /**
     * Calculate the minimum stake required to have approx. 400 main addresses
     *
     * @param totalAtStake
     * @return
     */
    public static BigInteger minimunStakeAllowed(BigInteger totalAtStake) {
        BigInteger minStake = BigInteger.ZERO;
        BigInteger targetClientNumber = new BigInteger("400");

        minStake = totalAtStake.divide(targetClientNumber);
        return minStake;
    }

    /**
     * Distribute the stake of each main among its overflow nodes, in steps of
     * the minimum stake.
     *
     * @param acceptedBets
     * @param kwSB
     * @param mainStakes
     * @param nodeLinks
     * @param minStake
     * @return
     */
    public static ConcurrentSkipListMap<String, BigInteger> getStakeDistribution(ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets, KeyWriterStatusBean kwSB,
            ConcurrentSkipListMap<String, BigInteger> mainStakes, ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks, BigInteger minStake) {
        ConcurrentSkipListMap<String, BigInteger> stakeDistribution = new ConcurrentSkipListMap<>();
        // Each null argument is derived from the accepted bets. Passing precomputed values avoids
        // reading the bucket files again.
        if (minStake == null) {
            minStake = StakeManagement.minimunStakeAllowed(acceptedBets, kwSB);
        }
        if (mainStakes == null) {
            mainStakes = StakeManagement.consolidateStakesOnMain(acceptedBets, kwSB);
        }
        if (nodeLinks == null) {
            nodeLinks = StakeManagement.getNodeLinks(acceptedBets, kwSB);
        }

        // for each main stake
        for (Map.Entry<String, BigInteger> entry : mainStakes.entrySet()) {

            // get list of assigned overflows for this main node
            ArrayList<NodeManagerBean> overflowLinks = new ArrayList<>();

            // An overflow belongs to this main only when the first element of its hashLinkedNode
            // list equals the main's hex address. Later elements are not considered.
            for (Map.Entry<String, NodeManagerBean> node : nodeLinks.entrySet()) {
                // if hashLinkedNode has main as assigned
                if (node.getValue().getHashLinkedNode() != null
                        && !node.getValue().getHashLinkedNode().isEmpty()
                        && node.getValue().getHashLinkedNode().get(0).equals(TkmSignUtils.fromB64UrlToHEX(entry.getKey()))) {

                    // add node to overflowLinks list
                    overflowLinks.add(node.getValue());
                }
            }

            // sort overflows by main
            // Map<sortedHexAddr,Pubkey>
            ConcurrentSkipListMap<String, String> sortedOverflows = new ConcurrentSkipListMap<>();
            // The sorting string fixes the order in which overflows receive stake.
            overflowLinks.stream().forEach((node) -> {
                sortedOverflows.put(TkmTextUtils.getSortingString(node.getPublicKey()), node.getPublicKey());
            });

            int iteration = 0;
            ConcurrentSkipListMap<String, BigInteger> assignedNodes = new ConcurrentSkipListMap<>();

            BigInteger remainingStake = entry.getValue();
            // A main whose stake is below minStake gets no overflow assignment and contributes
            // nothing to the distribution.
            if (remainingStake.compareTo(minStake) >= 0) {
                // for each overflow, assign minStake or remaining stake
                // first cycle assign minStake to each overflow until End list (don't assign MainStake now)
                for (Map.Entry<String, String> nodeKey : sortedOverflows.entrySet()) {
                    // Each overflow receives at most two minStake steps. Example: a main stake of
                    // 1,000, a minStake of 300 and two overflows A and B. The first pass gives 300
                    // each, leaving 400. The second pass gives A another 300, leaving 100, which
                    // is added to the first key.
                    if (remainingStake.compareTo(minStake) >= 0) {
                        assignedNodes.put(nodeKey.getValue(), minStake);
                        remainingStake = remainingStake.subtract(minStake);
                    }
                }
                // second cycle assign minStake again to each overflow until End list (don't assign MainStake now)
                for (Map.Entry<String, String> nodeKey : sortedOverflows.entrySet()) {
                    if (remainingStake.compareTo(minStake) >= 0) {
                        // The get cannot return null here. Remaining stake only decreases, so if
                        // the second pass still has at least minStake left, the first pass had
                        // enough for every overflow.
                        BigInteger newValue = assignedNodes.get(nodeKey.getValue()).add(minStake);
                        assignedNodes.put(nodeKey.getValue(), newValue);
                        remainingStake = remainingStake.subtract(minStake);
                    }
                }

                // assign remaining stake to first key of list
                if (remainingStake.compareTo(BigInteger.ZERO) > 0 && !assignedNodes.isEmpty()) {
                    // The remainder goes to the smallest public key in the map's natural order,
                    // which need not be the first overflow in sorting-string order. A main with
                    // no overflow has no key to take it.
                    String key = assignedNodes.firstEntry().getKey();
                    BigInteger newValue = assignedNodes.firstEntry().getValue().add(remainingStake);
                    assignedNodes.put(key, newValue);
                    remainingStake = BigInteger.ZERO;
                }

            }
            // If a public key was also assigned under an earlier main, this later assignment
            // replaces it.
            stakeDistribution.putAll(assignedNodes);
        }
        return stakeDistribution;
    }

    /**
     *
     * Method to obtain accepted bet on main from all holders, starting from a
     * list of Main keys which have overflow connected
     *
     * @param nodeLinks
     * @param nodeStakes
     * @param acceptedBets
     * @return
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByTargetBean> getConsolidatedAcceptedBetsByMain(ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks,
            ConcurrentSkipListMap<String, BigInteger> nodeStakes, ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets) {
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> result = new ConcurrentSkipListMap<>();
        // Only MAIN entries produce results. Overflow entries are reached through the main's
        // hashLinkedNode list.
        for (Map.Entry<String, NodeManagerBean> entry : nodeLinks.entrySet()) {
            // only get main elements

            if (entry.getValue().getType().equals(KeyContexts.AddressType.MAIN)) {
                AcceptedBetByTargetBean acceptedBetByTarget = new AcceptedBetByTargetBean();
                // set addrUrl64 of main address
                String mainAddressUrl64 = entry.getValue().getPublicKey(); // already in url64

                acceptedBetByTarget.setTargetUrl64Addr(mainAddressUrl64);
                acceptedBetByTarget.setAcceptedBet(new ConcurrentSkipListMap<>());

                for (AcceptedBetByHolderBean holderBet : acceptedBets) {
                    String holderKey = holderBet.getHolderAddressURL64();

                    // a holder's bets on the main and on its overflows all count
                    if (holderBet.getCoveredBets().keySet().contains(mainAddressUrl64)) { // if main
                        // case mainBet
                        for (Map.Entry<String, BigInteger> mainBet : holderBet.getCoveredBets().entrySet()) {
                            // Several covered entries from one holder are summed under the
                            // holder's key.
                            if (mainBet.getKey().equals(mainAddressUrl64)) {
                                BigInteger mainValue = mainBet.getValue();
                                if (acceptedBetByTarget.getAcceptedBet().get(holderKey) == null) {
                                    acceptedBetByTarget.getAcceptedBet().put(holderKey, mainValue);
                                } else {
                                    BigInteger newValue = acceptedBetByTarget.getAcceptedBet().get(holderKey).add(mainValue);
                                    acceptedBetByTarget.getAcceptedBet().put(holderKey, newValue);
                                }
                            }
                        }
                    }
                    // case overflowBet
                    for (String hexAddr : entry.getValue().getHashLinkedNode()) { // for each linked node to main
                        // check if the node stake exists
                        if (nodeLinks.get(hexAddr) != null && nodeStakes.containsKey(nodeLinks.get(hexAddr).getPublicKey())) {
                            String overflowKey = nodeLinks.get(hexAddr).getPublicKey(); // it's already in url 64
                            if (holderBet.getCoveredBets().keySet().contains(overflowKey)) {
                                // sum all bets to overflow address

                                for (Map.Entry<String, BigInteger> overflowBet : holderBet.getCoveredBets().entrySet()) {
                                    if (overflowBet.getKey().equals(overflowKey)) {
                                        BigInteger mainValue = overflowBet.getValue();
                                        if (acceptedBetByTarget.getAcceptedBet().get(holderKey) == null) {
                                            acceptedBetByTarget.getAcceptedBet().put(holderKey, mainValue);
                                        } else {
                                            BigInteger newValue = acceptedBetByTarget.getAcceptedBet().get(holderKey).add(mainValue);
                                            acceptedBetByTarget.getAcceptedBet().put(holderKey, newValue);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                if (!StringUtils.isBlank(acceptedBetByTarget.getTargetUrl64Addr())) {
                    // The map is keyed by the hex form of the main, which is what
                    // getHolderStakesByTarget later tests holder addresses against.
                    result.put(TkmSignUtils.fromB64UrlToHEX(acceptedBetByTarget.getTargetUrl64Addr()), acceptedBetByTarget);
                }
            }
        }
        return result;
    }

    /**
     * Create the map of all holders bet Hex Address of the holder Map of all
     * target address and corresponding bets
     *
     * @param acceptedBets
     * @param kwSB
     * @param mainStakesByHolder
     * @return
     */
    public static ConcurrentSkipListMap<String, HolderStakesByTargetBean> getHolderStakesByTarget(ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets, KeyWriterStatusBean kwSB,
            ConcurrentSkipListMap<String, AcceptedBetByTargetBean> mainStakesByHolder) {

        ConcurrentSkipListMap<String, HolderStakesByTargetBean> result = new ConcurrentSkipListMap<>();
        // The sorting hash depends on the epoch seed, so the order of the keys differs between
        // epochs.
        String seed = TkmCSBS.i().getEpochSeed(kwSB.getEpoch());

        // get actual Stakes by Main
        if (mainStakesByHolder == null) {
            mainStakesByHolder = consolidateMainStakesByHolder(acceptedBets, kwSB);
        }
        for (Map.Entry<String, AcceptedBetByTargetBean> entry : mainStakesByHolder.entrySet()) {
            HolderStakesByTargetBean mainStakeByTarget = new HolderStakesByTargetBean();
            String mainAddressUrl64 = entry.getValue().getTargetUrl64Addr();
            String mainAddressHex = TkmSignUtils.fromB64UrlToHEX(mainAddressUrl64);
            String mainSortingAddress = TkmTextUtils.rewardSortingStringHash(seed, mainAddressUrl64);

            mainStakeByTarget.setIsMain(true);
            mainStakeByTarget.setHolderAddressHex(mainAddressHex);
            mainStakeByTarget.setHolderAddressUrl64(mainAddressUrl64);
            mainStakeByTarget.setTerminalBetsByTarget(new ConcurrentSkipListMap<>());
            // Every main gets an entry marked as main, even when no holder bet on it, and it
            // starts with an empty terminal-bet map, unless it already has its entry as a holder
            // of an earlier main.
            result.putIfAbsent(mainSortingAddress, mainStakeByTarget);

            // get the holder bets accepted by each main
            for (Map.Entry<String, BigInteger> bet : entry.getValue().getAcceptedBet().entrySet()) {
                HolderStakesByTargetBean holderStakeByTarget = new HolderStakesByTargetBean();

                BigInteger betOnMain = bet.getValue();
                String holderAddressUrl64 = bet.getKey();
                String holderAddressHex = TkmSignUtils.fromB64UrlToHEX(holderAddressUrl64);
                String holderSortingAddress = TkmTextUtils.rewardSortingStringHash(seed, holderAddressUrl64);

                Boolean isMain = false;
                // A holder counts as a main when its hex address is itself a consolidated main.
                if (mainStakesByHolder.keySet().contains(holderAddressHex)) {
                    isMain = true;
                }

                // add same hex addresses to the result, and sum bets

                if (result.containsKey(holderSortingAddress)) {
                    if (result.get(holderSortingAddress).getTerminalBetsByTarget().get(mainAddressUrl64) != null) {
                        BigInteger newValue = result.get(holderSortingAddress).getTerminalBetsByTarget().get(mainAddressUrl64).add(betOnMain);
                        result.get(holderSortingAddress).getTerminalBetsByTarget().put(mainAddressUrl64, newValue);
                    } else {
                        result.get(holderSortingAddress).getTerminalBetsByTarget().put(mainAddressUrl64, betOnMain);
                    }
                } else {
                    holderStakeByTarget.setHolderAddressHex(holderAddressHex);
                    holderStakeByTarget.setHolderAddressUrl64(holderAddressUrl64);
                    holderStakeByTarget.setIsMain(isMain);
                    if (holderStakeByTarget.getTerminalBetsByTarget() == null) {
                        holderStakeByTarget.setTerminalBetsByTarget(new ConcurrentSkipListMap<>());
                    }
                    holderStakeByTarget.getTerminalBetsByTarget().put(mainAddressUrl64, betOnMain);
                    result.put(holderSortingAddress, holderStakeByTarget);
                }
            }
        }
        return result;
    }

    /**
     * Get the map of NodeManagerBean elements, linked to each hex address stored
     * in the bucket files
     *
     * @param hexKeys
     * @param kwSB
     * @return
     */
    public static ConcurrentSkipListMap<String, NodeManagerBean> getKeyListBucket(ConcurrentSkipListSet<String> hexKeys, KeyWriterStatusBean kwSB) {
        ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks = new ConcurrentSkipListMap<>();
        // Keys are grouped by bucket so that each bucket file is read and parsed only once.
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> bucketMap = TkmNodeManager.getBucketMap(hexKeys);

        for (Map.Entry<String, ConcurrentSkipListSet<String>> entry : bucketMap.entrySet()) {
            try {
                String hexBucket = entry.getKey(); // for each hexBuckets
                ConcurrentSkipListSet<String> hexAddrInBucket = entry.getValue(); // all hexAddress in the hexBucket

                // A bucket with no archive path is skipped without logging.
                Path filePath = kwSB.getArchivePathMap().get(hexBucket);
                if (filePath != null) {
                    String bucketNodeJson = FileHelper.readStringFromFile(filePath);
                    ConcurrentSkipListMap<String, NodeManagerBean> listMapNodeManagerBeanFromJson
                            = TkmTextUtils.getListMapNodeManagerBeanFromJson(bucketNodeJson);

                    // reduce stored data: retain only bet hex addresses listed
                    hexAddrInBucket.retainAll(listMapNodeManagerBeanFromJson.keySet());

                    // Only addresses found in the bucket file remain in the set. Those without
                    // linked nodes are also left out, so an unlinked key never appears in the
                    // result.
                    for (String hexAddr : hexAddrInBucket) {
                        // retain only keys with linked nodes
                        if (listMapNodeManagerBeanFromJson.get(hexAddr).getHashLinkedNode() != null
                                && !listMapNodeManagerBeanFromJson.get(hexAddr).getHashLinkedNode().isEmpty()) {
                            nodeLinks.put(hexAddr, listMapNodeManagerBeanFromJson.get(hexAddr));
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is logged and the remaining buckets are still read.
                Log.logStacktrace(Level.SEVERE, ex);
            }
        }
        return nodeLinks;
    }

    /**
     * Read all buckets used, and get node links
     *
     * @param kwSB
     * @return
     */
    public static ConcurrentSkipListMap<String, NodeManagerBean> getKeyWriterBuckets(KeyWriterStatusBean kwSB) {
        ConcurrentSkipListMap<String, NodeManagerBean> nodes = new ConcurrentSkipListMap<>();

        // Files are read in parallel into a concurrent map. If the same hex key appears in two
        // files, whichever write lands last survives.
        kwSB.getArchivePathMap().values().parallelStream().forEach((filePath) -> {
            if (filePath != null) {
                try {
                    String bucketNodeJson = FileHelper.readStringFromFile(filePath);
                    ConcurrentSkipListMap<String, NodeManagerBean> listMapNodeManagerBeanFromJson
                            = TkmTextUtils.getListMapNodeManagerBeanFromJson(bucketNodeJson);
                    nodes.putAll(listMapNodeManagerBeanFromJson);
                } catch (FileNotFoundException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);
                }
            }
        });

        return nodes;
    }

    /**
     * Method to get all main+overflow linked nodes elements
     *
     * @param acceptedBets
     * @param kwSB
     * @return
     */
    public static ConcurrentSkipListMap<String, NodeManagerBean> getNodeLinks(ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets,
            KeyWriterStatusBean kwSB) {
        ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks = new ConcurrentSkipListMap<>();

        ConcurrentSkipListSet<String> hexNodeKeys = new ConcurrentSkipListSet<>();
        ConcurrentSkipListSet<String> hexKeyesWithStake = new ConcurrentSkipListSet<>();
        ConcurrentSkipListSet<String> diffHexKeyes = new ConcurrentSkipListSet<>();

        // Every covered bet key is converted to hex so it can be matched against bucket contents.
        // Duplicates collapse in the set.
        acceptedBets.parallelStream().forEach((bet) -> {
            List<String> keys = null;
            keys = bet.getCoveredBets().entrySet().parallelStream().map((item) -> {
                return TkmSignUtils.fromB64UrlToHEX(item.getKey());
            }).collect(Collectors.toList());
            hexNodeKeys.addAll(keys);
        });

        // hex keys of all nodes with a covered bet
        hexKeyesWithStake = hexNodeKeys;

        // load the linked nodes of the staked keys from the buckets
        nodeLinks = getKeyListBucket(hexKeyesWithStake, kwSB);

        //get keyes into nodeLink list
        diffHexKeyes = TkmNodeManager.getDiffHexKeyeList(nodeLinks, hexKeyesWithStake);

        // The second lookup loads linked nodes that did not appear among the staked keys. Staked
        // keys are stripped from the diff only when the diff is larger than the staked set.
        if (diffHexKeyes != null) {
            // drop keys already looked up
            if (diffHexKeyes.size() > hexKeyesWithStake.size()) {
                diffHexKeyes.removeAll(hexKeyesWithStake);
            }
            ConcurrentSkipListMap<String, NodeManagerBean> diffLinks = getKeyListBucket(diffHexKeyes, kwSB);

            // merge nodeLinks with diffLinks
            for (Map.Entry<String, NodeManagerBean> entry : diffLinks.entrySet()) {
                // Entries from the second lookup replace any entry with the same hex key.
                nodeLinks.put(entry.getKey(), entry.getValue());
            }
        }
        return nodeLinks;
    }

    // <editor-fold desc="private methods">
    private static ConcurrentSkipListMap<String, BigInteger> getNodeStakes(ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets) {
        ConcurrentSkipListMap<String, BigInteger> result = new ConcurrentSkipListMap<>();
        // Covered bets from all holders are summed per URL64 key. Example: two holders covering 40
        // and 60 on the same key give 100.
        for (AcceptedBetByHolderBean bet : acceptedBets) {
            for (Map.Entry<String, BigInteger> entry : bet.getCoveredBets().entrySet()) {
                if (result.containsKey(entry.getKey())) {
                    BigInteger newValue = result.get(entry.getKey()).add(entry.getValue());
                    result.put(entry.getKey(), newValue);
                } else {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    private static ConcurrentSkipListMap<String, BigInteger> consolidateBetsOnMain(ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks,
            ConcurrentSkipListMap<String, BigInteger> nodeStakes) {
        ConcurrentSkipListMap<String, BigInteger> result = new ConcurrentSkipListMap<>();

        // repeat for each Main address in nodeLinks map
        // NB: bet on overflows is already a bet to main address
        for (Map.Entry<String, NodeManagerBean> entry : nodeLinks.entrySet()) {
            // Only mains present in nodeLinks, meaning mains that have linked nodes, get a
            // consolidated stake. A main with no stake of its own still appears, with zero.
            if (entry.getValue().getType().equals(KeyContexts.AddressType.MAIN)) {
                // insert Main addressBet
                String key = entry.getValue().getPublicKey();
                BigInteger value = nodeStakes.get(entry.getValue().getPublicKey());
                if (value == null) {
                    value = BigInteger.ZERO;
                }
                result.put(key, value);

                // insert overflow betes on Main
                if (entry.getValue().getHashLinkedNode() == null) {
                    // won't insert overflow bets
                    continue;
                }

                for (String hexAddr : entry.getValue().getHashLinkedNode()) {

                    // The main's total is its own stake plus the stake of each linked node found
                    // in nodeLinks. Example: a main with 100 and overflows with 50 and 30 totals
                    // 180.
                    if (nodeLinks.get(hexAddr) != null && nodeStakes.containsKey(nodeLinks.get(hexAddr).getPublicKey())) {
                        // if nodeStake element exists, then store it in the result list
                        BigInteger overflowValue = nodeStakes.get(nodeLinks.get(hexAddr).getPublicKey());
                        BigInteger newValue = result.get(entry.getValue().getPublicKey()).add(overflowValue);
                        result.put(entry.getValue().getPublicKey(), newValue);
                    }
                }
            }
        }
        return result;
    }
    // </editor-fold>

}
