/*
 * Buffers blocks received by broadcast until a caller pulls the ones that extend a given block
 * hash. Each accepted block is recorded under QUEUE_LOCK in four maps: bbq by epoch/slot sorting
 * string, blockHashToTime from block hash to arrival time in milliseconds, timedList from arrival
 * time to the blocks that came then, and previousHash from parent hash to its children.
 * pullCandidatesBlocksByPreviousBlockHash and cleanQueue remove blocks from all four maps, so the
 * indexes describe the same set of blocks. The getTop* methods read the first-sorting entry of bbq
 * without removing it.
 */
package com.prinovan.takamakachain.block.utils;

import com.prinovan.takamakachain.block.BlockBox;
import com.prinovan.takamakachain.block.BlockUtils;
import com.prinovan.takamakachain.block.InternalBlockBeanHelper;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

public class BlockSortedQueueBroadcast {

    private static final Object QUEUE_LOCK = new Object();
    /**
     * Sorting string to block. Its first key is the block that the getTop* methods report and that
     * cleanQueue evicts first.
     */
    private static ConcurrentSkipListMap<String, BlockBox> bbq;
    /**
     * Block hash from getBlockHash() to the time the block was queued. Removal paths need it to
     * find the block's timedList set.
     */
    private static ConcurrentSkipListMap<String, Long> blockHashToTime;
    /**
     * Arrival time in milliseconds to the blocks queued in that millisecond, so one key can hold
     * several blocks.
     */
    private static ConcurrentSkipListMap<Long, ConcurrentSkipListSet<BlockBox>> timedList;
    /**
     * Parent block hash to the buffered blocks that name it as their previous block.
     */
    private static ConcurrentSkipListMap<String, ConcurrentSkipListSet<BlockBox>> previousHash;

    private static class BSQ {

        /**
         * Holder idiom: class initialisation builds the instance once, on the first call to i().
         */
        public static final BlockSortedQueueBroadcast Q = new BlockSortedQueueBroadcast();
    }

    /**
     * BlockSortedQueueBroadcast singleton returned
     *
     * @return BlockSortedQueueBroadcast instance
     */
    public static BlockSortedQueueBroadcast i() {
        return BSQ.Q;
    }

    /**
     * The static maps are assigned here, so they are set only once i() has built the instance.
     */
    private BlockSortedQueueBroadcast() {
        bbq = new ConcurrentSkipListMap<>();
        blockHashToTime = new ConcurrentSkipListMap<>();
        timedList = new ConcurrentSkipListMap<>();
        previousHash = new ConcurrentSkipListMap<>();

    }

    /**
     * Decode a JSON string into a BlockBox and push it into the queue
     *
     * @param blockJson string
     */
    public void push(String blockJson) {

        BlockBox decodedBlock = BlockUtils.decodeBlock(blockJson);
        // A failed decode is logged and dropped. Anything else goes to push(BlockBox), which
        // checks validity itself.
        if (decodedBlock == null) {
            Log.log(Level.SEVERE, "NULL BLOCK");

        } else {
            push(decodedBlock);
        }

    }

    /**
     * Push a BlockBox into the queue
     *
     * @param decodedBlock the block to push
     */
    public void push(BlockBox decodedBlock) {

        if (decodedBlock == null || !decodedBlock.isValid()) {
            F.r("ERROR -------- null block");
            if (decodedBlock == null) {
                F.r("ERROR -------- decode block is null ---------");
            } else {
                F.r("ERROR -------- decode block is INVALID ---------");

            }
            return;
        }

        // A block without a previous block has no parent to be indexed under in previousHash, and
        // the lines below read that hash, so it is discarded.
        if (null == decodedBlock.getPreviousBlock()) {
            F.r("BLOCK ZERO CAN NOT BE LOADED, DISCARDED");
            return;
        }

        synchronized (QUEUE_LOCK) {
            // The key holds epoch, slot and hash, so a block sent twice is queued once and keeps
            // its first arrival time.
            if (bbq.containsKey(BlockSortedQueueBroadcast.getBlockSortingString(decodedBlock))) {
                System.out.println("ERROR -------- DUPLICATED block");
                return;
            }

            bbq.put(BlockSortedQueueBroadcast.getBlockSortingString(
                    decodedBlock), decodedBlock);
            // Blocks queued in the same millisecond share one timedList set. The check-then-put
            // runs under QUEUE_LOCK, so two pushes cannot each create a set for the same key.
            long now = new Date().getTime();
            if (!timedList.containsKey(now)) {

                timedList.put(now, new ConcurrentSkipListSet<>());
            }
            blockHashToTime.put(decodedBlock.getBlockHash().messageInternalTB(), now);
            timedList.get(now).add(decodedBlock);

            String previousBlockHash = decodedBlock.getPreviousBlock().messageInternalTB();
            if (!previousHash.containsKey(previousBlockHash)) {
                previousHash.put(previousBlockHash, new ConcurrentSkipListSet<>());
            }
            previousHash.get(previousBlockHash).add(decodedBlock);
        }
        System.out.println("Block loaded in queue "
                + BlockSortedQueueBroadcast.getBlockSortingString(decodedBlock));
    }

    /**
     * Sorting key of a BlockBox
     *
     * @param bb BlockBox to convert
     * @return the sorting key, null for a missing or invalid block
     */
    public static String getBlockSortingString(BlockBox bb) {
        // Returns null rather than throwing. push rejects invalid blocks before building a key, so
        // bbq never receives a null key.
        if (bb == null || !bb.isValid()) {
            return null;
        }
        return BlockSortedQueueBroadcast.getBlockSortingString(bb.epoch(), bb.slot(), bb.getSingleInclusionBlockHash());
    }

    /**
     * Removes the queued block of this epoch, slot and block hash
     *
     * @param epoch of the block
     * @param slot of the block
     * @param blockSith block hash to add to the search term
     */
    public void deleteBySith(int epoch, int slot, String blockSith) {
        // Removes the entry from bbq only. The block stays in blockHashToTime, timedList and
        // previousHash until it is pulled or aged out by cleanQueue.
        String blockSortingString = BlockSortedQueueBroadcast.getBlockSortingString(epoch, slot, blockSith);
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
     * @param epoch of the Block
     * @param slot of the Block
     * @param blockHash of the Block
     * @return the sorting key
     */
    public static String getBlockSortingString(int epoch, int slot, String blockHash) {
        // The proposed key name of epoch and slot is followed by the hash, so blocks of one epoch
        // and slot share a prefix and sit next to each other in bbq's string order.
        return InternalBlockBeanHelper.getProposedKeyName(epoch, slot)
                + blockHash;
    }

    /**
     * Counts bbq entries, that is, distinct sorting keys.
     */
    public int getNumberOfElemets() {
        int ret;
        synchronized (QUEUE_LOCK) {
            ret = bbq.size();
        }
        return ret;

    }

    /**
     * Returns the first 12 characters of the smallest key, or null when empty. Keys must be at
     * least 12 characters long, or substring throws.
     */
    public String getTopBlockShortSignature() {

        synchronized (QUEUE_LOCK) {
            if (bbq.size() > 0) {
                String firstKey = bbq.firstKey();
                return firstKey.substring(0, 12);
            }
        }
        return null;
    }

    public String getTopBlockPreviousBlockHash() {
        synchronized (QUEUE_LOCK) {
            if (bbq.size() > 0) {
                Map.Entry<String, BlockBox> first = bbq.firstEntry();
                // Cannot be null for a buffered block, since push rejects blocks without a
                // previous block.
                return first.getValue().getPreviousBlock().messageInternalTB();
            }
        }
        return null;
    }

    public ESBean getTopBoxESBean() {
        synchronized (QUEUE_LOCK) {
            if (bbq.size() > 0) {
                Map.Entry<String, BlockBox> first = bbq.firstEntry();
                // Epoch and slot are taken from the first block's hash object, not from the
                // sorting key.
                return new ESBean(first.getValue().getBlockHash().epoch().intValue(), first.getValue().getBlockHash().slot().intValue());
            }
        }
        return null;
    }

    public String getTopBlockBlockHash() {
        synchronized (QUEUE_LOCK) {
            if (bbq.size() > 0) {
                Map.Entry<String, BlockBox> first = bbq.firstEntry();
                return first.getValue().getBlockHash().messageInternalTB();
            }
        }
        return null;
    }

    /**
     * Removes and returns every buffered block whose previous block hash is prevBH. The result is
     * empty for a null or unknown hash. This runs under QUEUE_LOCK. Emptied timedList and
     * previousHash sets stay until cleanQueue prunes them.
     */
    public ConcurrentSkipListSet<BlockBox> pullCandidatesBlocksByPreviousBlockHash(String prevBH) {
        // A concurrent set, because the parallel stream below adds to it from several threads.
        ConcurrentSkipListSet<BlockBox> res = new ConcurrentSkipListSet<>();

        synchronized (QUEUE_LOCK) {
            if (null != prevBH) {
                ConcurrentSkipListSet<BlockBox> retrieved = previousHash.get(prevBH);
                if (null != retrieved) {

                    // retrieved is the same set that previousHash.get(prevHS).remove(bb) below removes
                    // from. ConcurrentSkipListSet iteration is weakly consistent, so removing during
                    // the stream does not throw.
                    retrieved.parallelStream().forEach((bb) -> {

                        res.add(bb);
                        String prevHS = bb.getPreviousBlock().messageInternalTB();

                        String blockHS = bb.getBlockHash().messageInternalTB();
                        // The time is removed here and used to find the one timedList set that
                        // holds this block.
                        Long blockTM = blockHashToTime.remove(blockHS);

                        if (null == blockTM) {
                            F.rb("BUG!!!!!!! THIS VALUE IS MANDATORY");
                        } else {
                            timedList.get(blockTM).remove(bb);
                        }
                        previousHash.get(prevHS).remove(bb);
                        // bbq is keyed by sorting string, not by hash, so the key is rebuilt from
                        // the block.
                        bbq.remove(getBlockSortingString(bb));

                    });
                }
            }
        }
        if (!res.isEmpty()) {
            // Logged after the lock is released.
            F.gbg("RETRIVED!!!!!!!!!!!!! " + prevBH);
        }

        return res;
    }

    public void cleanQueue(ESBean current) {

        synchronized (QUEUE_LOCK) {
            // One timestamp for the whole pass, so every timedList key is compared with the same
            // moment.
            long time = new Date().getTime();

            // Evicts first-sorting entries until bbq holds no more than the cap. Each step clears
            // the block from all four maps.
            while (bbq.size() > DefaultInitParameters.MAX_NUMBER_OF_BLOCKS_IN_BROADCAST_BUFFER_QUEUE) {
                Map.Entry<String, BlockBox> en = bbq.firstEntry();
                String prevHS = en.getValue().getPreviousBlock().messageInternalTB();

                String blockHS = en.getValue().getBlockHash().messageInternalTB();
                Long blockTM = blockHashToTime.remove(blockHS);

                if (null == blockTM) {
                    F.rb("BUG!!!!!!! THIS VALUE IS MANDATORY");
                } else {
                    timedList.get(blockTM).remove(en.getValue());
                }
                previousHash.get(prevHS).remove(en.getValue());
                bbq.remove(getBlockSortingString(en.getValue()));
            }
            timedList.entrySet().parallelStream().forEach((e) -> {
                // Example: for a set queued at t with threshold T, the set expires once t + T <
                // time, that is, when it is more than T milliseconds old.
                if (e.getKey() + DefaultInitParameters.BROADCAST_BUFFER_QUEUE_VALIDITY_THRESHOLD < time) {
                    ConcurrentSkipListSet<BlockBox> boxes = e.getValue();
                    boxes.parallelStream().forEach((bb) -> {
                        String blockSortingString = getBlockSortingString(bb);
                        String previousBlockHash = bb.getPreviousBlock().messageInternalTB();
                        blockHashToTime.remove(bb.getBlockHash().messageInternalTB());
                        bbq.remove(blockSortingString);
                        ConcurrentSkipListSet<BlockBox> blockList = previousHash.get(previousBlockHash);
                        blockList.remove(bb);
                        // Removing from boxes while streaming it relies on weakly consistent
                        // iteration, as in the pull method.
                        boxes.remove(bb);

                    });

                }
                // Checked whether or not the set expired, so sets emptied earlier by pulls or by
                // the size trim are dropped too.
                if (e.getValue().isEmpty()) {
                    timedList.remove(e.getKey());
                }

            });

            // Parent-hash sets left empty by this pass or by earlier pulls are pruned last, after
            // all removals.
            previousHash.entrySet().parallelStream().forEach((en) -> {
                if (en.getValue().isEmpty()) {
                    previousHash.remove(en.getKey());
                }
            });

        }

    }

}
