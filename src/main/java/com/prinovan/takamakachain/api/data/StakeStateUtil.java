package com.prinovan.takamakachain.api.data;

import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.StakeUndoBean;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;

import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds JSON answers on the stakes, accepted bets and stake undo records of one holder. It reads
 * the snapshot of the previous slot, not the live state.
 */
public class StakeStateUtil {
    
    /**
     * A blank address is not converted. The lookup then runs with an empty key set instead of one
     * holder key.
     */
    public static String getStakes(String address) {
        // address param must be in b64-url encoded, we will convert to hex here.
        String result = ""; // json datastructure in hex
        String hexKey = "";
        if (!StringUtils.isBlank(address)) {
            hexKey = TkmSignUtils.fromB64UrlToHEX(address);
        }
        
        result = hexKey == null ? "" : retrieveStakes(hexKey);
        
        return result; // notice that the json extract here is in HEX format
    }

    private static String retrieveStakes(String hexKey) {
        String result = "";
        
        // get the last known epoch
        // this is the reference snapshot
        // we are getting information from the PREVIOUS slot
        int epoch = TkmCSBS.i().getEpoch();
        int slot = TkmCSBS.i().getPreviousSlot();
        // Slot and database name both come from the previous slot. Below, only the epoch is
        // stepped back when the live slot is 0. At epoch 0 it stays 0.
        String uid = TkmCSBS.i().getPreviousDatabaseName();
        
        // force to get last snapshot if we are in the first slot of an epoch
        if ((TkmCSBS.i().getSlot() == 0) && (epoch > 0))
            epoch--;
        
        // The set keeps at most one key, and none when the address was blank.
        ConcurrentSkipListSet<String> hexKeys = new ConcurrentSkipListSet<>();
        if (! StringUtils.isBlank(hexKey))
            hexKeys.add(hexKey);
        
        ConcurrentSkipListSet<StakeDataBean> holderStakesAtPointInTime = 
                TkmStakeBeanHelper.getHolderStakesAtPointInTime(
                        epoch, slot, uid, hexKeys);
        // The routes turn an empty string from the serializer into the error body.
        result = TkmTextUtils.toJsonStakeDataBeanListSet(holderStakesAtPointInTime);
        
        return result;
    }
    
    
    /**
     * Same address handling as getStakes.
     */
    public static String getAcceptedBets(String address) {
        // address param must be in b64-url encoded, we will convert to hex here.
        String result = ""; // json datastructure in hex
        String hexKey = "";
        if (!StringUtils.isBlank(address)) {
            hexKey = TkmSignUtils.fromB64UrlToHEX(address);
        }
        
        result = hexKey == null ? "" : retrieveAcceptedBets(hexKey);
        
        return result; // notice that the json extract here is in HEX format
    }

    /**
     * Same snapshot choice and key rules as retrieveStakes.
     */
    private static String retrieveAcceptedBets(String hexKey) {
        String result = "";
        
        // get the last known epoch
        // this is the reference snapshot
        // we are getting information from the PREVIOUS slot
        int epoch = TkmCSBS.i().getEpoch();
        int slot = TkmCSBS.i().getPreviousSlot();
        String uid = TkmCSBS.i().getPreviousDatabaseName();
        
        // force to get last snapshot if we are in the first slot of an epoch
        if ((TkmCSBS.i().getSlot() == 0) && (epoch > 0))
            epoch--;
        
        ConcurrentSkipListSet<String> hexKeys = new ConcurrentSkipListSet<>();
        if (! StringUtils.isBlank(hexKey))
            hexKeys.add(hexKey);
        
        ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBets = 
                TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(
                        epoch, slot, uid, hexKeys);
        result = TkmTextUtils.toJsonAcceptedBetByHolderList(acceptedBets);
        
        return result;
    }
    
   
    /**
     * Same address handling as getStakes.
     */
    public static String getStakeUndo(String address) {
        // address param must be in b64-url encoded, we will convert to hex here.
        String result = ""; // json datastructure in hex
        String hexKey = "";
        if (!StringUtils.isBlank(address)) {
            hexKey = TkmSignUtils.fromB64UrlToHEX(address);
        }
        
        result = hexKey == null ? "" : retrieveStakeUndo(hexKey);
        
        return result; // notice that the json extract here is in HEX format
    }

    /**
     * Same snapshot choice and key rules as retrieveStakes.
     */
    private static String retrieveStakeUndo(String hexKey) {
        String result = "";
        
        // get the last known epoch
        // this is the reference snapshot
        // we are getting information from the PREVIOUS slot
        int epoch = TkmCSBS.i().getEpoch();
        int slot = TkmCSBS.i().getPreviousSlot();
        String uid = TkmCSBS.i().getPreviousDatabaseName();
        
        // force to get last snapshot if we are in the first slot of an epoch
        if ((TkmCSBS.i().getSlot() == 0) && (epoch > 0))
            epoch--;
        
        ConcurrentSkipListSet<String> hexKeys = new ConcurrentSkipListSet<>();
        if (! StringUtils.isBlank(hexKey))
            hexKeys.add(hexKey);
        
        ConcurrentSkipListSet<StakeUndoBean> stakeUndoList = 
                TkmStakeBeanHelper.getStakeUndoAtPointInTime(
                        epoch, slot, uid, hexKeys);
        result = TkmTextUtils.toJsonStakeUndoListSet(stakeUndoList);
        
        return result;
    }
    
}
