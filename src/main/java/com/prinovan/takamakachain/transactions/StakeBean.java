package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The stakes (bets) of one holder. Each bet is kept twice: by the sorting string of its sith, and
 * grouped by the date it was placed, so that a stake undo can drop every bet up to a date. Beans
 * are ordered by holder address.
 */
public class StakeBean implements Comparable<StakeBean> {

    private final String fromAddress;
    private final ConcurrentSkipListMap<String, StakeBeanInternal> stakeBetList = new ConcurrentSkipListMap<>();
    private final ConcurrentSkipListMap<Long, ConcurrentSkipListSet<StakeBeanInternal>> stakeBetListByDate = new ConcurrentSkipListMap<>();

    public StakeBean(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public ConcurrentSkipListMap<String, StakeBeanInternal> getStakeBetList() {
        return stakeBetList;
    }

    public ConcurrentSkipListMap<Long, ConcurrentSkipListSet<StakeBeanInternal>> getStakeBetListByDate() {
        return stakeBetListByDate;
    }

    /**
     * Adds the bet of a stake transaction.
     */
    public void addStake(TransactionBox tbox) {
        addStakeInternal(new StakeBeanInternal(tbox));
    }

    public void addStakeInternal(StakeBeanInternal bet) {
        stakeBetList.put(TkmTextUtils.getSortingString(bet.getSith()), bet);
        stakeBetListByDate.computeIfAbsent(bet.getStakeDate(), date -> new ConcurrentSkipListSet<>()).add(bet);
    }

    @Override
    public int compareTo(StakeBean other) {
        return fromAddress.compareTo(other.fromAddress);
    }
}
