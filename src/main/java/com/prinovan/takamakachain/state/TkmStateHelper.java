/*
 * Builds, deep-copies and updates the per-epoch bookkeeping beans of the chain state, and records
 * each block delivered by an overflow key. The factory methods return beans with zero amounts or
 * empty maps. The deep-copy methods run every structure through TkmTextUtils JSON serialization
 * and parse it back. pushOverflow reads the operational record for the chain state's current epoch
 * and credits the block's coinbase and fee shares to the main key behind the delivering overflow
 * key, or freezes them once that key has passed the block limit. It then returns the matching
 * coinbase transaction. getDefaultCSB loads a chain state bean from a JSON file in the application
 * directory.
 */
package com.prinovan.takamakachain.state;

import com.google.gson.Gson;
import com.prinovan.takamakachain.block.InternalBlockBeanHelper;
import com.prinovan.takamakachain.block.TkmProposedKey;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.NodeManagerUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Has only static methods and no fields, so it holds no state between calls; pushOverflow changes
 * the chain state object that it is passed.
 */
public class TkmStateHelper{

    /**
     * The record for the address has ten zero BigInteger amounts and a zero count, built through
     * the all-arguments constructor; initMRI makes the same zeroed record through setters.
     */
    public static MainRecordBeanInternal getNewMainRecordBeanInternal(String mainUrl64Addr){
        return new MainRecordBeanInternal(mainUrl64Addr, 
                                BigInteger.ZERO, 
                                BigInteger.ZERO, 
                                BigInteger.ZERO,
                                BigInteger.ZERO, 
                                BigInteger.ZERO, 
                                BigInteger.ZERO, 
                                BigInteger.ZERO,
                                BigInteger.ZERO, 
                                BigInteger.ZERO, 
                                BigInteger.ZERO, 
                                0);
    }

    public static OverflowBlockCounterBean getNewOverflowBlockCounterBean(String overflowUrl64Addr, String mainUrl64Addr) {
        return new OverflowBlockCounterBean(overflowUrl64Addr, mainUrl64Addr);
    }

    /**
     * Both maps start empty instead of null.
     */
    public static MainRecordBean getNewMainRecordBean(int epoch, int slot, String uid) {
        return new MainRecordBean(epoch, 
                slot, 
                uid, 
                new ConcurrentSkipListMap<>(), 
                new ConcurrentSkipListMap<>());
    }

    public static OneThirdRecord getNewOneThirdRecord(int epoch, int slot, String uid, String epochSeed){
        return new OneThirdRecord(epoch, slot, uid, epochSeed);
    }

    /**
     * The map has one entry, keyed by the same epoch that is stored inside its record.
     */
    public static ConcurrentSkipListMap<Integer, OneThirdRecord> getNewOneThirdRecordMap(int epoch, int slot, String uid, String epochSeed){
        ConcurrentSkipListMap<Integer, OneThirdRecord> otrm = new ConcurrentSkipListMap<>();
        otrm.put(epoch, getNewOneThirdRecord(epoch, slot, uid, epochSeed));
        return otrm;
    }

    /**
     * Copies by writing the whole map to JSON and parsing it back, so the copy holds only what the
     * JSON form carries; each call costs a full serialization of the map.
     */
    public static ConcurrentSkipListMap<Integer, MainRecordBean> deepCopyOperationalState(ConcurrentSkipListMap<Integer, MainRecordBean> listOfMainRecordBean){
        String toJsonMainRecordBeanList = TkmTextUtils.toJsonMainRecordBeanList(listOfMainRecordBean);
        ConcurrentSkipListMap<Integer, MainRecordBean> listMainRecordBeanFromJson
                                                    = TkmTextUtils.getListMainRecordBeanFromJson(toJsonMainRecordBeanList);
        return listMainRecordBeanFromJson;
    }

    /**
     * Makes the same JSON round trip as deepCopyOperationalState, for a single record.
     */
    public static OneThirdRecord deepCopyOneThirdRecord(OneThirdRecord oldOtr){
        String newOtrJson = TkmTextUtils.toJson(oldOtr);
        OneThirdRecord oneThirdRecordFromJson = TkmTextUtils.getOneThirdRecordFromJson(newOtrJson);
        return oneThirdRecordFromJson;
    }

    /**
     * Makes a JSON round trip of a string map.
     */
    public static ConcurrentSkipListMap<String, String> deepCopyStringToStringMap(ConcurrentSkipListMap<String, String> map){
        String toJsonStringToStringMap = TkmTextUtils.toJsonStringToStringMap(map);
        ConcurrentSkipListMap<String, String> listMapStringToStringJson = 
                TkmTextUtils.getListMapStringToStringJson(toJsonStringToStringMap);
        return listMapStringToStringJson;
    }

    /**
     * Makes a JSON round trip of the epoch-keyed one-third record map.
     */
    public static ConcurrentSkipListMap<Integer, OneThirdRecord> deepCopyOneThirdRecordMap(ConcurrentSkipListMap<Integer, OneThirdRecord> oldOtrm){
        String newOtrJson = TkmTextUtils.toJsonOneThirdRecordList(oldOtrm);
        ConcurrentSkipListMap<Integer, OneThirdRecord> oneThirdRecordFromJson = 
                TkmTextUtils.getListOneThirdRecordBeanFromJson(newOtrJson);
        return oneThirdRecordFromJson;
    }
    
    /**
     * Makes a JSON round trip of the proposed-key map, keyed by string.
     */
    public static ConcurrentSkipListMap<String, TkmProposedKey> deepCopyTkmProposedKeyMap(ConcurrentSkipListMap<String, TkmProposedKey> oldProposedKeys){
        String proposedKeysJson = TkmTextUtils.toJsonTkmProposedKeyList(oldProposedKeys);
        ConcurrentSkipListMap<String, TkmProposedKey> proposedKeysFromJson = 
                TkmTextUtils.getListMapTkmProposedKeyFromJson(proposedKeysJson);
        return proposedKeysFromJson;
    }

    /**
     * Like getNewOneThirdRecordMap, but the single epoch-keyed entry is a fresh MainRecordBean
     * with empty maps.
     */
    public static ConcurrentSkipListMap<Integer, MainRecordBean> getNewOneThirdReference(int epoch, int slot, String uid) {
        ConcurrentSkipListMap<Integer, MainRecordBean> oneTH = new ConcurrentSkipListMap<>();
        oneTH.put(epoch, getNewMainRecordBean(epoch, slot, uid));
        return oneTH;
    }

    /**
     * Makes a JSON round trip of the map from a string to its set of integers, using the VRF
     * distribution serializers.
     */
    public static ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> deepCopyCurrentEpochSlotDistribution(
                            ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> cesd){
        String toJsonVrfDistributionBeanList = TkmTextUtils.toJsonVrfDistributionBeanList(cesd);
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> listMapVrfDistributionBeanFromJson
                                        = TkmTextUtils.getListMapVrfDistributionBeanFromJson(toJsonVrfDistributionBeanList);
        return listMapVrfDistributionBeanFromJson;
    }
    
    /**
     * Splits the block reward between the node and the holder, writes it into the current epoch's
     * operational record under the main key, and builds the coinbase that pays it. When the
     * overflow key is still under BLOCK_PENATY_LIMIT the shares are credited and the coinbase
     * carries them. Past the limit they go to frozen fields, penalty slots are added, and the
     * coinbase pays zero. Returns null when the epoch record is missing or when any exception
     * occurs.
     */
    public static InternalTransactionBean pushOverflow(TkmCSBS chainState, KeyWriterStatusBean kwSB, 
            String overflowAddrUrl64, String ephemeralPublicKey, BigInteger greenFee, BigInteger redFee ){
        InternalTransactionBean coinbase = null;
        MainRecordBean epochOperationalRecord = null;
        // These hold the outcome chosen in the branches below; hasPenalty alone decides which
        // coinbase is built at the end.
        int penaltySlots = 0;
        boolean hasPenalty = false;
        try{
            //node gets 20% of the fees, the holder the rest
            BigInteger nodeRedFee = redFee.multiply(new BigInteger("20"))
                                          .divide(new BigInteger("100"));
            // The holder gets the remainder, so the unit lost to integer truncation goes to the
            // holder: with redFee 7 the node gets 7*20/100 = 1 and the holder gets 6.
            BigInteger holderRedFee = redFee.subtract(nodeRedFee);

            BigInteger nodeGreenFee = greenFee.multiply(new BigInteger("20"))
                                             .divide(new BigInteger("100"));
            BigInteger holderGreenFee = greenFee.subtract(nodeGreenFee);
            // Multiplying by BLOCK_COINBASE and dividing by it again leaves exactly
            // TkmTK.deciTK(2) as the node's coinbase share; if BLOCK_COINBASE were zero the divide
            // would throw, and the catch would return null.
            BigInteger nodeCoinbase = DefaultInitParameters.BLOCK_COINBASE.multiply(TkmTK.deciTK(2))
                                        .divide(DefaultInitParameters.BLOCK_COINBASE);
            // The holder's coinbase share is whatever the node's fixed share leaves of the block
            // coinbase.
            BigInteger holderCoinbase = DefaultInitParameters.BLOCK_COINBASE.subtract(nodeCoinbase);
            // Every amount in this call is recorded under the main key that kwSB links to the
            // overflow key, while the block counter stays keyed by the overflow key itself.
            String mainAddrUrl64 = NodeManagerUtils.getMainKeyUrl64FromOverflow(overflowAddrUrl64, kwSB );
            if(!StringUtils.isBlank(mainAddrUrl64)){
                TkmSignUtils.fromB64UrlToHEX(mainAddrUrl64);
            }
            if(!StringUtils.isBlank(overflowAddrUrl64)){
                TkmSignUtils.fromB64UrlToHEX(overflowAddrUrl64);
            }
            ConcurrentSkipListMap<String, MainRecordBeanInternal> urlMainRecords ;
            ConcurrentSkipListMap<String, OverflowBlockCounterBean> urlOverflowCounter ;
            // If getOperationalRecord() returns null, the dereference here throws, and the outer
            // catch returns null.
            epochOperationalRecord = chainState.getOperationalRecord().get(chainState.getEpoch());
            if(epochOperationalRecord != null){
                urlMainRecords = epochOperationalRecord.getUrlMainRecords();
                urlOverflowCounter = epochOperationalRecord.getUrlOverflowCounter();
                // With no main-record map for the epoch, a fresh map and a zeroed record are made,
                // so each amount is set directly and not added.
                if(urlMainRecords == null){
                    //we dont have anything of the current epoch,
                    urlMainRecords = new ConcurrentSkipListMap<>();
                    //init a new one.
                    MainRecordBeanInternal mri = initMRI(mainAddrUrl64);
                    // With no counter map either, this is the first counted block of the epoch, so
                    // the counter starts at 1 and no penalty check is made.
                    if(urlOverflowCounter == null){
                        hasPenalty = false;
                        urlOverflowCounter = new ConcurrentSkipListMap<>();
                        OverflowBlockCounterBean obc = initOBC(overflowAddrUrl64, mainAddrUrl64);
                        //first block delivered by this overflow key
                        obc.setDeliveredBlocks(1);
                        urlOverflowCounter.put(overflowAddrUrl64, obc);
                        //we update the map.
                        mri.setHolderCoinbase(holderCoinbase);
                        mri.setHolderGreenFee(holderGreenFee);
                        mri.setHolderRedFee(holderRedFee);
                        mri.setNodeCoinbase(nodeCoinbase);
                        mri.setNodeGreenFee(nodeGreenFee);
                        mri.setNodeRedFee(nodeRedFee);
                        urlMainRecords.put(mainAddrUrl64, mri);
                    }else{
                        // An overflow key that is not in the counter map starts from zero, then
                        // gets the same +1 as a known key.
                        OverflowBlockCounterBean obc = urlOverflowCounter.get(overflowAddrUrl64);
                        if(obc == null){
                            obc = initOBC(overflowAddrUrl64, mainAddrUrl64);
                        }
                        // Strict less-than: when the limit is L, a key holding L-1 blocks is still
                        // rewarded and moves to L, and its next block finds L and is penalized;
                        // each overflow key therefore gets L rewarded blocks per epoch record.
                        if(obc.getDeliveredBlocks() < DefaultInitParameters.BLOCK_PENATY_LIMIT){
                            hasPenalty = false;
                            //Not yet to the limit
                            int blocks = obc.getDeliveredBlocks() +1;
                            obc.setDeliveredBlocks(blocks); //add one block
                            urlOverflowCounter.put(overflowAddrUrl64, obc);
                            mri.setHolderCoinbase(holderCoinbase);
                            mri.setHolderGreenFee(holderGreenFee);
                            mri.setHolderRedFee(holderRedFee);
                            mri.setNodeCoinbase(nodeCoinbase);
                            mri.setNodeGreenFee(nodeGreenFee);
                            mri.setNodeRedFee(nodeRedFee);
                            urlMainRecords.put(mainAddrUrl64, mri);
                        }else{
                            //Past the threshold.
                            hasPenalty = true;
                            int blocks = obc.getDeliveredBlocks() +1;
                            obc.setDeliveredBlocks(blocks); //add one block
                            urlOverflowCounter.put(overflowAddrUrl64, obc);
                            // A penalized block records no coinbase share at all, and its fee
                            // shares go to the frozen fields only.
                            mri.setHolderGreenFrozenFee(holderGreenFee);
                            mri.setHolderRedFrozenFee(holderRedFee);
                            mri.setNodeGreenFrozenFee(nodeGreenFee);
                            mri.setNodeRedFrozenFee(nodeRedFee);
                            // A fresh record gets exactly 2 penalty slots.
                            penaltySlots = 2;
                            mri.setPenaltySlots(penaltySlots);
                            urlMainRecords.put(mainAddrUrl64, mri);
                        }
                    }
                }else{
                    // The epoch already has a main-record map, so the main key may already have a
                    // record to add to.
                    MainRecordBeanInternal mri = urlMainRecords.get(mainAddrUrl64);
                    if(mri == null){
                        // The main key has no record yet, so the branches below repeat the
                        // fresh-record logic above, setting values instead of adding them.
                        mri = initMRI(mainAddrUrl64);
                        if(urlOverflowCounter == null){
                            hasPenalty = false;
                            urlOverflowCounter = new ConcurrentSkipListMap<>();
                            OverflowBlockCounterBean obc = initOBC(overflowAddrUrl64, mainAddrUrl64);
                            //first block delivered by this overflow key
                            obc.setDeliveredBlocks(1);
                            urlOverflowCounter.put(overflowAddrUrl64, obc);
                            //we update the map.
                            mri.setHolderCoinbase(holderCoinbase);
                            mri.setHolderGreenFee(holderGreenFee);
                            mri.setHolderRedFee(holderRedFee);
                            mri.setNodeCoinbase(nodeCoinbase);
                            mri.setNodeGreenFee(nodeGreenFee);
                            mri.setNodeRedFee(nodeRedFee);
                            urlMainRecords.put(mainAddrUrl64, mri);
                        }else{
                            // The counter lookup, the default for an unknown key and the limit
                            // test work as in the fresh-map case above.
                            OverflowBlockCounterBean obc = urlOverflowCounter.get(overflowAddrUrl64);
                            if(obc == null){
                                obc = initOBC(overflowAddrUrl64, mainAddrUrl64);
                            }
                            if(obc.getDeliveredBlocks() < DefaultInitParameters.BLOCK_PENATY_LIMIT){
                                hasPenalty = false;
                                //Not yet to the limit
                                int blocks = obc.getDeliveredBlocks() +1;
                                obc.setDeliveredBlocks(blocks); //add one block
                                urlOverflowCounter.put(overflowAddrUrl64, obc);
                                mri.setHolderCoinbase(holderCoinbase);
                                mri.setHolderGreenFee(holderGreenFee);
                                mri.setHolderRedFee(holderRedFee);
                                mri.setNodeCoinbase(nodeCoinbase);
                                mri.setNodeGreenFee(nodeGreenFee);
                                mri.setNodeRedFee(nodeRedFee);
                                urlMainRecords.put(mainAddrUrl64, mri);
                            }else{
                                //Past the threshold.
                                hasPenalty = true;
                                int blocks = obc.getDeliveredBlocks() +1;
                                obc.setDeliveredBlocks(blocks); //add one block
                                urlOverflowCounter.put(overflowAddrUrl64, obc);
                                mri.setHolderGreenFrozenFee(holderGreenFee);
                                mri.setHolderRedFrozenFee(holderRedFee);
                                mri.setNodeGreenFrozenFee(nodeGreenFee);
                                mri.setNodeRedFrozenFee(nodeRedFee);
                                penaltySlots = 2;
                                mri.setPenaltySlots(penaltySlots);
                                urlMainRecords.put(mainAddrUrl64, mri);
                            }
                        }
                    }else{
                        //We got a mri, update
                        if(urlOverflowCounter == null){
                            hasPenalty = false;
                            urlOverflowCounter = new ConcurrentSkipListMap<>();
                            OverflowBlockCounterBean obc = initOBC(overflowAddrUrl64, mainAddrUrl64);
                            //first block delivered by this overflow key
                            obc.setDeliveredBlocks(1);
                            urlOverflowCounter.put(overflowAddrUrl64, obc);
                            //we update the map.
                            BigInteger newValue = mri.getHolderCoinbase().add(holderCoinbase);
                            mri.setHolderCoinbase(newValue);
                            newValue = mri.getHolderGreenFee().add(holderGreenFee);
                            mri.setHolderGreenFee(newValue);
                            newValue = mri.getHolderRedFee().add(holderRedFee);
                            mri.setHolderRedFee(newValue);
                            newValue = mri.getNodeCoinbase().add(nodeCoinbase);
                            mri.setNodeCoinbase(newValue);
                            newValue = mri.getNodeGreenFee().add(nodeGreenFee);
                            mri.setNodeGreenFee(newValue);
                            newValue = mri.getNodeRedFee().add(nodeRedFee);
                            mri.setNodeRedFee(newValue);
                            urlMainRecords.put(mainAddrUrl64, mri);
                        }else{
                            // Counting works as above, but the amounts are added to the existing
                            // totals, not set.
                            OverflowBlockCounterBean obc = urlOverflowCounter.get(overflowAddrUrl64);
                            if(obc == null){
                                obc = initOBC(overflowAddrUrl64, mainAddrUrl64);
                            }
                            if(obc.getDeliveredBlocks() < DefaultInitParameters.BLOCK_PENATY_LIMIT){
                                hasPenalty = false;
                                //Not yet to the limit
                                int blocks = obc.getDeliveredBlocks() + 1;
                                obc.setDeliveredBlocks(blocks); //add one block
                                urlOverflowCounter.put(overflowAddrUrl64, obc);
                                BigInteger newValue = mri.getHolderCoinbase().add(holderCoinbase);
                                mri.setHolderCoinbase(newValue);
                                newValue = mri.getHolderGreenFee().add(holderGreenFee);
                                mri.setHolderGreenFee(newValue);
                                newValue = mri.getHolderRedFee().add(holderRedFee);
                                mri.setHolderRedFee(newValue);
                                newValue = mri.getNodeCoinbase().add(nodeCoinbase);
                                mri.setNodeCoinbase(newValue);
                                newValue = mri.getNodeGreenFee().add(nodeGreenFee);
                                mri.setNodeGreenFee(newValue);
                                newValue = mri.getNodeRedFee().add(nodeRedFee);
                                mri.setNodeRedFee(newValue);
                                urlMainRecords.put(mainAddrUrl64, mri);
                            }else{
                                //Past the threshold.
                                hasPenalty = true;
                                int blocks = obc.getDeliveredBlocks() + 1;
                                obc.setDeliveredBlocks(blocks); //add one block
                                urlOverflowCounter.put(overflowAddrUrl64, obc);
                                // Frozen fees build up the same way as the credited ones: a record
                                // holding 5 frozen holder green fee that takes a penalized block
                                // with a holder share of 3 ends at 8.
                                BigInteger newValue = 
                                        mri.getHolderGreenFrozenFee().add(holderGreenFee);
                                mri.setHolderGreenFrozenFee(newValue);
                                newValue = mri.getHolderRedFrozenFee().add(holderRedFee);
                                mri.setHolderRedFrozenFee(newValue);
                                newValue = mri.getNodeGreenFrozenFee().add(nodeGreenFee);
                                mri.setNodeGreenFrozenFee(newValue);
                                newValue = mri.getNodeRedFrozenFee().add(nodeRedFee);
                                mri.setNodeRedFrozenFee(newValue);
                                // Penalty slots grow by 2 for each penalized block, so a record at
                                // 2 moves to 4; the fresh-record branches set 2.
                                penaltySlots = mri.getPenaltySlots() + 2;
                                mri.setPenaltySlots(penaltySlots);
                                urlMainRecords.put(mainAddrUrl64, mri);
                            }
                        }
                    }
                }
                // The maps are stored back because the branches above may have replaced a null map
                // with a new one.
                epochOperationalRecord.setUrlMainRecords(urlMainRecords);
                epochOperationalRecord.setUrlOverflowCounter(urlOverflowCounter);
                if(chainState.getOperationalRecord() == null){
                    //init
                    chainState.setOperationalRecord(new ConcurrentSkipListMap<>());
                }
                // The record is stored again under the current epoch key, so it can be found even
                // if the operational map was just created.
                chainState.getOperationalRecord().put(chainState.getEpoch(), epochOperationalRecord);
                // The coinbase follows the outcome of this block alone, even if the record already
                // holds penalty slots from earlier blocks.
                if(!hasPenalty){
                    // The unpenalized message carries the full coinbase and both full fees, with
                    // zeros in the last three arguments.
                    String message = InternalBlockBeanHelper.getCoinBaseMessage(
                        DefaultInitParameters.BLOCK_COINBASE, 
                        greenFee, 
                        redFee, 
                        BigInteger.ZERO, 
                        BigInteger.ZERO, 
                        0);
                    // The green amount is the whole block coinbase plus the whole green fee, not
                    // only one share, and the red amount is the whole red fee; the timestamp is
                    // the chain state's slot time, read as milliseconds by Date.
                    coinbase = BuilderITB.coinBase(
                            /* publicKeyUrl64String */ ephemeralPublicKey,
                            /* epoch */ chainState.getEpoch(), 
                            /* slot */ chainState.getSlot(), 
                            /* greenFee */ greenFee.add(DefaultInitParameters.BLOCK_COINBASE),
                            /* redFee */ redFee, 
                            /* controlMessage */ message, 
                            /* timestamp */ new Date(chainState.getSlotTime())
                    );
                    return coinbase;
                }else{
                    // The penalized message carries zero coinbase and zero in the first fee pair,
                    // moves greenFee and redFee to the second pair, and passes the literal 2 used
                    // as the per-block penalty.
                    String message = InternalBlockBeanHelper.getCoinBaseMessage(
                        BigInteger.ZERO, 
                        BigInteger.ZERO, 
                        BigInteger.ZERO, 
                        greenFee, 
                        redFee, 
                        2);
                    // A penalized block pays nothing through its coinbase; the fees stay only as
                    // frozen amounts in the operational record.
                    coinbase = BuilderITB.coinBase(
                            /* publicKeyUrl64String */ ephemeralPublicKey,
                            /* epoch */ chainState.getEpoch(), 
                            /* slot */ chainState.getSlot(), 
                            /* greenFee */ BigInteger.ZERO,
                            /* redFee */ BigInteger.ZERO, 
                            /* controlMessage */ message, 
                            /* timestamp */ new Date(chainState.getSlotTime())
                    );
                    return coinbase;
                }
            }else{
                // Callers get null, the same result as a thrown exception, so a null return does
                // not tell the two failures apart.
                String errMsg = "Operational Record must be initialized and exist for "
                        + "the given epoch or something has gone horribly wrong";
                System.out.println(errMsg);
                Log.log(Level.SEVERE , errMsg);
                return null;
            }
        }catch(Exception ex){
            // Any exception met along the way, including one from the state getters or the
            // transaction builder, is printed and logged, and null is returned. Changes already
            // made to the epoch record before the throw are not undone.
            ex.printStackTrace();
            Log.logStacktrace(Level.SEVERE , ex);
            return null;
        }
    }

    /***
     * Initialize a Main Record Bean in order to be included to the operational state.
     * @param mainUrl64Addr
     * @return 
     */
    private static MainRecordBeanInternal initMRI(String mainUrl64Addr){
        // All ten amount fields begin at zero, so the add calls in pushOverflow's accumulating
        // branches start from zero; fields that a block does not touch, such as the frozen fees on
        // a rewarded block, also stay at zero.
        MainRecordBeanInternal mri = new MainRecordBeanInternal();
        mri.setHolderCoinbase(BigInteger.ZERO);
        mri.setHolderGreenFee(BigInteger.ZERO);
        mri.setHolderGreenFrozenFee(BigInteger.ZERO);
        mri.setHolderRedFee(BigInteger.ZERO);
        mri.setHolderRedFrozenFee(BigInteger.ZERO);
        mri.setMainUrl64Addr(mainUrl64Addr);
        mri.setNodeCoinbase(BigInteger.ZERO);
        mri.setNodeGreenFee(BigInteger.ZERO);
        mri.setNodeGreenFrozenFee(BigInteger.ZERO);
        mri.setNodeRedFee(BigInteger.ZERO);
        mri.setNodeRedFrozenFee(BigInteger.ZERO);
        mri.setPenaltySlots(0);
        return mri;
    }

    /**
     * The count is set to zero explicitly, so the +1 that pushOverflow applies right after makes a
     * key's first counted block equal 1, matching the counters that start directly at 1.
     */
    private static OverflowBlockCounterBean initOBC(String overflowAddrUrl64, String mainAddrUrl64) {
        OverflowBlockCounterBean obc = new OverflowBlockCounterBean(overflowAddrUrl64, mainAddrUrl64);
        obc.setDeliveredBlocks(0);
        return obc;
    }

    /**
     * Reads the JSON file, parses it with Gson into a ChainStateBean, prints it pretty to standard
     * output, and returns it.
     */
    public static ChainStateBean getDefaultCSB() {
        try {
            Path slotDirectory = FileHelper.getDefaultApplicationDirectoryPath();
            // The file name is fixed as defaultState.state inside the default application
            // directory.
            Path statePath = Paths.get(slotDirectory.toString(), "defaultState" + ".state");
            Gson gs = new Gson();
            String readedGson = FileHelper.readStringFromFile(statePath);
            // Gson builds the bean by reflection from the JSON fields; JSON parse errors are
            // unchecked and are not caught here.
            ChainStateBean defaultCSB = gs.fromJson(readedGson, ChainStateBean.class);
            System.out.println(TkmTextUtils.prettyPrintCSB(defaultCSB));
            return defaultCSB;
        } catch (FileNotFoundException ex) {
            // Only a missing file is caught: it is logged as SEVERE with no message, and the
            // method then returns null.
            Logger.getLogger(TkmStateHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
