package com.prinovan.takamakachain.block;

import com.prinovan.takamakachain.db.embedded.node.StakeManagement;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.MainRecordBean;
import com.prinovan.takamakachain.state.MainRecordBeanInternal;
import com.prinovan.takamakachain.state.OneThirdRecord;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByTargetBean;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

/**
 * Builds the parts of a block.
 */
public class InternalBlockBeanHelper {

    public static InternalBlockBean initEmptyBlock() {
        return new InternalBlockBean();
    }

    /**
     * The name of a slot's proposed key, E%05dS%05d: zero padded, so that names sort in the order
     * of their epoch and slot.
     */
    public static String getProposedKeyName(int epoch, int slot) {
        return String.format("E%05dS%05d", epoch, slot);
    }

    /**
     * The lowercase hex SHA-256 of the block's JSON; it names the block's files. Null if hashing
     * fails.
     */
    public static String getBlockHash(InternalBlockBean ibb) {
        try {
            return TkmSignUtils.Hash256ToHex(TkmTextUtils.toJson(ibb));
        } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return null;
        }
    }

    /**
     * The control message of a coinbase: its amounts as JSON, in a fixed order.
     */
    public static String getCoinBaseMessage(BigInteger coinbase, BigInteger green, BigInteger red, BigInteger frozenGreen, BigInteger frozenRed, int penaltySlots) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("coinbase", coinbase);
        message.put("green", green);
        message.put("red", red);
        message.put("frozenGreen", frozenGreen);
        message.put("frozenRed", frozenRed);
        message.put("penaltySlots", penaltySlots);
        return TkmTextUtils.toJson(message);
    }

    /**
     * The state of a transaction in a block: VALID or INVALID, SYNTAX_ERROR_OR_CORRUPTED when it
     * has no outcome.
     */
    public static KeyContexts.InternalBlockTransactionState getValidity(TkmValidityBean tvb) {
        if (tvb == null) {
            return KeyContexts.InternalBlockTransactionState.SYNTAX_ERROR_OR_CORRUPTED;
        }
        return tvb.isValid() ? KeyContexts.InternalBlockTransactionState.VALID : KeyContexts.InternalBlockTransactionState.INVALID;
    }

    /**
     * Fills the payback of the holder stakes in hsbtCurrent (same keys) with the rewards of the
     * previous epoch, whose record the stakes were taken from. A main gets its node share of the
     * coinbase and fees, frozen fees and penalty slots. A holder gets, for each main it bets on,
     * the holder share of that main in proportion to its bet over all the bets the main accepted.
     */
    public static void populatePayback(ConcurrentSkipListMap<String, TkmRewardBean> payback, ConcurrentSkipListMap<String, HolderStakesByTargetBean> hsbtCurrent, TkmCSBS state) {
        int epoch = state.getEpoch() - 1;
        MainRecordBean record = state.getOperationalRecord().get(epoch);
        OneThirdRecord otr = state.getOneThirdRecord().get(epoch);
        ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets = otr == null ? null
                : TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(otr.getEpoch(), otr.getSlot(), otr.getUid());
        if (record == null || record.getUrlMainRecords() == null || acceptedBets == null) {
            Log.log(Level.WARNING, "no reward record for epoch " + epoch);
            return;
        }
        ConcurrentSkipListMap<String, MainRecordBeanInternal> mainRecords = record.getUrlMainRecords();
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> betsByMain = StakeManagement.consolidateMainStakesByHolder(acceptedBets,
                KeyWriterStatusUtility.readStatusBeanFromFile(otr.getEpoch(), otr.getSlot(), otr.getUid(), FixedParameters.HexKeyWriter.NODE));
        Map<String, BigInteger> totalByMain = new ConcurrentSkipListMap<>();
        betsByMain.values().forEach(main -> totalByMain.put(main.getTargetUrl64Addr(),
                main.getAcceptedBet().values().stream().reduce(BigInteger.ZERO, BigInteger::add)));

        hsbtCurrent.forEach((key, hsbt) -> {
            TkmRewardBean reward = payback.get(key);
            if (reward == null) {
                return;
            }
            if (Boolean.TRUE.equals(hsbt.IsMain())) {
                MainRecordBeanInternal mri = mainRecords.get(hsbt.getHolderAddressUrl64());
                if (mri != null) {
                    reward.setGreenValue(reward.getGreenValue().add(mri.getNodeCoinbase()).add(mri.getNodeGreenFee()));
                    reward.setRedValue(reward.getRedValue().add(mri.getNodeRedFee()));
                    reward.setFrozenFeeGreen(reward.getFrozenFeeGreen().add(mri.getNodeGreenFrozenFee()));
                    reward.setFrozenFeeRed(reward.getFrozenFeeRed().add(mri.getNodeRedFrozenFee()));
                    reward.setPenaltySlots(reward.getPenaltySlots() + mri.getPenaltySlots());
                }
            }
            if (hsbt.getTerminalBetsByTarget() != null) {
                hsbt.getTerminalBetsByTarget().forEach((main, bet) -> {
                    MainRecordBeanInternal mri = mainRecords.get(main);
                    BigInteger total = totalByMain.get(main);
                    if (mri != null && total != null && total.signum() > 0) {
                        reward.setGreenValue(reward.getGreenValue().add(share(mri.getHolderCoinbase().add(mri.getHolderGreenFee()), bet, total)));
                        reward.setRedValue(reward.getRedValue().add(share(mri.getHolderRedFee(), bet, total)));
                        reward.setFrozenFeeGreen(reward.getFrozenFeeGreen().add(share(mri.getHolderGreenFrozenFee(), bet, total)));
                        reward.setFrozenFeeRed(reward.getFrozenFeeRed().add(share(mri.getHolderRedFrozenFee(), bet, total)));
                    }
                });
            }
        });
    }

    private static BigInteger share(BigInteger amount, BigInteger bet, BigInteger total) {
        return amount.multiply(bet).divide(total);
    }
}
