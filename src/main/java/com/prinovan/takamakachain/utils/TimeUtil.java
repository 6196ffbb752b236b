/*
 * Drives the node's block schedule with three java.util.Timer threads. A reset timer fires at once
 * and then every ten minutes. Each reset run cancels the close and sync timers if they were
 * scheduled and builds fresh ones, which realigns them to the wall clock. The close timer calls
 * nextBlock() on the NotifyChain given to ticker at the :10 and :40 second marks. The sync timer
 * runs every 1.5 seconds: it asks a random peer for newer blocks and loads queued broadcast blocks
 * that follow the current state hash, but only while the second of the minute is in 15–24 or
 * 45–59.
 */
package com.prinovan.takamakachain.utils;

import com.prinovan.takamakachain.block.BlockBox;
import com.prinovan.takamakachain.block.utils.BlockSortedQueue;
import com.prinovan.takamakachain.block.utils.BlockSortedQueueBroadcast;
import com.prinovan.takamakachain.state.NotifyChain;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.utils.directConnect.DCSupport;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

public class TimeUtil {

    /**
     * Volatile because the reset task replaces it on the reset timer thread while stop() may read
     * it from another thread; a cancelled Timer rejects new tasks, so each reset creates a new
     * one.
     */
    private volatile Timer closeBlock = new Timer("closeBlock");
    private Timer reset = new Timer("reset");
    private volatile Timer syncBlock = new Timer("syncBlock");

    /**
     * Set once a timer has been scheduled, so the reset task cancels only timers that are actually
     * running tasks.
     */
    private boolean hasStarted = false;
    private boolean syncStarted = false;


    /**
     * @param input can be a transactionQuer or not
     * @throws Exception
     */
    public void ticker(final Object input) throws Exception {
        // Each run restarts both schedules from the current time; input is captured, so every new
        // close timer calls nextBlock() on the same object.
        TimerTask resetTask = new TimerTask() {
            @Override
            public void run() {
                System.out.println("timer reset at: " + new Timestamp(new Date().getTime()));
                if (closeBlock != null & hasStarted) {
                    closeBlock.cancel();
                    hasStarted = false;
                }
                if (syncBlock != null & syncStarted) {
                    syncBlock.cancel();
                    syncStarted = false;
                }
                blockTimer(input);
                syncTimer(null);

            }
        };

        // Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
        long period = 10 * 60 * 1000L;

        // A delay of 0 makes the first reset run at once, and that run is what first starts the
        // close and sync timers; fixed-rate keeps later resets on the 10-minute grid even if one
        // run starts late.
        reset.scheduleAtFixedRate(resetTask, 0L, period);
    }

    /**
     * if the input is from NotifyChain execute nextBlock() in Chain
     */
    private void blockTimer(final Object input) {
        try {

            // A new Timer is needed because the previous one may have been cancelled, and a
            // cancelled Timer rejects schedule().
            closeBlock = new Timer("closeBlock");
            //TimerTask is a task, need a privided specified execution
            TimerTask closeBlockTask = new TimerTask() {
                @Override
                public void run() {
                    // Any other input only prints the tick, so the timer keeps running without
                    // advancing the chain.
                    if (input instanceof NotifyChain) {
                        // The exception is caught inside the task so that one failing nextBlock()
                        // does not end the Timer thread and stop later ticks.
                        try {

                            ((NotifyChain) input).nextBlock();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.logStacktrace(Level.SEVERE, ex);
                        }
                    }

                    System.out.println("scheduled execution test time: " + new Timestamp(new Date().getTime()));

                }
            };

            Calendar start = Calendar.getInstance();

            System.out.println(start.getTime());

            // Aligns the first run to the next :10 or :40 mark; with the 30-second period the task
            // then fires at every :10 and :40. Example: started at 12:03:25, s = 25 falls in
            // 10–39, so the first run is at 12:03:40 and the next at 12:04:10.
            int s = start.get(Calendar.SECOND);
            // At 40 or later the :40 mark has passed, so the next mark is :10 of the following
            // minute; Calendar.add carries into the hour if needed.
            if (s >= 40) {
                start.add(Calendar.MINUTE, 1);
                start.set(Calendar.SECOND, 10);
            }

            if (s >= 10 && s < 40) {
                start.set(Calendar.SECOND, 40);
            }
            if (s < 10) {
                start.set(Calendar.SECOND, 10);
            }


            hasStarted = true;
            // schedule(task, Date, period) uses a fixed delay between runs, so a slow nextBlock()
            // pushes later ticks back.
            closeBlock.schedule(closeBlockTask, start.getTime(), 30000);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }

    private void syncTimer(final Object input) {


        // Recreated on each reset for the same reason as the close timer.
        syncBlock = new Timer("syncTimer");
        //TimerTask is a task, need a privided specified execution
        TimerTask syncBlockTask = new TimerTask() {
            @Override
            public void run() {
                // Starts a background search that asks one random peer for blocks following this
                // node's state; it returns without waiting for an answer.
                DCSupport.requestChainUpdate();

                //add builder block to sync block and execute
                if (!BlockSortedQueue.i().isEmpty()) {
                    System.out.println("consuming blocks");
                    ChainManager.loadBlock(BlockSortedQueue.i().getTopBlock());
                }


                ConcurrentSkipListSet<BlockBox> candidateBlocks;
                // In skipped state the next block must follow the previous block hash, otherwise
                // the current one; only broadcast blocks with that parent are pulled.
                if (TkmCSBS.i().isSkippedState()) {
                    candidateBlocks = BlockSortedQueueBroadcast.i()
                            .pullCandidatesBlocksByPreviousBlockHash(TkmCSBS.i().getPreviousBlockHash());
                } else {
                    candidateBlocks = BlockSortedQueueBroadcast.i().pullCandidatesBlocksByPreviousBlockHash(
                            TkmCSBS.i().getBlockHash());
                }
                F.gbg("SIZE: " + candidateBlocks.size());

                boolean inTime = true;
                // Loads candidates one at a time in set order while the clock allows it. The
                // blocked windows are seconds 0–14 and 25–44 of each minute; at second 30, for
                // example, the test below is true.
                while (!candidateBlocks.isEmpty() & inTime) {
                    long time = new Date().getTime();
                    time = (time / 1000) % 60;
                    if ((0 <= time & time < 15) | (25 <= time & time < 45)) {
                        //if the current time os not alloweed, we block the execution
                        //and reload block in the temporary brodacast bolck queue to be
                        //consumed in the right time
                        inTime = false;
                        // All remaining candidates go back to the broadcast queue for a later run.
                        // The set is then empty, so first() below throws NoSuchElementException,
                        // which is caught, and the loop ends because inTime is false.
                        candidateBlocks.parallelStream().forEach((BlockBox bb) -> {
                            F.g("blocks out of time recovering...");
                            BlockSortedQueueBroadcast.i().push(bb); //do not execute transactions
                            candidateBlocks.remove(bb);
                        });
                    }
                    try {
                        BlockBox first = candidateBlocks.first();
                        ChainManager.loadBlock(first);
                        candidateBlocks.remove(first);

                    } catch (NoSuchElementException nsee) {
                        F.gbg("QUEUE EXAUSTED");
                    }

                }


                //if still in block time, reload e execute the remaining content
                //in brodcast block queue

                long time = new Date().getTime();
                time = time % (60 * 1000);
                boolean todo = false;
                // Pulls candidates again against the state as it stands after each load, so a
                // chain of queued blocks can be applied in one run, one block per pass, while the
                // window stays open.
                do {
                    time = new Date().getTime();
                    time = (time / 1000) % 60;
                    //try to catch up
                    //this find all the block because the new block has been propagated and stored
                    ConcurrentSkipListSet<BlockBox> cb;
                    if (TkmCSBS.i().isSkippedState()) {
                        cb = BlockSortedQueueBroadcast.i()
                                .pullCandidatesBlocksByPreviousBlockHash(TkmCSBS.i().getPreviousBlockHash());
                    } else {
                        cb = BlockSortedQueueBroadcast.i()
                                .pullCandidatesBlocksByPreviousBlockHash(TkmCSBS.i().getBlockHash());
                    }
                    // we must assure that the previous block exist between some efficiency

                    todo = !cb.isEmpty() &
                            (!((0 <= time & time < 15) | (25 <= time & time < 45)));

                    if (todo) {
                        F.gbg("FAST FORWARD");
                        BlockBox first = cb.first();
                        ChainManager.loadBlock(first);
                        cb.remove(first);
                    }
                    // Candidates not loaded in this pass are pushed back to the broadcast queue,
                    // and the next pass pulls them again by the updated hash.
                    cb.parallelStream().forEach((BlockBox bb) -> {
                        F.gbg("FF -> blocks out of time recovering...");
                        BlockSortedQueueBroadcast.i().push(bb); //do not execute transactions
                        candidateBlocks.remove(bb);
                    });
                } while (todo);

                System.out.println("scheduled execution test time: " + new Timestamp(new Date().getTime()));

            }
        };
        //settimer

        Calendar start = Calendar.getInstance();

        System.out.println(start.getTime());

        // Seconds 0, 25–40 and 55–59 match no branch, so start stays at the current time and the
        // first run happens at once. Example: s = 17 moves the start to :20.
        int s = start.get(Calendar.SECOND);
        // move the first run to the next 5-second mark of the sync windows, then repeat every 1.5 seconds
        if ((1 <= s) & (s < 15)) {
            start.set(Calendar.SECOND, 15);
        }
        if ((15 <= s) & (s < 20)) {
            start.set(Calendar.SECOND, 20);
        }
        if ((20 <= s) & (s < 25)) {
            start.set(Calendar.SECOND, 25);
        }
        if ((41 <= s) & (s < 45)) {
            start.set(Calendar.SECOND, 45);
        }
        if ((45 <= s) & (s < 50)) {
            start.set(Calendar.SECOND, 50);
        }
        if ((50 <= s) & (s < 55)) {
            start.set(Calendar.SECOND, 55);
        }

        syncStarted = true;
        // The 1500 ms period is a fixed delay, so a run that spends time in the catch-up loop
        // delays the next one.
        syncBlock.schedule(syncBlockTask, start.getTime(), 1500);
    }

    /**
     * Cancels the three timers current at call time; reset is cancelled too, so no later reset
     * recreates the others.
     */
    public void stop() {
        closeBlock.cancel();
        reset.cancel();
        syncBlock.cancel();
    }

}
