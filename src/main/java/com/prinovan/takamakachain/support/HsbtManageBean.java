/*
 * Carries one batch from getHSBT: holder stakes and their reward beans, held in two sorted maps
 * under the same keys.
 */
package com.prinovan.takamakachain.support;

import com.prinovan.takamakachain.block.TkmRewardBean;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;

import java.util.concurrent.ConcurrentSkipListMap;

public class HsbtManageBean {
    public ConcurrentSkipListMap<String, TkmRewardBean> blockListPayback = new ConcurrentSkipListMap<>();
    public ConcurrentSkipListMap<String, HolderStakesByTargetBean> hsbtCurrent = new ConcurrentSkipListMap<>();
}
