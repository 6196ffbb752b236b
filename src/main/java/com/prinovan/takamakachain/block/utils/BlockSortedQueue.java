package com.prinovan.takamakachain.block.utils;

import com.prinovan.takamakachain.block.BlockBox;
import com.prinovan.takamakachain.block.BlockUtils;
import com.prinovan.takamakachain.block.InternalBlockBeanHelper;
import com.prinovan.takamakachain.utils.F;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Singleton queue of decoded blocks, ordered by sorting key: the proposed key name of epoch and
 * slot, then the block hash. getTopBlock takes the entry that comes first in that order.
 */
public class BlockSortedQueue {

    private static final Object QUEUE_LOCK = new Object();
    /**
     * Static, but it is assigned only in the private constructor, which runs once through the BSQ
     * holder.
     */
    private static ConcurrentSkipListMap<String, BlockBox> bbq;

    /**
     * Holder class. Q is built on the first call to i(), and JVM class initialisation runs that
     * construction only once.
     */
    private static class BSQ {

        public static final BlockSortedQueue Q = new BlockSortedQueue();
    }

    /**
     * BlockSortedQueue singleton returned
     *
     * @return BlockSortedQueue instance
     */
    public static BlockSortedQueue i() {
        return BSQ.Q;
    }

    private BlockSortedQueue() {
        bbq = new ConcurrentSkipListMap<>();
    }

    /**
     * Decode a JSON string into a BlockBox and push it into the queue
     *
     * @param blockJson string
     */
    public void push(String blockJson) {
        BlockBox decodedBlock = BlockUtils.decodeBlock(blockJson);

        if (decodedBlock == null || !decodedBlock.isValid()) {
            F.r("ERROR -------- null block");
            if (decodedBlock == null) {
                F.r("ERROR -------- decode block is null ---------");
            } else {
                F.r("ERROR -------- decode block is INVALID ---------");

            }
            return;
        }
        synchronized (QUEUE_LOCK) {
            // At most 50 entries are accepted. A push beyond that is dropped and reported, not kept
            // for later.
            if (50 <= bbq.size()) {
                System.out.println("ERROR -------- QUEUE FULL");
                return;
            }

            // An equal key means the same epoch, slot and hash. The block already queued is kept
            // and the new one is discarded.
            if (bbq.containsKey(BlockSortedQueue.getBlockSortingString(decodedBlock))) {
                System.out.println("ERROR -------- DUPLICATED block");
                return;
            }

            bbq.put(BlockSortedQueue.getBlockSortingString(
                    decodedBlock.epoch(), decodedBlock.slot(),
                    decodedBlock.getSingleInclusionBlockHash()),
                    decodedBlock);
        }
        System.out.println("Block loaded in queue "
                + InternalBlockBeanHelper.getProposedKeyName(decodedBlock.epoch(), decodedBlock.slot()) + decodedBlock.getSingleInclusionBlockHash());
    }

    /**
     * Removes the queued block of this epoch, slot and block hash
     *
     * @param epoch of the block
     * @param slot of the block
     * @param blockSith block hash to add to the search term
     */
    public void deleteBySith(int epoch, int slot, String blockSith) {
        String blockSortingString = BlockSortedQueue.getBlockSortingString(epoch, slot, blockSith);
        // Removing a key that is not present leaves the queue unchanged.
        bbq.remove(blockSortingString);
    }

    /**
     * Removes the given block from the queue
     *
     * @param bb to delete
     */
    public void deleteBySith(BlockBox bb) {
        deleteBySith(bb.epoch(), bb.slot(), bb.getSingleInclusionBlockHash());
    }

    /**
     * Sorting key of a block: proposed key name of epoch and slot followed by
     * the block hash
     *
     * @param epoch of the block
     * @param slot of the block
     * @param blockSith block hash
     * @return the sorting key
     */
    public static String getBlockSortingString(int epoch, int slot, String blockSith) {
        return InternalBlockBeanHelper.getProposedKeyName(epoch, slot)
                + blockSith;
    }

    /**
     * Sorting key of a block: proposed key name of epoch and slot followed by
     * the block hash
     *
     * @param bb the block
     * @return the sorting key
     */
    public static String getBlockSortingString(BlockBox bb) {
        return InternalBlockBeanHelper.getProposedKeyName(bb.epoch(), bb.slot())
                + bb.getSingleInclusionBlockHash();
    }

    /**
     * Get the top block and remove it from the queue
     *
     * @return the first block in sorting order
     */
    public BlockBox getTopBlock() {
        // Callers check isEmpty first. On an empty map firstEntry returns null, and the next line
        // then throws NullPointerException.
        BlockBox ret;
        synchronized (QUEUE_LOCK) {
            Map.Entry<String, BlockBox> firstEntry = bbq.firstEntry();
            bbq.remove(firstEntry.getKey());
            ret = firstEntry.getValue();
        }
        return ret;
    }

    public int getNumberOfElemets() {
        int ret;
        synchronized (QUEUE_LOCK) {
            ret = bbq.size();
        }
        return ret;

    }

    public boolean isEmpty() {
        boolean ret;
        synchronized (QUEUE_LOCK) {
            ret = bbq.isEmpty();
        }
        return ret;

    }

}
