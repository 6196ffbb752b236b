/*
 * Computes and stores the stake files for the one-third record under the current epoch. It reads
 * the same inputs as NodeManagerUtils and writes three files into that record's slot directory,
 * each named by the record's uid: holder stakes by target (.HSBT), the total stake (.EPOCH_WEIGHT)
 * and the VRF slot distribution (.VRF). The stake and VRF steps follow the order used by
 * NodeManagerUtils.applyStakeDistribution and reuse its mapMainStakesToBean. Along the way it logs
 * each key's stake share and assigned slots.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.db.embedded.node.StakeManagement;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.state.OneThirdRecord;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.utils.F;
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
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

public class TkmBackgroundRunnerRewardDistribution implements Runnable {

    @Override
    public void run() {
        // The returned distribution is discarded here, so when run on a thread only the written
        // files and the log output remain.
        createRD();
    }

    /**
     * Returns the key-to-slot-index map, or null when a hash exception or IOException is caught.
     * Anything else, such as a missing one-third record, propagates.
     */
    public ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> createRD() {
        try {
            ConcurrentSkipListMap<Integer, OneThirdRecord> oneThirdRecord = TkmCSBS.i().getOneThirdRecord();
            int tEpoch = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getEpoch();
            int tSlot = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getSlot();
            String tUid = oneThirdRecord.get(TkmCSBS.i().getEpoch()).getUid();
            KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(tEpoch, tSlot, tUid, FixedParameters.HexKeyWriter.NODE);
            ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(tEpoch, tSlot, tUid);

            if (acceptedBets == null) {
                // Prints the record's epoch, slot and uid so that the point in time without
                // accepted bets can be identified.
                System.out.println("one third record details, epoch: " + tEpoch + "\t slot: " + tSlot + "\t uid: " + tUid);

                F.y("accepted bets must NOT be null.");
            }

            ConcurrentSkipListMap<String, AcceptedBetByTargetBean> mainStakesByHolder = StakeManagement.consolidateMainStakesByHolder(acceptedBets, kwNMSB);
            ConcurrentSkipListMap<String, HolderStakesByTargetBean> holderStakesByTarget = StakeManagement.getHolderStakesByTarget(acceptedBets, kwNMSB, mainStakesByHolder);
            /**
             * write the file as a .HSBT = holder stakes by target using uid as the file label
             */
            Path slotDirectory = FileHelper.getSlotDirectory(tEpoch, tSlot);
            String toJsonHolderStakesByTargetBeanList = TkmTextUtils.toJsonHolderStakesByTargetBeanList(holderStakesByTarget);
            // The file name uses the record's uid inside the directory for the record's epoch and
            // slot, so writes for different uids in one slot use different names.
            FileHelper.writeStringToFile(slotDirectory, tUid + ".HSBT", toJsonHolderStakesByTargetBeanList, true);

            ConcurrentSkipListMap<String, BigInteger> mainStakes = new ConcurrentSkipListMap<>();
            ConcurrentSkipListMap<String, NodeManagerBean> nodeLinks = new ConcurrentSkipListMap<>();

            BigInteger minStake = BigInteger.ZERO;
            BigInteger totalAtStake = BigInteger.ZERO;

            mainStakes = StakeManagement.consolidateStakesOnMain(acceptedBets, kwNMSB);
            totalAtStake = StakeManagement.getTotalAtStake(mainStakes);
            /**
             * write epoch weight into json file
             */
            String epochWeightJS = TkmTextUtils.toJson(totalAtStake);
            // The epoch weight is written before minStake is derived, so it holds the raw total of
            // consolidated main stakes.
            FileHelper.writeStringToFile(slotDirectory, tUid + ".EPOCH_WEIGHT", epochWeightJS, true);
            minStake = StakeManagement.minimunStakeAllowed(totalAtStake);
            nodeLinks = StakeManagement.getNodeLinks(acceptedBets, kwNMSB);
            ConcurrentSkipListMap<String, BigInteger> stakeDistribution = StakeManagement.getStakeDistribution(acceptedBets, kwNMSB, mainStakes, nodeLinks, minStake);

            /**
             * print out a report for stake distribution
             *
             */
            for (String pk : stakeDistribution.keySet()) {
                // Integer division truncates the percentage: a stake of 1 out of 3 prints 33. If
                // totalAtStake is zero while entries exist, divide throws ArithmeticException,
                // which the catch below does not handle.
                BigInteger percent = stakeDistribution.get(pk).multiply(new BigInteger("100")).divide(totalAtStake);
                System.out.println("public key: " + pk + "\t stake: " + stakeDistribution.get(pk) + "\t percentage: " + percent + "%");
                F.y("public key: " + pk + "\t stake: " + stakeDistribution.get(pk) + "\t percentage: " + percent + "%");

            }
            
            /**
             * print out node key
             */
            System.out.println("node key: " + TkmNode.i().getMainNodeKeystore());

            System.out.println("=======================Stake shares======================");

            // The beans come out in ascending public-key order, matching the order
            // NodeManagerUtils feeds to the VRF.
            ArrayList<NodeStakeBean> nodeStakes = NodeManagerUtils.mapMainStakesToBean(stakeDistribution);

            // The seed for tEpoch is set on the shared instance before the stakes are added and
            // the distribution is created.
            VRFRigged vrf = VRFRigged.getInstance();
            String vrfSeed = vrf.getSeed(tEpoch);
            vrf.setSeed(vrfSeed);

            for (NodeStakeBean stakeBean : nodeStakes) {
                vrf.add(stakeBean);
            }

            ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> vrfDistribution = vrf.createDistribution(tEpoch);
            String toJsonVrfDistributionBeanList = TkmTextUtils.toJsonVrfDistributionBeanList(vrfDistribution);
            FileHelper.writeStringToFile(slotDirectory, tUid + ".VRF", toJsonVrfDistributionBeanList, true);

            /**
             * print out vrf leader slot log into console
             */
            for (String key : vrfDistribution.keySet()) {
                String init = "key: " + key + "\n";
                String index = "";
                
                // The set iterates in ascending order, so slots {3, 7, 12} print as " 3 7 12"
                // below the key line.
                for (Integer i : vrfDistribution.get(key)) {
                    index += " " + i;
                }
                F.y(init+index);
            }

            return vrfDistribution;
        } catch (NoSuchAlgorithmException | HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException | IOException ex) {
            // The exception is both printed and logged, then the method returns null.
            ex.printStackTrace();
            Log.logStacktrace(Level.SEVERE, ex);
        }

        return null;
    }
}
