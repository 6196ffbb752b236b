package com.prinovan.takamakachain.support;

import com.prinovan.takamakachain.block.BlockBox;
import com.prinovan.takamakachain.block.BlockValidityBean;
import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.PrivateBlockTxBean;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Checks the transactions of a received block against the block this node regenerates from them.
 */
public class TransactionVerificationHelper {

    /**
     * Every transaction of the received block must be in the regenerated block with the same
     * validity; otherwise the block is rejected.
     */
    public static BlockValidityBean compareTransactionListsByValidity(BlockBox received, InternalBlockBean regenerated) {
        BlockValidityBean bvb = new BlockValidityBean();
        bvb.setBlockBox(received);
        ConcurrentSkipListMap<String, PrivateBlockTxBean> calcTXSM = new ConcurrentSkipListMap<>();
        regenerated.getTransactions().parallelStream().forEach(
                (calc) -> calcTXSM.put(calc.getSingleInclusionTransactionHash(), calc)
        );
        ConcurrentSkipListSet<Boolean> nukeAll = new ConcurrentSkipListSet<>();
        received.getIbb().getTransactions().parallelStream().forEach(
                (orig) -> {
                    PrivateBlockTxBean calc = calcTXSM.get(orig.getSingleInclusionTransactionHash());
                    if (calc == null) {
                        nukeAll.add(Boolean.TRUE);
                    } else {
                        nukeAll.add(!calc.getTransactionValidity().equals(orig.getTransactionValidity()));
                    }
                }
        );
        if (nukeAll.contains(Boolean.TRUE)) {
            System.out.println("VALIDITY LIST DOES NOT MATCH!!!!");
            bvb.setError("VALIDITY LIST DOES NOT MATCH!!!!");
            return bvb;
        }
        bvb.setValid(true);
        return bvb;
    }
}
