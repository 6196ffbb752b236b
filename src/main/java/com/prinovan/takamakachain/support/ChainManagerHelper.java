/*
 * Checks a block received for the chain by replaying its transactions against the stored chain
 * state. It then compares the regenerated block, its validity flags and its coinbase with what the
 * block declares, and on success writes the block and the updated state to disk. loadNBlock and
 * loadBlockZero are the entry points: when no default state file exists they hand off to
 * loadFirstBlockInternal, otherwise to loadNBlockInternal. All of them read and move the shared
 * TkmCSBS.i() singleton. getTransactions is the common integrity gate for transactions, and
 * recoverState copies a stored per-block state back over the default state.
 */
package com.prinovan.takamakachain.support;

import com.google.gson.Gson;
import com.prinovan.takamakachain.block.BlockBox;
import com.prinovan.takamakachain.block.BlockUtils;
import com.prinovan.takamakachain.block.BlockValidityBean;
import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.InternalBlockBeanHelper;
import com.prinovan.takamakachain.block.PrivateBlockTxBean;
import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.block.TkmProposedKey;
import com.prinovan.takamakachain.block.utils.BlockSortedQueue;
import com.prinovan.takamakachain.db.embedded.node.StakeManagement;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.state.ChainStateBean;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.state.TkmStateHelper;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.directConnect.DCSupport;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmBackgroundRunnerRewardDistribution;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members; loadNBlock serializes on CMH_LOCK while loadBlockZero takes no lock,
 * and both change the TkmCSBS.i() singleton that the private loaders also use.
 */
public class ChainManagerHelper {

    /**
     * Monitor held for the whole of loadNBlock, so two blocks are never checked against the shared
     * chain state at the same time through that method.
     */
    public static final Object CMH_LOCK = new Object();
    public static final Object AUTO_RESTORE_DEFAULT_STATE_LOCK = new Object();

    /**
     * Verifies every transaction of a valid block and returns them as an array. It returns null
     * when the block is null or invalid, when its list is null or empty, or when any one
     * transaction fails. Verification runs in parallel, so results are gathered in concurrent
     * sets, and a single failure rejects the whole block rather than dropping just that
     * transaction.
     */
    public static TransactionBox[] getTransactions(BlockBox bb) {
        TransactionBox[] ret = null;

        if (bb == null) return ret;
        if (!bb.isValid()) return ret;

        ConcurrentSkipListSet<PrivateBlockTxBean> privateTxList = bb.getIbb().getTransactions();

        if (privateTxList == null) {
            System.out.println("Null transaction list");
            return ret;
        }
        if (privateTxList.isEmpty()) {
            System.out.println("empty transaction list");
            return ret;
        }
        final int ptxSize = privateTxList.size();
        ConcurrentSkipListSet<TransactionBox> txSet = new ConcurrentSkipListSet<>();
        // Used as a thread-safe flag: any worker that finds a bad transaction adds TRUE, and the
        // check after the stream only asks whether TRUE is present.
        ConcurrentSkipListSet<Boolean> nukeAll = new ConcurrentSkipListSet<>();
        privateTxList.parallelStream().forEach(ptx -> {
            // verifyTransactionIntegrity re-checks the embedded transaction; a null or invalid
            // result marks the whole block as forged or corrupted.
            TransactionBox tbox = TkmWallet.verifyTransactionIntegrity(ptx.getTb());
            if (tbox == null || !tbox.isValid()) {
                System.out.println("BLOCK FORGED OR CORRUPTED --- CAN NOT BE ACCEPTED");
                nukeAll.add(Boolean.TRUE);
            } else {
                txSet.add(tbox);
            }
        });
        // Checked only after the stream has finished, so every transaction has been verified
        // before the block is rejected.
        if (nukeAll.contains(Boolean.TRUE)) {
            System.out.println("BLOCK FORGED OR CORRUPTED --- CAN NOT BE ACCEPTED");
            return null;
        }
        // txSet is a sorted set with no comparator, so the returned order follows the natural
        // ordering of TransactionBox, not the order of the block's list.
        ret = txSet.toArray(new TransactionBox[ptxSize]);
        return ret;
    }

    /**
     * Checks a block and applies it to the chain, returning a BlockValidityBean whose error text
     * names the first failed check. Without a default state file the block is taken as block zero
     * and loaded by loadFirstBlockInternal. Otherwise it must declare a previous block whose
     * .state and .block files both exist. A block already stored with its state counts as valid
     * and is removed from the pending queue. A stored block without a state has its file deleted
     * and is rejected.
     */
    protected static BlockValidityBean loadNBlock(BlockBox blockBox) {
        synchronized (CMH_LOCK) {
            BlockValidityBean bvb = new BlockValidityBean();
            if (blockBox != null) {
                if (blockBox.isValid()) {
                    //default persistent state
                    Path defaultStatePath = FileHelper.getDefaultStatePath();
                    System.out.println(defaultStatePath);
                    // The default state file marks an initialized chain: while it is missing,
                    // whatever block arrives here is treated as the genesis block.
                    if (!FileHelper.fileExists(defaultStatePath)) {
                        System.out.println("blockchain is not initialized");
                        //init blockchain;
                        TransactionBox[] transactions = getTransactions(blockBox);
                        if (transactions != null) {
                            //init with the date of the block;
                            Date slotDate = blockBox.date();
                            // The chain start date comes from the block itself and is set before
                            // the empty chain is built, so state zero starts at block zero's date.
                            TkmCSBS.i().setStartDate(slotDate);
                            System.out.println(TkmTextUtils.prettyPrintTransactions(transactions));
                            System.out.println("block zero decoded");
                            // initEmptyChain builds the starting key-writer status from block
                            // zero's transactions; loadFirstBlockInternal then pushes those same
                            // transactions into it.
                            KeyWriterGlobalStatus kwgs = ChainManager.initEmptyChain(transactions);
                            System.out.println("state zero initialized - reset ");
                            bvb = loadFirstBlockInternal(kwgs, blockBox, transactions);
                            return bvb;
                        } else {
                            System.out.println("invalid transaztion in ZERO");
                            bvb.setError("invalid transaztion in ZERO");
                            return bvb;
                        }
                    } else {
                        System.out.println("blockchain is initialized");
                        //check if blockbox is not zero                       
                        TransactionBox previousBlock = blockBox.getPreviousBlock();
                        // A block with no declared previous block is block zero, which cannot be
                        // loaded onto a chain that already exists.
                        if (previousBlock != null) {
                            System.out.println("NON ZERO BLOCK OK");

                            TransactionBox prevBlock = blockBox.getPreviousBlock();
                            if (prevBlock != null) {
                                if (prevBlock.isValid()) {

                                    //check that the previous block and state are present:
                                    Path previousBlockPath = FileHelper.getBlockPath(prevBlock.epoch(), prevBlock.slot(), prevBlock.messageInternalTB());
                                    System.out.println("---->>>>>>>>>>>>>>>>>>>  Block PATH: " + previousBlockPath + " <<<<<<<<<<<<<<<<<<<<<<-------");
                                    Path previousBlockFilePath = Paths.get(previousBlockPath.toString() + ".block");
                                    Path previousStateFilePath = Paths.get(previousBlockPath.toString() + ".state");
                                    // Both files of the declared previous block must be on disk:
                                    // its .state to rebuild from and its .block as the chain
                                    // record. A missing file rejects this block before any state
                                    // is loaded.
                                    if (FileHelper.fileExists(previousStateFilePath)) {
                                        System.out.println("Exist state");
                                        if (FileHelper.fileExists(previousBlockFilePath)) {
                                        } else {
                                            System.out.println("Missed block... discarding" + previousBlockFilePath.toString());
                                            bvb.setError("Missed block... discarding" + previousBlockFilePath.toString());
                                            return bvb;
                                        }
                                    } else {
                                        System.out.println("Missed state... discarding " + previousStateFilePath.toString());
                                        bvb.setError("Missed state... discarding " + previousStateFilePath.toString());
                                        return bvb;
                                    }

                                    //check if the block is already in chain:
                                    TransactionBox blockHash = blockBox.getBlockHash();
                                    // The block's own hash, epoch and slot give the path used for
                                    // the duplicate check.
                                    Path currentBlockPath = FileHelper.getBlockPath(blockHash.epoch(), blockHash.slot(), blockHash.messageInternalTB());
                                    Path currentBlockFilePath = Paths.get(currentBlockPath.toString() + ".block");
                                    // The duplicate check is bypassed while TkmCSBS reports a
                                    // skipped state, so in that case a block already on disk is
                                    // processed again.
                                    if (FileHelper.fileExists(currentBlockFilePath) && !TkmCSBS.i().isSkippedState()) {
                                        Path currentStateFilePath = Paths.get(currentBlockPath.toString() + ".state");
                                        if (FileHelper.fileExists(currentStateFilePath)) {
                                            System.out.println("Block already in chain");
                                            // Returned as valid so the caller treats the block as
                                            // known, and removed from BlockSortedQueue so it is
                                            // not offered again.
                                            BlockSortedQueue.i().deleteBySith(blockBox);
                                            bvb.setError("Block already in chain");
                                            bvb.setBlockBox(blockBox);
                                            bvb.setValid(true);
                                            return bvb;
                                        } else {

                                            F.rb("NO STATE FOR BLOCK");

                                            F.r("deleting problematc block: " + currentBlockFilePath.toString());
                                            // A block file with no matching state is removed, so a
                                            // later copy of the same block no longer matches the
                                            // duplicate check and can be loaded.
                                            FileHelper.deleteSingleFile(currentBlockFilePath);
                                            F.r("problematc block deleted");
                                            bvb.setError("problematc block deleted... discarding" + currentBlockFilePath.toString());
                                            return bvb;

                                        }
                                    }

                                    //deep loading state
                                    TkmCSBS.i().loadCsb(prevBlock.epoch(), prevBlock.slot(), prevBlock.messageInternalTB());

                                    //verify transaction integrity
                                    TransactionBox[] transactions = getTransactions(blockBox);
                                    // null also stands for an empty list, which is a valid block
                                    if (transactions == null && !blockBox.getIbb().getTransactions().isEmpty()) {
                                        System.out.println("invalid transaction in block");
                                        bvb.setError("invalid transaction in block");
                                        // This early exit comes after the previous block's state
                                        // was loaded, so the default state is reloaded into the
                                        // singleton before returning.
                                        TkmCSBS.i().loadDefault();
                                        return bvb;
                                    }

                                    // Moves the in-memory state to the incoming block's epoch and
                                    // slot before the transactions are replayed.
                                    // loadNBlockInternal loads and advances the state again,
                                    // itself, from the declared previous block.
                                    TkmCSBS.i().goToNextStatusTest(blockHash.epoch().intValue(), blockHash.slot().intValue(), false, blockHash.notBeforeDate());
                                    // No key-writer status is passed; loadNBlockInternal builds
                                    // its own from the declared previous block's stored state.
                                    bvb = loadNBlockInternal(null, blockBox, transactions);

                                    TkmTextUtils.prettyPrintBlockValidityBean(bvb, true);
                                    // On failure, the state of the declared previous block is
                                    // copied over the default state file.
                                    if (!bvb.isValid()) {
                                        F.r("recovering from previous block");
                                        F.r("recovering from previous block dumping bvb error" + TkmTextUtils.prettyPrintBlockValidityBean(bvb, true));
                                        recoverState(prevBlock.epoch(), prevBlock.slot(), prevBlock.messageInternalTB());
                                        F.r("recovered previous");
                                    }
                                    // Reached whatever the outcome, so on this path the singleton
                                    // always ends reloaded from the default state file.
                                    TkmCSBS.i().loadDefault();
                                    return bvb;
                                } else {
                                    System.out.println("IS INVALID???");
                                    bvb.setError("IS INVALID???");
                                    return bvb;
                                }
                            } else {
                                System.out.println("IS ZERO????");
                                bvb.setError("IS ZERO????");
                                return bvb;
                            }

                        } else {
                            System.out.println("Is block zero");
                            bvb.setError("Is block zero");
                            return bvb;
                        }
                    }
                } else {
                    System.out.println("invalid block box");
                    bvb.setError("invalid block box");
                    return bvb;
                }
            } else {
                System.out.println("null blockbox");
                bvb.setError("null blockbox");
                return bvb;
            }
        }
    }

    /**
     * Decodes a serialized block and applies it, following the same branches as loadNBlock. It
     * does not hold CMH_LOCK and does not check the previous block's files or whether the block is
     * already stored. Most failures only print a message and fall through to one generic error at
     * the end; only an invalid transaction list in the initialized branch returns its own error.
     */
    protected static BlockValidityBean loadBlockZero(String block) {
        BlockValidityBean bvb = new BlockValidityBean();
        if (block != null) {
            BlockBox blockBox = BlockUtils.decodeBlock(block);
            if (blockBox != null) {
                if (blockBox.isValid()) {
                    //default persistent state
                    Path defaultStatePath = FileHelper.getDefaultStatePath();
                    System.out.println(defaultStatePath);
                    if (!FileHelper.fileExists(defaultStatePath)) {
                        System.out.println("blockchain is not initialized");
                        //init blockchain;
                        TransactionBox[] transactions = getTransactions(blockBox);
                        if (transactions != null) {
                            //init with the date of the block;
                            Date slotDate = blockBox.date();
                            TkmCSBS.i().setStartDate(slotDate);
                            System.out.println(TkmTextUtils.prettyPrintTransactions(transactions));
                            System.out.println("block zero decoded");
                            KeyWriterGlobalStatus kwgs = ChainManager.initEmptyChain(transactions);

                            System.out.println("state zero initialized - reset ");
                            return loadFirstBlockInternal(kwgs, blockBox, transactions);
                        } else {
                            System.out.println("invalid transaction in ZERO");
                        }

                    } else {
                        System.out.println("blockchain is initialized");
                        //check if blockbox is not zero                       
                        TransactionBox previousBlock = blockBox.getPreviousBlock();
                        if (previousBlock != null) {
                            TransactionBox[] currentTransactionsToPush = getTransactions(blockBox);
                            // null also stands for an empty list, which is a valid block
                            if (currentTransactionsToPush == null && !blockBox.getIbb().getTransactions().isEmpty()) {
                                System.out.println("invalid transaction in block");
                                bvb.setError("invalid transaction in block");
                                return bvb;
                            }

                            // The key-writer status is built from the singleton's current epoch,
                            // slot, database and slot time, then advanced with the block's
                            // transactions before being handed to loadNBlockInternal.
                            KeyWriterGlobalStatus kwgs = KeyWriterStatusUtility.initKeyWriterGlobalStatus(currentTransactionsToPush, TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
                            kwgs = TkmOperations.goToNextStatus(kwgs, currentTransactionsToPush, TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());

                            return loadNBlockInternal(kwgs, blockBox, currentTransactionsToPush);

                        } else {
                            System.out.println("Is block zero");
                        }

                    }
                } else {
                    System.out.println("invalid block box");
                }
            } else {
                System.out.println("null blockbox");
            }
        } else {
            Log.log(Level.WARNING, "null block load aborted");
            System.out.println("null block load aborted");
        }

        // Shared failure result for every branch above that did not return. Examples are a null
        // string, an undecodable or invalid block, an invalid block zero transaction list, or a
        // block zero arriving on an initialized chain.
        bvb.setError("falure in block zero load");
        return bvb;
    }

    /**
     * Fills newKWGS with the key-writer status beans of the singleton's previous epoch, slot and
     * database, read from disk for the current position, then points newKWGS at that previous
     * position. Each writer kind is read on its own parallel worker and stored through its own
     * setter. A bean that cannot be read is logged and left unset, not treated as an error.
     */
    protected static void loadKWSBByTKMCSBS(KeyWriterGlobalStatus newKWGS) {
        TkmCSBS i = TkmCSBS.i();
        //load fast..: from N-1 to new
        Arrays.stream(FixedParameters.HexKeyWriter.values()).parallel().forEach(
                (FixedParameters.HexKeyWriter kwName) -> {
                    // The previous coordinates come from the same singleton and this method does
                    // not change them, so every worker reads the same position.
                    int previousSlot = i.getPreviousSlot();
                    int previousEpoch = i.getPreviousEpoch();
                    String previousDatabaseName = i.getPreviousDatabaseName();
                    KeyWriterStatusBean kwSB = KeyWriterStatusUtility.readStatusBeanFromFile(previousEpoch, previousSlot, previousDatabaseName, kwName, i.getEpoch(), i.getSlot(), i.getDatabaseUIDD());
                    if (kwSB == null) {
                        F.r("com.prinovan.takamakachain.support.ChainManagerHelper.loadNBlockInternal(): " + kwName);
                    } else {
                        switch (kwName) {
                            case ACCEPTED_BET ->
                                newKWGS.setStatusAcceptedBetBH(kwSB);
                            case BALANCE ->
                                newKWGS.setStatusBalance(kwSB);
                            case BLOCKS ->
                                newKWGS.setStatusBlocks(kwSB);
                            case NODE ->
                                newKWGS.setStatusNodeManager(kwSB);
                            case OVER_THE_LIMIT ->
                                newKWGS.setStatusOverTheLimit(kwSB);
                            case STAKE ->
                                newKWGS.setStatusStake(kwSB);
                            case STAKE_UNDO ->
                                newKWGS.setStatusStakeUndo(kwSB);
                            // Reached for writer kinds with no setter above; the bean read for
                            // them is dropped after logging.
                            default -> {
                                System.out.println("MISSING KEYWRITER!!!");
                                Log.log(Level.SEVERE, "MISSING KEYWRITER!!!");
                            }
                        }
                    }
                }
        );
        // Runs after the parallel stream has finished, so the position fields describe the same
        // previous block as the beans loaded into newKWGS.
        newKWGS.setCurrentBlockHash(i.getPreviousBlockHash());
        newKWGS.setCurrentEpoch(i.getPreviousEpoch());
        newKWGS.setCurrentSlot(i.getPreviousSlot());
        newKWGS.setCurrentUID(i.getPreviousDatabaseName());
    }

    /**
     * Replays a block's transactions on top of the state of the block it declares as previous. It
     * accepts the block only when the regenerated block, the validity flags, the forward keys and
     * the coinbase all match. Checks run in a fixed order: files, time, state replay, forward
     * keys, regenerated block, coinbase. Only then are the block file written and the chain state
     * saved. Any InvalidParameterException from a date step gives the date failure result.
     */
    private static BlockValidityBean loadNBlockInternal(KeyWriterGlobalStatus none, BlockBox bb, TransactionBox[] currentTransactionsToPush) {
        BlockValidityBean bvb = new BlockValidityBean();
        try {
            TkmCSBS i = TkmCSBS.i();
            //load blockchain state
            Integer blockDeclaredPreviousEpoch = bb.getPreviousBlock().epoch();
            Integer blockDeclaredPreviousSlot = bb.getPreviousBlock().slot();
            String blockDeclaredPreviousBlockHash = bb.getPreviousBlock().messageInternalTB();

            Path previousBlockSlotDirectory = FileHelper.getSlotDirectory(blockDeclaredPreviousEpoch, blockDeclaredPreviousSlot);
            // The declared previous block's files are located by epoch, slot and hash, as <slot
            // directory>/<hash>.state and .block, the same layout recoverState copies from.
            Path previousDeclaredStateFile = Paths.get(previousBlockSlotDirectory.toString(), blockDeclaredPreviousBlockHash + ".state");
            Path previousDeclaredBlockFile = Paths.get(previousBlockSlotDirectory.toString(), blockDeclaredPreviousBlockHash + ".block");

            if (!previousDeclaredStateFile.toFile().isFile()) {
                F.r("INCONSISTENT STATE LOAD");
                bvb.setError("INCONSISTENT STATE LOAD");
                return bvb;
            }

            if (!previousDeclaredBlockFile.toFile().isFile()) {
                F.r("INCONSISTENT BLOCK LOAD");
                bvb.setError("INCONSISTENT BLOCK LOAD");
                return bvb;
            }

            long currentSlotTime;
            try {
                currentSlotTime = TkmTimeUtils.getNext30Test(new Date());
            } catch (InvalidParameterException ex) {
                F.r("DATE FAILURE");
                bvb.setError("DATE FAILURE");
                return bvb;
            }

            // Rejects blocks whose not-before time lies beyond the local slot time plus 30500. For
            // example, with currentSlotTime 1000000, a notBefore of 1030500 passes and 1030501 is
            // rejected.
            if (currentSlotTime + 30500 < bb.getBlockHash().notBeforeUNIX()) {
                F.r("TOO FAR IN FUTURE");
                bvb.setError("TOO FAR IN FUTURE");
                return bvb;
            }

            // The state is loaded from the declared previous block rather than from the current
            // chain tip, so a block may extend any block whose files are stored.
            KeyWriterGlobalStatus blockDeclaredKWGS = i.loadCsb(blockDeclaredPreviousEpoch, blockDeclaredPreviousSlot, blockDeclaredPreviousBlockHash);

            // The singleton advances to the block's own epoch and slot, with the block date
            // rounded by getRoundedTime30s. Expired keys are then cleaned and main keys loaded
            // before the HSBT bean is fetched for that new position.
            i.goToNextStatusTest(new ESBean(bb.epoch(), bb.slot()), false, new Date(TkmTimeUtils.getRoundedTime30s(bb.date())));
            KeyVerificationHelper.cleanExpiredKeysInCSBInstance(i);
            KeyVerificationHelper.getKeysByNodeURL64MainKeys(i);
            HsbtManageBean hsbt = HSTBSupport.getHSBT(i.getEpoch(), i.getSlot(), i.getDatabaseUIDD());
            // Without an HSBT bean for the new position the block is rejected before any
            // transaction is applied.
            if (hsbt == null) {
                F.rb("FATAL ERROR INSIDE HSBT");
                bvb.setError("FATAL ERROR INSIDE HSBT");
                return bvb;
            }
            // Transactions are applied starting from the previous block's status. The HSBT bean is
            // then applied to the result, and its blockListPayback is passed again when the
            // transactions are pushed below.
            KeyWriterGlobalStatus currentKWGS = TkmOperations.goToNextStatus(blockDeclaredKWGS, currentTransactionsToPush, i.getEpoch(), i.getSlot(), i.getDatabaseUIDD(), i.getSlotTime());
            HSTBSupport.applyHSBT(i, hsbt, currentKWGS);

            // The slot's miner key comes from the current epoch distribution. verifyForwardKeys
            // checks the block against it and returns, as the entry value, the key later passed to
            // pushOverflow.
            String minerPKBySlot = getMinerPKBySlot(bb.slot(), i.getCurrentEpochSlotDistribution());
            Map.Entry<BlockValidityBean, String> verifyForwardKeys = KeyVerificationHelper.verifyForwardKeys(i, bb, minerPKBySlot);
            // A forward-key failure returns the helper's own bean, so its error text comes from
            // verifyForwardKeys.
            if (!verifyForwardKeys.getKey().isValid()) {
                return verifyForwardKeys.getKey();
            }

            //push in state
            TkmOperations.pushTransactions(currentKWGS, currentTransactionsToPush, hsbt.blockListPayback);
            currentKWGS.setCurrentBlockHash(bb.getBlockHash().messageInternalTB());

            // Persisted before the regenerated block and coinbase are compared; loadNBlock copies
            // the previous block's state over the default state whenever this method returns
            // invalid.
            TkmOperations.persistGlobalStatus(currentKWGS);
            //recreating block
            InternalBlockBean ibb = TkmOperations.generateBlock(currentKWGS, currentTransactionsToPush, null, TkmNode.i().getNodeKeyNumber(), new Date(TkmCSBS.i().getSlotTime()));
            bvb.setBlockBox(bb);
            if (ibb.getTransactions().size() != bb.getIbb().getTransactions().size()) {
                System.out.println("IBB DOES NOT MATCH");
                bvb.setError("IBB DOES NOT MATCH");
                return bvb;
            }
            //compare validity list
            //contained and valid
            BlockValidityBean internalBVB = TransactionVerificationHelper.compareTransactionListsByValidity(bb, ibb);
            if (!internalBVB.isValid()) {
                return internalBVB;
            }

            //pick the miner coinbase for nodes
            InternalTransactionBean coinbaseItb = TkmStateHelper.pushOverflow(i, currentKWGS.getStatusNodeManager(), minerPKBySlot, verifyForwardKeys.getValue(), currentKWGS.getReward().getGreenValue(), currentKWGS.getReward().getRedValue());

            //match coinbase
            boolean verifyCoinbase = false;
            if (coinbaseItb != null) {
                verifyCoinbase = coinbaseItb.getTransactionHash().equals(bb.getCoinbase().transactionHash());
            }

            if (!verifyCoinbase) {
                System.out.println("WRONG COINBASE!!!!");
                bvb.setError("WRONG COINBASE!!!!");
                return bvb;
            }

            //WHEN EVERYTHING IS OK SAVE CSBS
            i.setBlockHash(bb.getBlockHash().messageInternalTB());

            //on block write chain weight:
            TkmCSBS.i().setChainWeight(TkmCSBS.i().getChainWeight().add(TkmCSBS.i().getCurrentEpochWeight().divide(DefaultInitParameters.SLOT_PER_EPOCH)));

            Path slotDirectory = FileHelper.getSlotDirectory(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot());

            try {
                // The block file is named by the block hash and placed in the directory of the new
                // position, holding the block's transaction JSON.
                FileHelper.writeStringToFile(slotDirectory, bb.getBlockHash().messageInternalTB() + ".block", bb.getTransactionJson(), true);

                TransactionBox previousBlock = bb.getPreviousBlock();
                if (previousBlock == null || !previousBlock.isValid()) {
                    System.out.println("NO PREVIOUS BLOCK");
                    bvb.setError("NO PREVIOUS BLOCK");
                    return bvb;
                }
                // putBlockInMap links the block hash to its previous block in the key-writer
                // status before updateOTR and saveCSB persist the singleton.
                TkmKeyWriter.putBlockInMap(currentKWGS, bb.getBlockHash(), bb.getPreviousBlock());
                i.updateOTR();
                i.saveCSB();
            } catch (IOException ex) {
                System.out.println("CAN NOT WRITE BLOCK");
                bvb.setError("CAN NOT WRITE BLOCK");
                return bvb;
            }

            // After a successful save, a chain update is requested. Any SKIPPED.state for this
            // slot is removed when it was recorded on the same previous block hash.
            DCSupport.requestChainUpdate();
            removeCurrentSkippedState(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getPreviousBlockHash());
            bvb.setError(null);
            bvb.setValid(true);
            return bvb;
        } catch (InvalidParameterException ex) {
            F.r("DATE FAILURE FOR NEW BLOCK");
            bvb.setError("DATE FAILURE FOR NEW BLOCK");
            return bvb;
        }
    }

    /**
     * Gets the public key of the miner assigned to the slot
     *
     * @param slot the slot number
     * @param currentEpochSlotDistribution slots assigned to each miner key
     * @return the first matching key, or null if none
     */
    public static String getMinerPKBySlot(int slot, ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> currentEpochSlotDistribution) {
        // Every key whose slot set contains the slot is collected in a sorted set, and the lowest
        // key in string order is returned. For example, with {"b": {3,5}, "a": {5}}, slot 5 yields
        // "a", and slot 7 logs the NoSuchElementException and yields null.
        ConcurrentSkipListSet<String> theKey = new ConcurrentSkipListSet<>();
        currentEpochSlotDistribution.keySet().forEach(
                key -> {
                    boolean containsTheKey = currentEpochSlotDistribution.get(key).contains(slot);
                    if (containsTheKey) {
                        theKey.add(key);
                    }
                }
        );
        String tk = null;
        try {
            tk = theKey.first();
        } catch (NoSuchElementException e) {
            Log.logStacktrace(Level.WARNING, e);
        }
        return tk;
    }

    /**
     * Loads the first block of the chain
     *
     * @param previousKWGS
     * @param bb
     * @param currentTransactionsToPush
     * @return
     */
    private static BlockValidityBean loadFirstBlockInternal(KeyWriterGlobalStatus previousKWGS, BlockBox bb, TransactionBox[] currentTransactionsToPush) {
        // Applies block zero to the empty status from initEmptyChain and checks it like any other
        // block, plus rules seen only here. There may be at most 5 forward keys, and the block
        // must be signed with the forward key for its own epoch and slot. The block hash and
        // coinbase must share a signer, who must hold the current slot. On success it seeds the
        // chain, sets the epoch weight and the starting chain weight, and writes the block.
        BlockValidityBean bvb = new BlockValidityBean();
        bvb.setBlockBox(bb);

        //push in state
        TkmOperations.pushTransactions(previousKWGS, currentTransactionsToPush);
        TkmOperations.persistGlobalStatus(previousKWGS);

        //update slot list:
        TkmBackgroundRunnerRewardDistribution tbrd = new TkmBackgroundRunnerRewardDistribution();
        // The epoch slot distribution is created after the transactions are pushed and persisted,
        // and is stored in the singleton before the miner checks below.
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> vrfDistribution = tbrd.createRD();
        TkmCSBS.i().setCurrentEpochSlotDistribution(vrfDistribution);

        //recreating block
        InternalBlockBean ibb = TkmOperations.generateBlock(previousKWGS, currentTransactionsToPush, null, TkmNode.i().getNodeKeyNumber(), new Date(TkmCSBS.i().getSlotTime()));

        if (ibb.getTransactions().size() != bb.getIbb().getTransactions().size()) {
            System.out.println("IBB DOES NOT MATCH");
            bvb.setError("IBB DOES NOT MATCH");
            return bvb;
        }

        //compare validity list
        //contained and valid
        ConcurrentSkipListSet<PrivateBlockTxBean> origTXS = bb.getIbb().getTransactions();
        ConcurrentSkipListSet<PrivateBlockTxBean> calcTXS = ibb.getTransactions();
        // Regenerated transactions are indexed by single-inclusion hash, so each received
        // transaction is matched by hash, not by position. A received hash with no regenerated
        // entry, or with a different validity value, adds TRUE to nukeAll.
        ConcurrentSkipListMap<String, PrivateBlockTxBean> calcTXSM = new ConcurrentSkipListMap<>();
        calcTXS.parallelStream().forEach(
                (calc) -> {
                    calcTXSM.put(calc.getSingleInclusionTransactionHash(), calc);
                }
        );
        ConcurrentSkipListSet<Boolean> nukeAll = new ConcurrentSkipListSet<>();
        origTXS.parallelStream().forEach(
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

        //verify the number of forward keys
        ConcurrentSkipListMap<String, String> forwardKeys = bb.getForwardKeys();
        // A block declaring 6 forward keys is rejected; 5 or fewer pass.
        if (forwardKeys.size() > 5) {
            System.out.println("TOO MANY FORWARD KEYS!!!!");
            bvb.setError("TOO MANY FORWARD KEYS!!!!");
            return bvb;
        }

        //SHOULD MATCH THE BLOCKBOX MINER PKEY 
        boolean signedWithForwardedKey = false;
        String proposedEpochSlot = InternalBlockBeanHelper.getProposedKeyName(bb.epoch(), bb.slot());
        // The key proposed for this block's own epoch and slot must be the block's signing key. A
        // missing entry gives null, so the equals check fails and the block is rejected.
        String proposedKey = forwardKeys.get(proposedEpochSlot);
        signedWithForwardedKey = bb.getTb().getPublicKey().equals(proposedKey);
        if (!signedWithForwardedKey) {
            F.r("WRONG FORWARD KEY!!!!");
            bvb.setError("WRONG FORWARD KEY!!!!");
            return bvb;
        }

        //match miner : SHOULD MATCH THE BLOCK HASH, AND THE COINBASE  `signedWithMinerKey` 
        String blockHashPK = bb.getBlockHash().getTb().getPublicKey();
        // The block hash signer must have a slot list in the current distribution, and that list
        // must contain the singleton's current slot; otherwise the block is rejected.
        ConcurrentSkipListSet<Integer> minerSlotList = TkmCSBS.i().getCurrentSlotDistribution().get(blockHashPK);
        if (minerSlotList == null) {
            F.r("WRONG MINER BLOCK HASH!!!!");
            bvb.setError("WRONG MINER BLOCK HASH!!!!");
            return bvb;
        }
        boolean isMinerBH = minerSlotList.contains(TkmCSBS.i().getSlot());
        if (!isMinerBH) {
            F.r("WRONG SIGN KEY!!!!");
            bvb.setError("WRONG SIGN KEY!!!!");
            return bvb;
        }

        //match coinbase `signedWithMinerKey`
        String coinbasePK = bb.getCoinbase().getTb().getPublicKey();
        if (!blockHashPK.equals(coinbasePK)) {
            F.r("WRONG MINER COINBASE!!!!");
            bvb.setError("WRONG MINER COINBASE!!!!");
            return bvb;
        }
        //verify that all the keys are non duplicated/forced. 
        //add the keys to the proposed keys
        ConcurrentSkipListMap<String, TkmProposedKey> proposedKeys = TkmCSBS.i().getProposedKeys();
        ConcurrentSkipListSet<Boolean> nukeKeys = new ConcurrentSkipListSet<>();
        //slot key echange
        forwardKeys.keySet().parallelStream().forEach(
                (esName) -> {
                    // A forward key is rejected if its epoch-slot name is already proposed or
                    // cannot be parsed. Otherwise a key proposal for the external miner is stored
                    // under that name.
                    nukeKeys.add(proposedKeys.keySet().contains(esName));
                    ESBean epochSlot = TkmNode.getEpochSlot(esName);
                    if (epochSlot == null) {
                        nukeKeys.add(Boolean.TRUE);
                    } else {
                        proposedKeys.put(esName, TkmNode.i().createKeyProposalForSlotExternalMiner(epochSlot.epoch, epochSlot.slot, blockHashPK, forwardKeys.get(esName)));
                    }
                }
        );
        if (nukeKeys.contains(Boolean.TRUE)) {
            System.out.println("DUPLICATED FORWARD KEY!!!!");
            bvb.setError("DUPLICATED FORWARD KEY!!!!");
            return bvb;
        }

        //pick the miner coinbase
        InternalTransactionBean coinbaseItb = TkmStateHelper.pushOverflow(TkmCSBS.i(), null, proposedKey, proposedKey, previousKWGS.getReward().getGreenValue(), previousKWGS.getReward().getRedValue());

        //match coinbase
        boolean verifyCoinbase = false;
        verifyCoinbase = coinbaseItb.getTransactionHash().equals(bb.getCoinbase().transactionHash());

        if (!verifyCoinbase) {
            System.out.println("WRONG COINBASE!!!!");
            bvb.setError("WRONG COINBASE!!!!");
            return bvb;
        }
        //WHEN EVERYTHING IS OK SAVE CSBS
        Path slotDirectory = FileHelper.getSlotDirectory(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot());

        // The epoch seed is taken from block zero's hash, before the block hash itself is stored.
        TkmCSBS.i().setSeed(bb.getBlockHash().messageInternalTB(), TkmCSBS.i().getEpoch());
        TkmCSBS.i().setBlockHash(bb.getBlockHash().messageInternalTB());

        //set the epoch data for zero
        //on block write chain weight:
        KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility.readStatusBeanFromFile(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), FixedParameters.HexKeyWriter.NODE);
        ConcurrentSkipListSet<AcceptedBetByHolderBean> terminalBets = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD());
        TkmCSBS.i().setCurrentEpochWeight(StakeManagement.getTotalAtStake(terminalBets, kwNMSB));
        TkmCSBS.i().setChainWeight(TkmCSBS.i().getCurrentEpochWeight().divide(DefaultInitParameters.SLOT_PER_EPOCH));

        // Clears the skipped flag, so the duplicate check in loadNBlock applies to the blocks that
        // follow.
        TkmCSBS.i().setSkippedState(false);
        //persist
        try {
            // Same persistence order as loadNBlockInternal: block file, block map entry,
            // updateOTR, then saveCSB. A write failure is logged and returns an invalid result.
            FileHelper.writeStringToFile(slotDirectory, bb.getBlockHash().messageInternalTB() + ".block", bb.getTransactionJson(), true);

            TkmKeyWriter.putBlockInMap(previousKWGS, bb.getBlockHash(), bb.getPreviousBlock());
            TkmCSBS.i().updateOTR();
            TkmCSBS.i().saveCSB();
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.logStacktrace(Level.SEVERE, ex);
            bvb.setError("CAN NOT WRITE BLOCK");
            return bvb;
        }

        bvb.setValid(true);
        return bvb;
    }

    /**
     * Deletes the slot's SKIPPED.state only when the stored chain state's previous block hash
     * equals the given hash. A missing directory or file, or blank JSON, leaves everything in
     * place; a file that cannot be read leaves the JSON blank.
     */
    private static void removeCurrentSkippedState(int epoch, int slot, String previousBlockHash) {
        Path slotDirectory = FileHelper.getSlotDirectory(epoch, slot);
        if (slotDirectory != null) {
            if (slotDirectory.toFile().isDirectory()) {
                String csbJSON = "";
                Path skippedFilePath = Paths.get(slotDirectory.toString(), "SKIPPED.state");
                if (skippedFilePath != null) {
                    if (skippedFilePath.toFile().isFile()) {
                        try {
                            csbJSON = FileHelper.readStringFromFile(skippedFilePath);
                        } catch (FileNotFoundException ex) {
                            Log.logStacktrace(Level.SEVERE, ex);
                        }
                        Gson gson = new Gson();
                        if (!StringUtils.isBlank(csbJSON)) {
                            ChainStateBean skippedCSB = gson.fromJson(csbJSON, ChainStateBean.class);
                            if (skippedCSB.getPreviousBlockHash().equals(previousBlockHash)) {
                                FileHelper.deleteSingleFile(skippedFilePath);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Recovers from the position two blocks back, taken from the singleton's previous-previous
     * fields. TkmCSBS.CHAIN_STATE_LOCK is held while those fields are read and the file is copied.
     */
    public static void recoverStateAuto() {
        synchronized (TkmCSBS.CHAIN_STATE_LOCK) {
            recoverState(TkmCSBS.i().getPreviousPreviousEpoch(), TkmCSBS.i().getPreviousPreviousSlot(), TkmCSBS.i().getPreviousPreviousBlockHash());
        }
    }

    /**
     * Copies <slot directory>/<blockHash>.state over defaultState.state in the application
     * directory. An IOException is only logged, so the caller is not told whether the copy
     * happened.
     */
    public static void recoverState(int epoch, int slot, String blockHash) {
        Path slotDirectory = FileHelper.getSlotDirectory(epoch, slot);
        Path targetStatePath = Paths.get(slotDirectory.toString(), blockHash + ".state");
        Path applicationDirectory = FileHelper.getDefaultApplicationDirectoryPath();
        Path defaultStatePath = Paths.get(applicationDirectory.toString(), "defaultState.state");
        try {
            FileHelper.copy(targetStatePath, defaultStatePath);
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }

}
