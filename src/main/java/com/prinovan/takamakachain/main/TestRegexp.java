/*
 * Exercises the block-id text helpers and ChainManager.getEmptySlotIDS over two ranges, one
 * spanning epochs and one within a single epoch. It then retrieves BlocksBeans for five ids and
 * prints each of them.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.utils.chainInfo.BlocksBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;

import java.util.Arrays;
import java.util.concurrent.ConcurrentSkipListMap;

public class TestRegexp {

    public static void main(String[] args) {
        System.out.println(TkmTextUtils.isValidBlockId("E3S1"));
        System.out.println(TkmTextUtils.getEpochFormBlockId("E3S1"));
        System.out.println(TkmTextUtils.getSlotFormBlockId("E3S1"));

        System.out.println(Arrays.toString(ChainManager.getEmptySlotIDS("E2S50", "E4S5")));

        System.out.println(Arrays.toString(ChainManager.getEmptySlotIDS("E4S5", "E4S7")));

        String[] blockIds={"E0S12","E0S13","E0S14","E0S15","E0S16"};
        ConcurrentSkipListMap<String, BlocksBean> retriveBlocksBeans = TkmKeyWriter.retriveBlocksBeans(blockIds);
        System.out.println();
        // The skip-list map iterates in sorted key order; these ids share a length, so they print
        // from E0S12 to E0S16.
        retriveBlocksBeans.keySet().forEach(k->System.out.print("key "+k+" val "+TkmTextUtils.prettyPrintBlocksBean(retriveBlocksBeans.get(k))));
        System.out.println("lol");
    }

}
