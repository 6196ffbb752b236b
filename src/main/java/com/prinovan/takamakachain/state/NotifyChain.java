/*
 * Drives the local chain state slot by slot. It can build a fresh test chain from genesis
 * transactions, or reload the stored state and advance it once. On each nextBlock call it compares
 * the wall-clock slot with the stored slot, then forges a block, skips ahead or asks for a chain
 * update. State is shared through the TkmCSBS singleton, the transaction queue and the kwgs field.
 * Forging and skipping hold one static lock, so only one thread at a time does either.
 */
package com.prinovan.takamakachain.state;

import com.prinovan.takamakachain.block.BlockValidityBean;
import com.prinovan.takamakachain.block.utils.BlockSortedQueue;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.support.ChainInitiator;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.directConnect.DCSupport;
import com.prinovan.takamakachain.utils.directConnect.ServerSideRequestAccepter;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTboxQueue;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.util.Date;

public class NotifyChain {
    /**
     * Each public method overwrites this before reading it, so no method depends on the value
     * another left behind.
     */
    private KeyWriterGlobalStatus kwgs;
    /**
     * Static, so the lock is shared by every NotifyChain instance, not just one object.
     */
    private static final Object FORGE_LOCK = new Object();


    /**
     * Wipes the chain files and builds block 0 from transactions made for the configured block
     * cipher. It then replays slots from the simulation date until the slot time passes the wall
     * clock.
     */
    public void initChain() throws ClassNotFoundException {
        ChainInitiator.cleanChainFiles();
        TransactionBox[] initialTransactions = null;
        switch (DefaultInitParameters.EPHEMERAL_BLOCK_CYPHER) {
            case BCQTESLA_PS_1:
                initialTransactions = ChainInitiator.initBlock0Test(DefaultInitParameters.SIMULATION_DATE, 0, 0);
                break;
            case Ed25519BC:
                initialTransactions = ChainInitiator.initBlock0TestED(DefaultInitParameters.SIMULATION_DATE, 0, 0);
        }
        TkmCSBS.i().setStartDate(DefaultInitParameters.SIMULATION_DATE);
        kwgs = ChainManager.initEmptyChain(initialTransactions);
        ChainManager.createFirstBlockInternalTest(kwgs, initialTransactions, DefaultInitParameters.SIMULATION_DATE);
        Date proposed = new Date(TkmCSBS.i().getSlotTime());
        Date current;
        // current is read at the start of a pass and proposed after the advance. So with slot
        // times S, S+1, S+2 and a clock reading between S+1 and S+2, the loop stops once proposed
        // reaches S+2.
        do {
            current = new Date();
            TransactionBox[] tboxQueue = TkmTboxQueue.i().getTboxQueue();
            kwgs = TkmOperations.goToNextStatus(kwgs, tboxQueue,
                    TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(),
                    TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
            // The block is dated with the state's slot time, not the wall clock, so replayed
            // blocks fall in their own slots.
            BlockValidityBean bvb = ChainManager.gotToNextAndPersistWithBlockTest(kwgs, tboxQueue, new Date(TkmCSBS.i().getSlotTime()));
            if (!bvb.isValid()) {
                F.rb(bvb.getError());
            }
            proposed = new Date(TkmCSBS.i().getSlotTime());

            System.out.println("proposed " + proposed);
            System.out.println("current  " + current);
        } while (current.getTime() >= proposed.getTime());
    }


    public void startServerReceiver() {
        ServerSideRequestAccepter.i();
        ServerSideRequestAccepter.i().acceptConnections();
    }

    /**
     * Starts from the stored default state, advances it once with an empty transaction array and
     * persists the resulting block.
     */
    public void loadChain() {
        System.out.println("com.prinovan.takamakachain.state.NotifyChain.loadChain()");
        TransactionBox[] tb = new TransactionBox[0];
        KeyWriterGlobalStatus defaultKWGS = TkmCSBS.i().loadDefault();
        kwgs = TkmOperations.goToNextStatus(defaultKWGS, tb,
                TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(),
                TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());


        BlockValidityBean bvb = ChainManager.gotToNextAndPersistWithBlock(kwgs, tb);
        if (!bvb.isValid()) {
            F.rb(bvb.getError());
        }
    }


    /**
     * Each call advances the stored status by one slot, then chooses an action by how far the wall
     * clock is ahead of it.
     */
    public void nextBlock() {
        //=====GET SOME DATABASEUIDD , BLOCKHEADERHASH , SLOT ,EPOCH etc
        kwgs = TkmCSBS.i().loadDefault();
        //=====GET CURRENT TIME
        ESBean current = TkmTimeUtils.getCurrent();
        ESBean esBean = new ESBean(TkmCSBS.i());
        ESBean nextESB = TkmTimeUtils.sum(esBean, 1);
        //=====TRY SAVING THE NEW NEXTSTATUS
        TkmCSBS.i().goToNextStatus(nextESB,false);


        F.g("IS MINER!!! NOW!!!");
        //=====FIND OUT WHAT TO DO
        int chainCurrent = current.epoch * DefaultInitParameters.SLOT_PER_EPOCH.intValue() + current.slot; //target current
        // This reads the status already advanced above, so local counts the new slot.
        int local = TkmCSBS.i().getEpoch() * DefaultInitParameters.SLOT_PER_EPOCH.intValue() + TkmCSBS.i().getSlot();
        int slotDif = chainCurrent - local;
        // A gap below 2400 slots forges, 2400 to 11999 skips, and anything larger asks for an
        // update.
        if (slotDif < 2400) {
            //=====CREATE BLOCK
            System.out.println("miner");
            // the queue is drained only for a block to forge: a slot whose block exists keeps it
            TransactionBox[] tboxQueue = blockExists(current, esBean) ? new TransactionBox[0] : TkmTboxQueue.i().getTboxQueue();
            kwgs = TkmOperations.goToNextStatus(kwgs, tboxQueue,
                    TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(),
                    TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
            // If the guarded branch below does not run, this fresh bean's isValid result decides
            // whether the queue is refilled.
            BlockValidityBean bvb = new BlockValidityBean();
            synchronized (FORGE_LOCK) {
                // Both conditions are checked again inside the lock, because another thread may
                // have forged this slot since the earlier blockExists check.
                if (TkmTimeUtils.canMine() && !blockExists(current,esBean)) {
                    bvb = ChainManager.gotToNextAndPersistWithBlock(kwgs, tboxQueue);
                    if (!bvb.isValid()) {
                        F.rb(bvb.getError());
                    }
                    // Reloading keeps kwgs in step with what was just persisted.
                    kwgs = TkmCSBS.i().loadDefault();
                }
            }
            if (!bvb.isValid()) {
                // no block took the drained transactions: getBySith puts each back in the queue
                for (TransactionBox tbox : tboxQueue) {
                    TkmTboxQueue.i().getBySith(tbox.getSingleInclusionTransactionHash());
                }
            }
        } else if (slotDif < 12000) {
            //=====SKIP STATE + SEARCH FOR BLOCKHEADER
            synchronized (FORGE_LOCK) {
                F.gbg("SKIPPING");
                skipStateAndSearch();
            }
        } else {
            // Past the skipping range, the node asks for a chain update instead of producing
            // blocks.
            DCSupport.requestChainUpdate();
            F.gbg("OUT OF SKIPPING RANGE");
        }
    }

    /**
     * Returns true exactly when the wall-clock epoch and slot equal the stored state's epoch and
     * slot.
     */
    private static Boolean blockExists(ESBean timeCurrent, ESBean stateCurrent){
        Boolean result= false;
        if(timeCurrent.epoch==stateCurrent.epoch && timeCurrent.slot==stateCurrent.slot){
            TkmCSBS.i().getProposedKeys();
            result= true;
        }
        return result;
    }
    /**
     * Marks the stored state as skipped with a null block hash and saves it before advancing. That
     * way the next status is built with the skip flag set.
     */
    private void skipStateAndSearch() {
        TkmCSBS.i().loadDefault();
        DCSupport.requestChainUpdate();
        ESBean current = TkmTimeUtils.getCurrent();
        // This gap is computed the same way as in nextBlock, after the reload and update request.
        int chainCurrent = current.epoch * DefaultInitParameters.SLOT_PER_EPOCH.intValue() + current.slot; //target current
        int local = TkmCSBS.i().getEpoch() * DefaultInitParameters.SLOT_PER_EPOCH.intValue() + TkmCSBS.i().getSlot();
        int slotDif = chainCurrent - local;
        System.out.println("============================SKIPPED STATE=================================");
        TkmCSBS.i().setSkippedState(true);
        TkmCSBS.i().setBlockHash(null);
        System.out.println("saving csb");
        TkmCSBS.i().saveCSB();
        ESBean esBean = new ESBean(TkmCSBS.i());
        ESBean nextESB = TkmTimeUtils.sum(esBean, 1);
        TkmCSBS.i().goToNextStatus(nextESB,true);
        // At most one queued block, the top one, is loaded per call.
        if(!BlockSortedQueue.i().isEmpty()){
            F.b("consuming blocks");
            ChainManager.loadBlock(BlockSortedQueue.i().getTopBlock());
        }
    }

}
