/*
 * Adds to a key writer's in-memory stake and accepted-bet tables the entries for payback addresses
 * they lack. Each reward bean's URL-safe Base64 address is converted to hex and checked against
 * both tables in parallel. Missing entries are read from the status saved for the previous epoch,
 * slot and UID. Stakes are loaded first, then accepted bets, and entries already in memory are
 * never replaced.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.block.TkmRewardBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.transactions.StakeBean;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;

import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListMap;

public class TkmPayBackHelper {

    /**
     * Nothing is changed when either in-memory bean or its inner map is null, or when the payback
     * map is null or empty.
     */
    public static void updateKeyWriterAcceptedBets(final KeyWriterGlobalStatus kwGS, final ConcurrentSkipListMap<String, TkmRewardBean> blockListPayback) {
        KeyWriterAcceptedBetByHolderBean acceptedBetUpdatedInMem = kwGS.getAcceptedBetBH();
        KeyWriterStakeBean stakeInMem = kwGS.getStake();
        if (acceptedBetUpdatedInMem == null | stakeInMem == null) {
            F.r("BUG!!! this object shuld not be null");
        } else if (blockListPayback == null || blockListPayback.isEmpty()) {
            F.g("no update needed");
        } else {
            Collection<TkmRewardBean> paybackBeans = blockListPayback.values();

            ConcurrentSkipListMap<String, AcceptedBetByHolderBean> hexToAcceptedBetByHolderList = acceptedBetUpdatedInMem.getHexToAcceptedBetByHolderList();
            ConcurrentSkipListMap<String, StakeBean> hexToStakeList = stakeInMem.getHexToStakeList();
            if (hexToAcceptedBetByHolderList == null | hexToStakeList == null) {
                F.r("BUG!!! this object shuld not be null hexToAcceptedBetByHolderList or hexToStakeList");

            } else {

                // Missing addresses, hex to URL-safe Base64; several beans for one address
                // collapse into a single entry. A concurrent map is used because the parallel
                // stream writes to it from several threads.
                ConcurrentSkipListMap<String, String> requiredHexUrl64AcceptedBets = new ConcurrentSkipListMap<>();
                paybackBeans.parallelStream().forEach((trb) -> {

                    String url64AddrBLP = trb.getUrl64Addr();

                    String hexAddrBLP = TkmSignUtils.fromB64UrlToHEX(url64AddrBLP);
                    if (!hexToAcceptedBetByHolderList.containsKey(hexAddrBLP)) {
                        requiredHexUrl64AcceptedBets.put(hexAddrBLP, url64AddrBLP);
                    } else {
                        F.b("no update ncessary");
                    }

                }
                );

                // Same scan against the stake table, kept separate because an address may be
                // missing from one table and present in the other.
                ConcurrentSkipListMap<String, String> requiredHexUrl64Stake = new ConcurrentSkipListMap<>();
                paybackBeans.parallelStream().forEach((trb) -> {

                    String url64AddrBLP = trb.getUrl64Addr();
                    String hexAddrBLP = TkmSignUtils.fromB64UrlToHEX(url64AddrBLP);
                    if (!hexToStakeList.containsKey(hexAddrBLP)) {
                        requiredHexUrl64Stake.put(hexAddrBLP, url64AddrBLP);
                    } else {
                        F.b("no update ncessary");
                    }

                }
                );

                if (requiredHexUrl64Stake.size() >= 0) {

                    // Reads the stake status of the previous epoch, slot and UID and narrows it to
                    // the paths needed for the missing addresses; a null or empty result means
                    // nothing is loaded.
                    KeyWriterStatusBean oldStakeKWSB = KeyWriterStatusUtility.readStatusBeanFromFile(kwGS.getPreviousEpoch(), kwGS.getPreviousSlot(), kwGS.getPreviousUID(), FixedParameters.HexKeyWriter.STAKE);
                    ConcurrentSkipListMap<String, Path> requiredBucketsStake = KeyWriterStatusUtility.getRequiredBuckets(oldStakeKWSB, requiredHexUrl64Stake);
                    if (requiredBucketsStake == null || requiredBucketsStake.isEmpty()) {
                        F.y("nothing to do...");
                    } else {

                        // Reads the stake values from those paths. The containsKey check stops an
                        // entry already in memory from being replaced.
                        ConcurrentSkipListMap<String, StakeBean> requiredValuesStake = KeyWriterStatusUtility.getRequiredValuesStake(requiredBucketsStake, requiredHexUrl64Stake);
                        requiredValuesStake.keySet().parallelStream().forEach((hexKey) -> {
                            if (!stakeInMem.getHexToStakeList().containsKey(hexKey)) {
                                StakeBean singleStake = requiredValuesStake.get(hexKey);
                                stakeInMem.pushStake(singleStake.getFromAddress(), singleStake);
                            } else {
                                F.r("BUG!!! DUP VALUES");
                            }
                        });
                    }
                }

                if (requiredHexUrl64AcceptedBets.size() >= 0) {
                    // Same loading for accepted bets from the ACCEPTED_BET status, adding each
                    // entry under its holder's URL-safe Base64 address.
                    KeyWriterStatusBean oldAcceptedBetsKWSB = KeyWriterStatusUtility.readStatusBeanFromFile(kwGS.getPreviousEpoch(), kwGS.getPreviousSlot(), kwGS.getPreviousUID(), FixedParameters.HexKeyWriter.ACCEPTED_BET);
                    ConcurrentSkipListMap<String, Path> requiredBucketsAcceptedBets = KeyWriterStatusUtility.getRequiredBuckets(oldAcceptedBetsKWSB, requiredHexUrl64AcceptedBets);
                    if (requiredBucketsAcceptedBets == null || requiredBucketsAcceptedBets.isEmpty()) {
                        F.y("nothing to do...");
                    } else {
                        ConcurrentSkipListMap<String, AcceptedBetByHolderBean> requiredValuesAcceptedBets = KeyWriterStatusUtility.getRequiredValuesAcceptedBets(requiredBucketsAcceptedBets, requiredHexUrl64AcceptedBets);
                        requiredValuesAcceptedBets.keySet().parallelStream().forEach((k) -> {
                            if (!acceptedBetUpdatedInMem.getHexToAcceptedBetByHolderList().containsKey(k)) {
                                AcceptedBetByHolderBean abbhb = requiredValuesAcceptedBets.get(k);
                                acceptedBetUpdatedInMem.addTransactionToSet(abbhb.getHolderAddressURL64(), abbhb);
                            } else {
                                F.r("BUG!!! DUP VALUES");

                            }

                        });
                    }
                } else {
                    F.b("no update required");

                }
            }
        }
    }
}
