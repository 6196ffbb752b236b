/*
 * Computes the next chain state from a batch of transaction boxes. goToNextStatus builds a new
 * KeyWriterGlobalStatus whose status beans are copies of the old ones, restamped with the new
 * epoch, slot and uid, and loads the stored records that the transactions touch. pushTransactions
 * filters the batch and applies it one type at a time; it stores a validity bean for each box and
 * adds every charged fee to the state's reward. generateBlock reads those validity beans to choose
 * block entries, and persistGlobalStatus writes each section to disk. Each push method splits its
 * boxes with the shared TkmInterferenceGraph singleton.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamaka.replica.ReplicaUtils;
import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.InternalBlockBeanHelper;
import com.prinovan.takamakachain.block.PrivateBlockTxBean;
import com.prinovan.takamakachain.block.TkmRewardBean;
import com.prinovan.takamakachain.block.TkmValidityBean;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.smartContracts.TransactionReferenceBean;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.StakeBean;
import com.prinovan.takamakachain.transactions.StakeUndoBean;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.transactions.TransactionUtils;
import com.prinovan.takamakachain.transactions.fee.FeeBean;
import com.prinovan.takamakachain.transactions.fee.RewardBean;
import com.prinovan.takamakachain.transactions.fee.TransactionFeeCalculator;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.chainInfo.BlocksBean;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * From a list of transaction generates a consistent Status
 */
public class TkmOperations {

  /**
   * Held by pushPay and by addByInterference (for declarations) for the whole of each
   * non-interference group. Only one group's balance work runs at a time, even when several
   * threads call these static methods.
   */
  private final static Object TKM_BALANCES_LOCK = new Object();

  private final static Object SEQUENTIAL_TYPE_LOCK = new Object();

  /**
   * Serializes group processing in pushStake, pushBlob and pushStakeUndo, so these three share one
   * lock across all callers.
   */
  private final static Object TKM_STAKE_LOCK = new Object();
  /**
   * Serializes group processing in every node-manager push: register, assign, unassign and both
   * deregistrations.
   */
  private final static Object TKM_MAIN_LOCK = new Object();

  /**
   * Convenience overload with no payback map. pushByType then skips updateBalancePayback and
   * passes null on to TkmPayBackHelper.updateKeyWriterAcceptedBets.
   */
  public static void pushTransactions(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions) {
    pushTransactions(kwGS, transactions, null);
  }

  /**
   * Runs the admission pipeline in a fixed order: clean old duplicates from the state, deduplicate
   * the batch, drop boxes already included or outdated, cap the size, apply by type, and record
   * inclusion. The array given to updateIncludedList is the same trimmed array that pushByType
   * applied, so boxes cut by the earlier steps are never recorded as included. A null transactions
   * argument is treated as an empty array, so cleanup and the post-type steps in pushByType still
   * run.
   */
  public static void pushTransactions(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions, ConcurrentSkipListMap<String, TkmRewardBean> blockListPayback) {
    TransactionBox[] trx = new TransactionBox[0];
    if (transactions != null) {
      trx = transactions;
    }
    System.out.println("cleanup old transactions");
    // Runs before any filtering, so removeIncludedAndOutdated below checks the batch against the
    // state as it is after this cleanup.
    TkmInclusionDuplication.cleanUpOutdatedDuplicated(kwGS);
    System.out.println("transactions number before deduplication " + trx.length);
    trx = TkmInclusionDuplication.deduplicate(trx);
    System.out.println("transactions number after deduplication " + trx.length);
    trx = TkmInclusionDuplication.removeIncludedAndOutdated(trx, kwGS);
    System.out.println("transactions number after remove inclusion " + trx.length);
    // The block limits: 6 MB of transaction JSON and 10000 transactions (see limitSize).
    trx = TkmInclusionDuplication.limitSize(trx, 6, 10000);
    System.out.println("transactions number after size limit application " + trx.length);
    // blockListPayback may still be null here; pushByType handles that case itself.
    pushByType(kwGS, trx, blockListPayback);
    // Runs only after every type has been applied to kwGS.
    TkmInclusionDuplication.updateIncludedList(kwGS, trx);
  }

  /**
   * For each section, first folds the working data into its status bean through the matching
   * writer, then saves that status bean to file. The save must follow the update, or the file
   * holds the state from before this slot. The included-transactions list has no separate update
   * step and is saved straight from kwGS. The transaction-reference section uses its own saver
   * instead of saveStatusBeanToFile.
   */
  public static void persistGlobalStatus(KeyWriterGlobalStatus kwGS) {
    //BALANCES
    TkmKeyWriter.updateBalances(kwGS.getBalance(), kwGS.getStatusBalance());
    KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusBalance());
    //STAKE UNDO
    TkmStakeUndoKeyWriter.updateStakeUndo(kwGS.getStakeUndo(), kwGS.getStatusStakeUndo());
    KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusStakeUndo());
    //STAKE
    TkmStakeWriter.updateStake(kwGS.getStake(), kwGS.getStatusStake());
    KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusStake());
    //NODE MANAGER
    TkmNodeManager.updateNodeLinks(kwGS);
    KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusNodeManager());
    //TRANSACTON THAT HAVE INFLUENCED THE KEYWRITERGLOBALSTATUS
    KeyWriterStatusUtility.saveIncludedTransactions(kwGS);
    //BALANCES OVER THE LIMIT
    TkmKeyWriter.updateOverTheLimit(kwGS);
    KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusOverTheLimit());
    //ACCEPTED BETS BY HOLDER
    TkmKeyWriter.updateAcceptedBetByHolder(kwGS);
    KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusAcceptedBetBH());
    //TRANSACTION REFERENCE
    TkmKeyWriter.updateTransactionReferenceBean(kwGS);
    KeyWriterStatusUtility.saveTransactionReferenceBeanToFile(kwGS.getStatusTRB());
  }

  /**
   * Each section follows the same four steps: copy the old status bean with deepCopyAndMod, build
   * a query bean from the transactions, retrieve the stored records through the new status bean,
   * and merge the retrieved records into the query bean. The status bean must be set before the
   * retrieve call, because the retrieve calls read it from the new state (directly, or through
   * newKWGS). The blocks and transaction-reference sections are built from null input rather than
   * from the transactions.
   */
  public static KeyWriterGlobalStatus goToNextStatus(KeyWriterGlobalStatus oldKWGS, TransactionBox[] transactions, int epoch, int slot, String uid, long slotTime) {

    // Called for its side effect only; the returned directory is not used.
    FileHelper.getSlotDirectory(epoch, slot);

    KeyWriterGlobalStatus newKWGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(transactions, epoch, slot, uid, slotTime);
    // Chains the new state to the old one: the old current hash, epoch, slot and uid become the
    // new state's previous values.
    if (oldKWGS != null) {
      newKWGS.setPreviousBlockHash(oldKWGS.getCurrentBlockHash());
      newKWGS.setPreviousEpoch(oldKWGS.getCurrentEpoch());
      newKWGS.setPreviousSlot(oldKWGS.getCurrentSlot());
      newKWGS.setPreviousUID(oldKWGS.getCurrentUID());
    } else {
      // With no old state, the fresh status beans of the new state stand in for the old ones.
      oldKWGS = newKWGS;
    }
    //BALANCES
    newKWGS.setStatusBalance(deepCopyAndMod(oldKWGS.getStatusBalance(), epoch, slot, uid));
    newKWGS.setBalance(TkmKeyWriter.getKeyWriterBalanceQueryBean(transactions));
    ConcurrentSkipListMap<String, BalanceBean> retriveBalances = TkmKeyWriter.retriveBalances(newKWGS.getBalance(), newKWGS.getStatusBalance());
    TkmKeyWriter.mergeBalancesRightToLeft(newKWGS.getBalance(), retriveBalances);
    //STAKE UNDO
    newKWGS.setStatusStakeUndo(deepCopyAndMod(oldKWGS.getStatusStakeUndo(), epoch, slot, uid));
    // The stake-undo and stake query beans are both built with the flag false, unlike the balance
    // query, which takes the transactions alone.
    newKWGS.setStakeUndo(TkmKeyWriter.getKeyWriterStakeUndoQueryBean(transactions, false));
    ConcurrentSkipListMap<String, StakeUndoBean> retrivedStakeUndo = TkmStakeUndoKeyWriter.retriveStakeUndo(newKWGS.getStakeUndo(), newKWGS.getStatusStakeUndo());
    TkmKeyWriter.mergeStakeUndoRightToLeft(newKWGS.getStakeUndo(), retrivedStakeUndo);
    //STAKE
    newKWGS.setStatusStake(deepCopyAndMod(oldKWGS.getStatusStake(), epoch, slot, uid));
    newKWGS.setStake(TkmKeyWriter.getKeyWriterStakeQueryBean(transactions, false));
    ConcurrentSkipListMap<String, StakeBean> retriveStake = TkmKeyWriter.retriveStake(newKWGS.getStake(), newKWGS.getStatusStake());
    TkmKeyWriter.mergeStakeRightToLeft(newKWGS.getStake(), retriveStake);
    //NODE MANAGER
    newKWGS.setStatusNodeManager(deepCopyAndMod(oldKWGS.getStatusNodeManager(), epoch, slot, uid));
    // Node-manager records are looked up only for the node-related subset returned by
    // filterNodeTransactions, not for the whole batch.
    newKWGS.setNodeManager(TkmNodeManager.getKeyWriterNodeManagerQueryBean(KeyWriterStatusUtility.filterNodeTransactions(transactions)));
    ConcurrentSkipListMap<String, NodeManagerBean> retrivedNodeManager = TkmNodeManager.retriveNodeLinks(newKWGS.getNodeManager(), newKWGS.getStatusNodeManager());
    TkmKeyWriter.mergeNodeManagerRightToLeft(newKWGS.getNodeManager(), retrivedNodeManager);
    //TRANSACTONS THAT ALREADY HAVE BEEN INCLUDED
    newKWGS.setIncludedTB(TkmInclusionDuplication.deepCopy(oldKWGS.getIncludedTB()));
    //BALANCES OVER THE LIMIT
    newKWGS.setStatusOverTheLimit(deepCopyAndMod(oldKWGS.getStatusOverTheLimit(), epoch, slot, uid));
    newKWGS.setOverTheLimit(TkmKeyWriter.getKeyWriterBalancesOverTheLimitBeanQueryBean(transactions));
    // From here on, the retrieve calls take the whole new state, so every status bean set above
    // must already be in place.
    ConcurrentSkipListMap<String, String> retrivedBalancesOverTheLimit = TkmKeyWriter.retriveBalancesOverTheLimit(newKWGS);
    TkmKeyWriter.mergeOverTheLimitRightToLeft(newKWGS.getOverTheLimit(), retrivedBalancesOverTheLimit);
    //ACCEPTED BETS BY HOLDER
    newKWGS.setStatusAcceptedBetBH(deepCopyAndMod(oldKWGS.getStatusAcceptedBetBH(), epoch, slot, uid));
    newKWGS.setAcceptedBetBH(TkmKeyWriter.getKeyWriterAcceptedBetByHolderQueryBean(transactions));
    ConcurrentSkipListMap<String, AcceptedBetByHolderBean> retrivedAcceptedBetByHolder = TkmKeyWriter.retriveAcceptedBetByHolder(newKWGS);
    TkmKeyWriter.mergeAcceptedBetBHRightToLeft(newKWGS.getAcceptedBetBH(), retrivedAcceptedBetByHolder);
    //BLOCKS
    newKWGS.setStatusBlocks(deepCopyAndMod(oldKWGS.getStatusBlocks(), epoch, slot, uid));
    newKWGS.setBlocks(TkmKeyWriter.getKeyWriterQueryBlockBean(null));
    ConcurrentSkipListMap<String, BlocksBean> retrivedBlocksBeans = TkmKeyWriter.retriveBlocksBeans(newKWGS);
    TkmKeyWriter.mergeBlocksBeansRightToLeft(newKWGS.getBlocks(), retrivedBlocksBeans);
    //TRANSACTION REFERENCE
    newKWGS.setStatusTRB(deepCopyAndMod(oldKWGS.getStatusTRB(), epoch, slot, uid));
    newKWGS.setKeyWriterTransactionReferenceBean(TkmKeyWriter.getKeyWriterQueryTransactionReferenceBean(null));
    // Retrieval for transaction references is called with null, not with the new state.
    ConcurrentSkipListMap<String, TransactionReferenceBean> retrivedTransactionReferenceBeans = TkmKeyWriter.retriveTransactionReferenceBeans(null);
    TkmKeyWriter.mergeTransactionReferenceBeanRightToLeft(newKWGS.getKeyWriterTransactionReferenceBean(), retrivedTransactionReferenceBeans);

    return newKWGS;
  }

  /**
   * Builds an empty block and adds one PrivateBlockTxBean for each box that is non-null, valid,
   * and has a validity entry marked included. A box with no entry in kwGS.getTransactionValidity()
   * is left out, so pushTransactions must run on kwGS first. Boxes are processed by a parallel
   * stream, so the order of the block's transaction list does not follow the input array. Null
   * transactions yield an empty block.
   */
  public static InternalBlockBean generateBlock(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions, InstanceWalletKeystoreInterface nodeWallet, int nodeKey, Date blockDate) {
    InternalBlockBean ibb = InternalBlockBeanHelper.initEmptyBlock();
    TransactionBox[] trxs = new TransactionBox[0];
    if (transactions != null) {
      trxs = transactions;
    }

    Arrays.stream(trxs).parallel()
            .filter(tbox -> tbox != null && tbox.isValid())
            .filter(tbox -> {
              boolean res = false;
              // Validity entries are keyed by the box's sith(), the same key that the push methods
              // use when they store them.
              TkmValidityBean tboxValidityBean = kwGS.getTransactionValidity().get(tbox.sith());
              if (tboxValidityBean == null) {
                res = false;
              } else {
                res = tboxValidityBean.isIncluded();
              }
              return res;
            }).forEach(tbox -> {
      PrivateBlockTxBean privateBlockTxBean = new PrivateBlockTxBean();
      // InternalBlockBeanHelper.getValidity turns the stored validity bean into a block
      // transaction state. Boxes mapped to SYNTAX_ERROR_OR_CORRUPTED are skipped even when they
      // were marked included.
      KeyContexts.InternalBlockTransactionState transactionValidity = InternalBlockBeanHelper.getValidity(kwGS.getTransactionValidity().get(tbox.sith()));
      if (KeyContexts.InternalBlockTransactionState.SYNTAX_ERROR_OR_CORRUPTED.equals(transactionValidity)) {
        //skip mal transactions
        System.out.println("shuld not be included");
      } else {
        // Each entry carries the inclusion hash, the raw transaction and the derived state, so a
        // reader of the block sees the outcome as well as the transaction.
        privateBlockTxBean.setSingleInclusionTransactionHash(tbox.getSingleInclusionTransactionHash());
        privateBlockTxBean.setTb(tbox.getTb());
        privateBlockTxBean.setTransactionValidity(transactionValidity);
        ibb.getTransactions().add(privateBlockTxBean);
      }
    });

    return ibb;
  }

  /**
   * Copies a status bean by serializing its serializable form to JSON and parsing it back. The
   * result is a new object, so stamping or later changes to it never reach the old state's bean.
   * Only epoch, slot and uid are overwritten; everything else keeps the old values.
   */
  private static KeyWriterStatusBean deepCopyAndMod(KeyWriterStatusBean oldKWSB, int epoch, int slot, String uid) {

    String kwSBJson = TkmTextUtils.toJson(KeyWriterStatusUtility.getSerializableKWSB(oldKWSB));
    KeyWriterStatusBean newKwsb = KeyWriterStatusUtility.getKWSB(TkmTextUtils.getKeyWriterSerializableStatusBeanFromJson(kwSBJson));
    newKwsb.setEpoch(epoch);
    newKwsb.setSlot(slot);
    newKwsb.setUid(uid);
    return newKwsb;
  }

  /**
   * Applies the boxes grouped by type, in the order given by
   * FixedParameters.TRANSACTION_EXECUTION_ORDER, so for example declarations can credit balances
   * before later types charge fees against them, if the order lists them that way. After all
   * types: payback, the stake-undo pass, accepted-bet updates, over-the-limit tracing and bet
   * acceptance run in that order, followed by the replica update on replica nodes.
   */
  private static void pushByType(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions, ConcurrentSkipListMap<String, TkmRewardBean> blockListPayback) {

    // Boxes are bucketed by transaction type; each bucket is a sorted concurrent set.
    ConcurrentSkipListMap<KeyContexts.TransactionType, ConcurrentSkipListSet<TransactionBox>> transactionsByType = TransactionUtils.splitByType(transactions);

    // Set by both STAKE_UNDO and STAKE, so TkmStakeBeanHelper.applyStakeUndo runs at most once,
    // after every type has been applied, rather than once per type.
    boolean applyStakeUndo = false;

    for (int i = 0; i < FixedParameters.TRANSACTION_EXECUTION_ORDER.length; i++) {
      
      // Expects splitByType to hold an entry, possibly empty, for every type in the execution
      // order; get on a missing type returns null, and toArray would then throw. Empty buckets
      // skip the switch.
      TransactionBox[] transactionsByTypeArray = transactionsByType.get(FixedParameters.TRANSACTION_EXECUTION_ORDER[i]).toArray(new TransactionBox[transactionsByType.get(FixedParameters.TRANSACTION_EXECUTION_ORDER[i]).size()]);
      
      if (transactionsByTypeArray.length > 0) {
        // REGISTER_MAIN and REGISTER_OVERFLOW share pushRegisterNode, which derives the node type
        // from each box through getType. Any type in the order with no case here only reaches F.r.
        switch (FixedParameters.TRANSACTION_EXECUTION_ORDER[i]) {

          case DECLARATION:
            pushDeclarations(kwGS, transactionsByTypeArray);
            System.out.println("DECLARATION DONE");
            break;
          case PAY:
            System.out.println("Executing: " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushPay(kwGS, transactionsByTypeArray);
            System.out.println("PAY DONE");
            // Dividing by KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL converts the reward to token
            // units for the log. It is integer division, so any fraction of a token is dropped.
            System.out.println("Green Reward: " + kwGS.getReward().getGreenValue().toString() + " in token " + kwGS.getReward().getGreenValue().divide(KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL) + " Red Reward: " + kwGS.getReward().getRedValue().toString() + " in token " + kwGS.getReward().getRedValue().divide(KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL));
            break;
          case STAKE_UNDO:
            System.out.println("Executing: " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushStakeUndo(kwGS, transactionsByTypeArray);
            applyStakeUndo = true;
            break;
          case REGISTER_MAIN:
          case REGISTER_OVERFLOW:
            System.out.println("Executing: " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushRegisterNode(kwGS, transactionsByTypeArray);
            System.out.println(FixedParameters.TRANSACTION_EXECUTION_ORDER[i] + " DONE");
            break;
          case ASSIGN_OVERFLOW:
            System.out.println("Executing: " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushAssignOverflow(kwGS, transactionsByTypeArray);
            System.out.println(FixedParameters.TRANSACTION_EXECUTION_ORDER[i] + " DONE");
            break;
          case UNASSIGN_OVERFLOW:
            System.out.println("Executing: " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushUnassignOverflow(kwGS, transactionsByTypeArray);
            System.out.println(FixedParameters.TRANSACTION_EXECUTION_ORDER[i] + " DONE");
            break;
          case DEREGISTER_OVERFLOW:
            System.out.println("Executing: " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushDeregisterOverflow(kwGS, transactionsByTypeArray);
            System.out.println(FixedParameters.TRANSACTION_EXECUTION_ORDER[i] + " DONE");
            break;
          case DEREGISTER_MAIN:
            System.out.println("Executing: " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushDeregisterMain(kwGS, transactionsByTypeArray);
            System.out.println(FixedParameters.TRANSACTION_EXECUTION_ORDER[i] + " DONE");
            break;
          case STAKE:
            System.out.println("Executing " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushStake(kwGS, transactionsByTypeArray);
            applyStakeUndo = true;
            break;
          case BLOB:
            System.out.println("Executing " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            pushBlob(kwGS, transactionsByTypeArray);
            break;
          default:
            F.r("not yet " + FixedParameters.TRANSACTION_EXECUTION_ORDER[i]);
            break;
        }
      }
    }

    //update payback
    if (blockListPayback != null && !blockListPayback.isEmpty()) {
      updateBalancePayback(kwGS, blockListPayback);
    }
    
    // Runs after payback, so it sees the balances with the block payback already applied.
    if (applyStakeUndo) {
      TkmStakeBeanHelper.applyStakeUndo(kwGS);
    }

    // Called even when blockListPayback is null, for example through the two-argument
    // pushTransactions.
    TkmPayBackHelper.updateKeyWriterAcceptedBets(kwGS, blockListPayback);
    TkmStakeBeanHelper.traceOverTheLimit(kwGS);
    TkmStakeBeanHelper.acceptBets(kwGS);

    // On replica nodes the replica is updated only after the whole state change for this batch is
    // done.
    if (DefaultInitParameters.IS_REPLICA_NODE) {
      ReplicaUtils.update();
    }
  }

  /**
   * Credits each reward in the payback map to its address. An address not yet known to the balance
   * bean gets a new BalanceBean named after the proposed key of TkmCSBS's current epoch and slot:
   * the reward values become its balance, and the frozen fees and penalty slots become its
   * penalty. A known address has all five values added to it. Afterwards, if the penalty slots are
   * at or below DefaultInitParameters.BLOCK_PENATY_LIMIT, the whole frozen penalty moves into the
   * balance; otherwise penaltyRecoverProp moves back only a share.
   */
  private static void updateBalancePayback(KeyWriterGlobalStatus kwGS, ConcurrentSkipListMap<String, TkmRewardBean> blockListPayback) {
    if (kwGS != null) {
      if (blockListPayback != null) {
        KeyWriterBalancesBean balance = kwGS.getBalance();

        // Map entries are handled concurrently, each entry once.
        blockListPayback.keySet().parallelStream().forEach(new Consumer<String>() {
          @Override
          public void accept(String sortingKey) {
            TkmRewardBean trb = blockListPayback.get(sortingKey);
            BalanceBean sigBal;
            // The url64-to-hex mapper decides whether the address already has a balance in this
            // state.
            if (!balance.getUrl64ToHexMapper().containsKey(trb.getUrl64Addr())) {
              String slotName = InternalBlockBeanHelper.getProposedKeyName(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot());

              sigBal = new BalanceBean(
                      slotName,
                      trb.getUrl64Addr(),
                      trb.getGreenValue(),
                      trb.getRedValue(),
                      trb.getFrozenFeeGreen(),
                      trb.getFrozenFeeRed(),
                      trb.getPenaltySlots());

              balance.addTransactionToSet(trb.getUrl64Addr(), sigBal);
            } else {

              sigBal = balance.getBalanceBeanByURL64(trb.getUrl64Addr());
              sigBal.setGreenBalance(sigBal.getGreenBalance().add(trb.getGreenValue()));
              sigBal.setRedBalance(sigBal.getRedBalance().add(trb.getRedValue()));
              
              sigBal.setGreenPenalty(sigBal.getGreenPenalty().add(trb.getFrozenFeeGreen()));
              sigBal.setRedPenalty(sigBal.getRedPenalty().add(trb.getFrozenFeeRed()));
              sigBal.setPenaltySlots(sigBal.getPenaltySlots() + trb.getPenaltySlots());
            }
            
            // Example: green balance 10 and green penalty 7 with penalty slots under the limit
            // give green balance 17, green penalty 0 and penalty slots 0. The red values are
            // handled the same way.
            if (sigBal.getPenaltySlots() <= DefaultInitParameters.BLOCK_PENATY_LIMIT) {
              sigBal.setGreenBalance(sigBal.getGreenPenalty().add(sigBal.getGreenBalance()));
              sigBal.setRedBalance(sigBal.getRedPenalty().add(sigBal.getRedBalance()));
              sigBal.setGreenPenalty(BigInteger.ZERO);
              sigBal.setRedPenalty(BigInteger.ZERO);
              sigBal.setPenaltySlots(0);
            } else {
              // penaltyRecoverProp changes this same bean in place, so the stored balance is
              // updated without any further put.
              sigBal = penaltyRecoverProp(sigBal);
            }
          }
        });
      } else {
        System.out.println("blockListPayback kwgs");
        Log.log(Level.SEVERE, "blockListPayback kwgs");
      }
    } else {
      System.out.println("null kwgs");
      Log.log(Level.SEVERE, "null kwgs");
    }
  }

  /**
   * Moves back a share of the frozen penalty equal to BLOCK_PENATY_LIMIT divided by the penalty
   * slots, using floor division, and lowers the penalty slots by the limit. Example, taking a
   * limit of 2: penalty slots 5 and green penalty 100 give recovery 100 * 2 / 5 = 40, so the green
   * balance rises by 40, the penalty becomes 60, and the slots become 3. Red is handled the same
   * way, and each colour is touched only when its penalty is positive. With zero or fewer penalty
   * slots it returns null and changes nothing.
   */
  private static BalanceBean penaltyRecoverProp(BalanceBean bb) {

    if (bb.getPenaltySlots() > 0) {
      BigInteger penBase = new BigInteger("" + bb.getPenaltySlots());
      BigInteger penRecover = new BigInteger("" + DefaultInitParameters.BLOCK_PENATY_LIMIT);

      if (bb.getGreenPenalty().compareTo(BigInteger.ZERO) > 0) {
        BigInteger greenRecover = bb.getGreenPenalty().multiply(penRecover).divide(penBase);
        bb.setGreenBalance(bb.getGreenBalance().add(greenRecover));
        bb.setGreenPenalty(bb.getGreenPenalty().subtract(greenRecover));
      }

      if (bb.getRedPenalty().compareTo(BigInteger.ZERO) > 0) {
        BigInteger redRecover = bb.getRedPenalty().multiply(penRecover).divide(penBase);
        bb.setRedBalance(bb.getRedBalance().add(redRecover));
        bb.setRedPenalty(bb.getRedPenalty().subtract(redRecover));
      }
      // The slot count drops by the limit whether or not either penalty was positive.
      bb.setPenaltySlots(bb.getPenaltySlots() - DefaultInitParameters.BLOCK_PENATY_LIMIT);
    } else {
      System.out.println("BUG");
      Log.log(Level.SEVERE, "Attempted to divide by zero. You are not Chuck Norris.");
      return null;
    }

    return bb;
  }

  /**
   * For each valid box whose sender can pay the fee, the fee is charged to the sender's balance,
   * the stake is added to the sender's stake bean (an empty one is created if the sender has none
   * yet), and the bean is stored under the sender's hex address. The box is then marked valid and
   * included, and the fee is added to the reward. A sender who cannot pay is marked neither valid
   * nor included, so generateBlock leaves that box out.
   */
  private static void pushStake(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions) {

    // The interference graph is a shared singleton and is reset before every type, so its groups
    // hold only this call's boxes. Concurrent callers of different push methods would share it.
    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactions);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    KeyWriterStakeBean kwSTB = kwGS.getStake();

    // Group keys are read as 0 to size minus 1; getSortedNonInterferenceList is expected to use
    // consecutive integer keys from zero.
    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {

      synchronized (TKM_STAKE_LOCK) {

        ConcurrentSkipListSet<TransactionBox> tList = sortedNonInterferenceList.get(i);
        // Unlike the other push methods, a sequential stream is used here, so the boxes of a group
        // are staked one after another.
        tList.stream().filter(tbox -> tbox != null && tbox.isValid()).forEach(tbox -> {

          String stakePunterHex = TkmSignUtils.fromB64UrlToHEX(tbox.from());
          StakeBean stakeInChain = kwSTB.getStakeBeanByURL64(tbox.from());

          TkmValidityBean val = new TkmValidityBean();
          BalanceBean fromBalance = kwGS.getBalance().getBalanceBeanByURL64(tbox.from());

          if (TransactionFeeCalculator.canPayFee(tbox, fromBalance)) {
            FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);
            RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBalance);

            if (stakeInChain == null) {
              stakeInChain = TkmStakeBeanHelper.getEmptyStakeBean(tbox.from());
            }
            stakeInChain.addStake(tbox);
            // Re-putting the bean also covers the case where it was newly created above, which the
            // stake map would not otherwise contain.
            kwSTB.getHexToStakeList().put(stakePunterHex, stakeInChain);

            val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean);

            kwGS.getReward().addGreen(payBean.getGreenValue());
            kwGS.getReward().addRed(payBean.getRedValue());

          } else {
            val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients founds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
          }
          kwGS.getTransactionValidity().put(tbox.sith(), val);
        });
      }
    }
  }

  /**
   * Charges only the fee: a funded box is marked valid and included and its fee goes to the
   * reward, and no other state changes. Boxes with no sender in their inner transaction bean are
   * filtered out and get no validity entry. This method shares TKM_STAKE_LOCK with the stake
   * methods.
   */
  private static void pushBlob(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions) {

    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactions);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {

      synchronized (TKM_STAKE_LOCK) {

        ConcurrentSkipListSet<TransactionBox> tList = sortedNonInterferenceList.get(i);
        tList.stream().filter(tbox -> tbox != null && tbox.isValid() && tbox.getItb().getFrom() != null).forEach(tbox -> {

          TkmValidityBean val = new TkmValidityBean();
          BalanceBean fromBalance = kwGS.getBalance().getBalanceBeanByURL64(tbox.from());

          if (TransactionFeeCalculator.canPayFee(tbox, fromBalance)) {
            FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);
            RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBalance);
            val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean);

            kwGS.getReward().addGreen(payBean.getGreenValue());
            kwGS.getReward().addRed(payBean.getRedValue());
          } else {
            val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients founds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
          }
          kwGS.getTransactionValidity().put(tbox.sith(), val);
        });
      }
    }
  }

  /**
   * Transfers green and red from sender to recipient and charges the fee in red first, then in
   * green. Missing balances are created at zero. A box whose sender cannot pay the fee is neither
   * valid nor included. A self-transfer only pays the fee. A transfer the sender cannot cover is
   * still included and charged the fee, but marked not valid. Only a covered transfer moves funds,
   * and its fee, split by colour, goes to the reward.
   */
  private static void pushPay(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions) {

    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactions);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    KeyWriterBalancesBean kwBB = kwGS.getBalance();

    ConcurrentSkipListMap<String, TkmValidityBean> mtvb = kwGS.getTransactionValidity();
    RewardBean rb = kwGS.getReward();
    int op = 0;
    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {
      synchronized (TKM_BALANCES_LOCK) {
        op++;

        System.out.println("SORTED NON INT LIST SIZE: " + sortedNonInterferenceList.get(i).size());

        // Boxes within one non-interference group run in parallel; group separation is left
        // entirely to the interference graph.
        sortedNonInterferenceList.get(i).parallelStream().filter(tbox -> tbox != null && tbox.isValid()).forEach(tbox -> {

          boolean isAppendable = false;
          boolean isValid = false;
          BalanceBean fromBB = kwBB.getBalanceBeanByURL64(tbox.from());
          BalanceBean toBB = kwBB.getBalanceBeanByURL64(tbox.to());
          TkmValidityBean val = new TkmValidityBean();

          // A missing sender or recipient gets a zero balance registered in kwBB, so later boxes
          // and later types find the same bean.
          if (fromBB == null) {
            fromBB = new BalanceBean(tbox.getSingleInclusionTransactionHash(), tbox.from(), BigInteger.ZERO, BigInteger.ZERO);
            kwBB.addTransactionToSet(tbox.from(), fromBB);
          }

          if (toBB == null) {
            toBB = new BalanceBean(tbox.getSingleInclusionTransactionHash(), tbox.to(), BigInteger.ZERO, BigInteger.ZERO);
            kwBB.addTransactionToSet(tbox.to(), toBB);
          }
          isAppendable = TransactionFeeCalculator.canPayFee(tbox, fromBB);
          FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);

          if (!isAppendable) {
            val.updateValues(tbox.sith(), isValid, isAppendable, "CAN NOT PAY FEE", feeBean);
          } else if (fromBB.equals(toBB)) {
            if (isAppendable) {
              RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBB);
              val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean);
              kwGS.getReward().addGreen(payBean.getGreenValue());
              kwGS.getReward().addRed(payBean.getRedValue());
            } else {
              val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients founds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
            }
          } else {

            BigInteger redToMove = BigInteger.ZERO;
            BigInteger greenToMove = BigInteger.ZERO;

            // A null green or red value counts as zero to move.
            if (tbox.greenValue() != null) {
              greenToMove = tbox.greenValue();
            }

            if (tbox.redValue() != null) {
              redToMove = tbox.redValue();
            }

            BigInteger redNewBalanceFrom = fromBB.getRedBalance();
            BigInteger greenNewBalanceFrom = fromBB.getGreenBalance();

            //check moving values and remainigs
            if (redNewBalanceFrom.subtract(redToMove).compareTo(BigInteger.ZERO) >= 0) {
              //red ok
              if (greenNewBalanceFrom.subtract(greenToMove).compareTo(BigInteger.ZERO) >= 0) {
                //green ok
                //check cpu,disk,mem
                BigInteger totalFee = TransactionFeeCalculator.totalFee(feeBean);
                // Red alone covers the red transfer plus the whole fee. Example: red 20, redToMove
                // 4, fee 9: red becomes 7, the recipient gains 4 red and all green moved, and the
                // reward gets 9 red and 0 green.
                if (redNewBalanceFrom.compareTo(totalFee.add(redToMove)) >= 0) {

                  redNewBalanceFrom = redNewBalanceFrom.subtract(totalFee.add(redToMove));
                  greenNewBalanceFrom = greenNewBalanceFrom.subtract(greenToMove);

                  fromBB.setGreenBalance(greenNewBalanceFrom);
                  fromBB.setRedBalance(redNewBalanceFrom);

                  toBB.setGreenBalance(greenToMove.add(toBB.getGreenBalance()));
                  toBB.setRedBalance(redToMove.add(toBB.getRedBalance()));

                  RewardBean rew = new RewardBean();
                  rew.setGreenValue(BigInteger.ZERO);
                  rew.setRedValue(totalFee);
                  rb.addGreen(rew.getGreenValue());
                  rb.addRed(rew.getRedValue());
                  val.updateValues(tbox.sith(), true, true, "", feeBean);

                } else {

                  // Otherwise red pays whatever is left after the red transfer, and the rest of
                  // the fee falls to green.
                  BigInteger redFeePayed = redNewBalanceFrom.subtract(redToMove);

                  totalFee = totalFee.subtract(redFeePayed);
                  redNewBalanceFrom = BigInteger.ZERO;

                  // Example: red 10, green 50, redToMove 4, greenToMove 20, fee 9. Red pays 6 of
                  // the fee and drops to 0. The remaining fee of 3 plus the 20 moved leave green
                  // at 27. The recipient gains 20 green and 4 red, and the reward gets 6 red and 3
                  // green.
                  if (greenNewBalanceFrom.compareTo(greenToMove.add(totalFee)) >= 0) {

                    greenNewBalanceFrom = greenNewBalanceFrom.subtract(greenToMove.add(totalFee));

                    if (greenNewBalanceFrom.compareTo(BigInteger.ZERO) < 0) {
                      System.out.println("BUG!!!!!!!! ERROR!!!!!!");
                    }

                    fromBB.setGreenBalance(greenNewBalanceFrom);
                    fromBB.setRedBalance(redNewBalanceFrom);
                    toBB.setGreenBalance(greenToMove.add(toBB.getGreenBalance()));
                    toBB.setRedBalance(redToMove.add(toBB.getRedBalance()));

                    RewardBean rew = new RewardBean();
                    rew.setRedValue(redFeePayed);
                    rew.setGreenValue(totalFee);

                    rb.addGreen(rew.getGreenValue());
                    rb.addRed(rew.getRedValue());
                    val.updateValues(tbox.sith(), true, true, "", feeBean);
                  } else {
                    // Green cannot cover both the green transfer and the remaining fee: nothing
                    // moves, but the box stays included and its fee is charged through
                    // getPayBeanAndApplyToBalanceThePay.
                    val.updateValues(tbox.sith(), false, true, "CAN NOT PAY REMAININGS USING GREEN", feeBean);
                    RewardBean rew = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBB);
                    rb.addGreen(rew.getGreenValue());
                    rb.addRed(rew.getRedValue());
                  }
                }

              } else {
                // The red transfer fits but the green one does not; as in the other failed
                // branches, the box is included but not valid, and the fee is charged.
                val.updateValues(tbox.sith(), false, true, "CAN PAY RED MOVE BUT CAN NOT PAY GREEN MOVE", feeBean);
                RewardBean rew = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBB);
                rb.addGreen(rew.getGreenValue());
                rb.addRed(rew.getRedValue());
              }
            } else {
              // Red balance is below the red amount to move. No value moves, but the box still
              // pays its fee and is recorded as included.
              val.updateValues(tbox.sith(), false, true, "CAN NOT PAY RED MOVE", feeBean);
              RewardBean rew = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBB);
              rb.addGreen(rew.getGreenValue());
              rb.addRed(rew.getRedValue());
            }
          }
          // Every box that passes the filter gets a validity entry, keyed by sith(), which
          // generateBlock reads later.
          mtvb.put(tbox.sith(), val);
        });
      }
    }
  }

  /**
   * Declarations first credit their values through addByInterference, which also records per-box
   * validity. The second pass then replaces the validity entry of every non-null valid box with a
   * new one marked valid and included at zero fee, so an "invalid values" result from the first
   * pass does not survive for such boxes. Declarations charge no fee and add nothing to the
   * reward.
   */
  private static void pushDeclarations(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions) {
    //create inteference graph    
    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactions);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    if (!sortedNonInterferenceList.isEmpty()) {

      // The hex-keyed balance map of the state is passed directly, so credits land in kwGS without
      // any copy.
      addByInterference(kwGS.getBalance().getHexToBalanceList(), kwGS.getTransactionValidity(), sortedNonInterferenceList);
      sortedNonInterferenceList.keySet().parallelStream().forEach(list
              -> sortedNonInterferenceList.get(list).parallelStream().forEach((TransactionBox tbox) -> {
                TkmValidityBean val = new TkmValidityBean();
                if (tbox != null && tbox.isValid()) {
                  val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, "declarations lazy check", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
                  kwGS.getTransactionValidity().put(tbox.sith(), val);
                }
              }));
    }
  }

  /**
   * For each funded box the fee is charged, and the sender's stake-undo record is created if
   * missing and stored by hex address. The record's undo date moves forward only when the box's
   * notBeforeUNIX is later. Example: stored date 1000 with box date 1200 becomes 1200 and the box
   * is valid; a box date of 900 keeps 1000, and the box is included but not valid, still paying
   * its fee. Unfunded boxes are neither valid nor included.
   */
  private static void pushStakeUndo(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions) {

    TkmInterferenceGraph.i().resetInstance();

    TkmInterferenceGraph.i().insert(transactions);

    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    KeyWriterStakeUndoBean kwSU = kwGS.getStakeUndo();

    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {
      synchronized (TKM_STAKE_LOCK) {

        ConcurrentSkipListSet<TransactionBox> tList = sortedNonInterferenceList.get(i);

        tList.parallelStream().filter(tbox -> tbox != null && tbox.isValid())
                .forEach(tbox -> {
                  StakeUndoBean oldStakeUndo = kwSU.getStakeUndoBeanByURL64(tbox.from());
                  TkmValidityBean val = new TkmValidityBean();
                  BalanceBean fromBalance = kwGS.getBalance().getBalanceBeanByURL64(tbox.from());
                  if (TransactionFeeCalculator.canPayFee(tbox, fromBalance)) {

                    FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);
                    RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBalance);
                    if (oldStakeUndo == null) {
                      //case 1 address not stored in db
                      //Adding address to block
                      String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.from());
                      // A new address is registered both in the transaction set and in the
                      // hex-to-record map, so later boxes from the same sender find this record.
                      kwSU.addTransactionToSet(hexAddr, tbox.from());
                      oldStakeUndo = new StakeUndoBean();
                      oldStakeUndo.setAddress(tbox.from());
                      kwSU.getHexToStakeUndoList().put(hexAddr, oldStakeUndo);
                    }
                    if (oldStakeUndo.getUndoDate() < tbox.notBeforeUNIX()) {
                      oldStakeUndo.setUndoDate(tbox.notBeforeUNIX());
                      System.out.println("UPDATE");
                      val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
                    } else {
                      System.out.println("keep old date");
                      val.updateValues(tbox.getSingleInclusionTransactionHash(), false, true, "the date passed by the transaction is prior to that stored in the database", feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
                    }
                    kwGS.getReward().addGreen(payBean.getGreenValue());
                    kwGS.getReward().addRed(payBean.getRedValue());
                  } else {
                    val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients founds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
                  }
                  kwGS.getTransactionValidity().put(tbox.sith(), val);
                });
      }
    }
  }

  /**
   * Runs the declaration groups in index order, holding TKM_BALANCES_LOCK for each group while its
   * boxes are processed in parallel. Only isValid is checked here, not null. op counts the groups
   * processed and is printed.
   */
  private static void addByInterference(ConcurrentSkipListMap<String, BalanceBean> retrivedBalances, ConcurrentSkipListMap<String, TkmValidityBean> mtvb, Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList) {
    int op = 0;
    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {
      synchronized (TKM_BALANCES_LOCK) {
        op++;

        Stream<TransactionBox> parallelTransactions = sortedNonInterferenceList.get(i).parallelStream();
        parallelTransactions.filter(tbox -> tbox.isValid())
                .forEach(tbox -> {
                  InterferenceParallelOperation.addByInterferenceObject(retrivedBalances, mtvb, tbox);
                });
      }
    }
    System.out.println("op: " + op);
  }

  /**
   * Registers a node record for the sender when its address has none yet, typed by getType and
   * with an empty link list. A second registration of the same address is included but not valid,
   * and both outcomes still pay the fee. Unfunded boxes are neither valid nor included.
   */
  private static void pushRegisterNode(KeyWriterGlobalStatus kwGS, TransactionBox[] transactionsByTypeArray) {
    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactionsByTypeArray);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    KeyWriterNodeManagerBean kwNM = kwGS.getNodeManager();
    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {

      synchronized (TKM_MAIN_LOCK) {

        ConcurrentSkipListSet<TransactionBox> tList = sortedNonInterferenceList.get(i);
        tList.parallelStream().filter(tbox -> tbox != null && tbox.isValid()).forEach(tbox -> {
          NodeManagerBean oldNMB = kwNM.getNodeManagerBeanByURL64(tbox.from());
          TkmValidityBean val = new TkmValidityBean();
          BalanceBean fromBalance = kwGS.getBalance().getBalanceBeanByURL64(tbox.from());
          if (TransactionFeeCalculator.canPayFee(tbox, fromBalance)) {
            FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);
            RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBalance);
            if (oldNMB == null) {
              //address not stored in db
              //Adding address to block
              String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.from());
              kwNM.addTransactionToSet(hexAddr, tbox.from());

              oldNMB = new NodeManagerBean();
              oldNMB.setHashLinkedNode(new ArrayList<>());
              oldNMB.setPublicKey(tbox.from());
              // The record type comes from the box's transaction type, so REGISTER_MAIN and
              // REGISTER_OVERFLOW boxes can share this method.
              oldNMB.setType(getType(tbox.type()));

              kwNM.getHexToNodeManagerBeanMap().put(hexAddr, oldNMB);
              val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());

            } else {
              System.out.println("address already registered");
              val.updateValues(tbox.getSingleInclusionTransactionHash(), false, true, "can not register the same address more then once", feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
            }
            kwGS.getReward().addGreen(payBean.getGreenValue());
            kwGS.getReward().addRed(payBean.getRedValue());
          } else {
            System.out.println("Cannot register node, insufficients funds for address: " + tbox.from());
            val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients funds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
          }
          kwGS.getTransactionValidity().put(tbox.sith(), val);
        });
        // The same KeyWriterNodeManagerBean object is set back after every group, so it is the one
        // kwGS holds at the end.
        kwGS.setNodeManager(kwNM);
      }
    }
  }

  /**
   * Maps REGISTER_MAIN to MAIN and REGISTER_OVERFLOW to OVERFLOW; every other transaction type
   * gives UNDEFINED.
   */
  private static KeyContexts.AddressType getType(KeyContexts.TransactionType tType) {
    KeyContexts.AddressType result = KeyContexts.AddressType.UNDEFINED;
    if (tType.equals(KeyContexts.TransactionType.REGISTER_MAIN)) {
      return KeyContexts.AddressType.MAIN;
    }
    if (tType.equals(KeyContexts.TransactionType.REGISTER_OVERFLOW)) {
      return KeyContexts.AddressType.OVERFLOW;
    }
    return result;
  }

  /**
   * Links an overflow node (the box recipient) to a main node (the sender). Both records must
   * exist with the right types, and the overflow's link list must be empty, so an overflow holds
   * at most one main. The main's own list is not checked, so one main may collect several
   * overflows. On success each side's list gets the other's hex address and both records are
   * re-stored; otherwise the box is included but not valid. Both outcomes pay the fee.
   */
  private static void pushAssignOverflow(KeyWriterGlobalStatus kwGS, TransactionBox[] transactionsByTypeArray) {

    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactionsByTypeArray);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    KeyWriterNodeManagerBean kwNM = kwGS.getNodeManager();
    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {
      synchronized (TKM_MAIN_LOCK) {
        ConcurrentSkipListSet<TransactionBox> tList = sortedNonInterferenceList.get(i);
        tList.parallelStream().filter(tbox -> tbox != null && tbox.isValid()).forEach(tbox -> {
          NodeManagerBean oldMain = kwNM.getNodeManagerBeanByURL64(tbox.from());
          NodeManagerBean oldOverflow = kwNM.getNodeManagerBeanByURL64(tbox.to());
          TkmValidityBean val = new TkmValidityBean();
          BalanceBean fromBalance = kwGS.getBalance().getBalanceBeanByURL64(tbox.from());
          if (TransactionFeeCalculator.canPayFee(tbox, fromBalance)) {
            FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);
            RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBalance);
            if (oldMain != null && oldMain.getType().equals(KeyContexts.AddressType.MAIN) && oldOverflow != null
                    && ((oldOverflow.getHashLinkedNode().isEmpty()
                    || oldOverflow.getHashLinkedNode().isEmpty()))
                    && oldOverflow.getType().equals(KeyContexts.AddressType.OVERFLOW)) {

              String hexFromAddr = TkmSignUtils.fromB64UrlToHEX(tbox.from());
              String hexToAddr = TkmSignUtils.fromB64UrlToHEX(tbox.to());
              // Links are stored as hex addresses, converted from the base64url sender and
              // recipient.
              oldOverflow.getHashLinkedNode().add(hexFromAddr);
              oldMain.getHashLinkedNode().add(hexToAddr);

              kwNM.addTransactionToSet(hexFromAddr, tbox.from());
              kwNM.addTransactionToSet(hexToAddr, tbox.to());
              kwNM.getHexToNodeManagerBeanMap().put(hexFromAddr, oldMain);
              kwNM.getHexToNodeManagerBeanMap().put(hexToAddr, oldOverflow);
              System.out.println("success from: " + tbox.from() + " - to: " + tbox.to());
              val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
            } else {
              System.out.println("Node unregistered or incompatible - from: " + tbox.from() + " - to: " + tbox.to());
              val.updateValues(tbox.getSingleInclusionTransactionHash(), false, true, "Node unregistered or incompatible", feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
            }
            kwGS.getReward().addGreen(payBean.getGreenValue());
            kwGS.getReward().addRed(payBean.getRedValue());
          } else {
            System.out.println("Cannot register node, insufficients funds for address: " + tbox.from());
            val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients funds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
          }
          kwGS.getTransactionValidity().put(tbox.sith(), val);
        });
        kwGS.setNodeManager(kwNM);
      }
    }
  }

  /**
   * Removes an overflow node (the sender). The linked main is taken from entry 0 of the overflow's
   * link list; if that main exists and is MAIN, the overflow's hex is removed from the main's
   * links and the main is re-stored. Either way the overflow record is removed from the hex map,
   * the fee goes to the reward, and the box is marked valid and included. A sender that is not an
   * OVERFLOW record pays and is included but not valid.
   */
  private static void pushDeregisterOverflow(KeyWriterGlobalStatus kwGS, TransactionBox[] transactionsByTypeArray) {
    System.out.println("com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations.pushDeregisterOverflow(" + ")");

    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactionsByTypeArray);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    KeyWriterNodeManagerBean kwNM = kwGS.getNodeManager();
    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {

      synchronized (TKM_MAIN_LOCK) {
        ConcurrentSkipListSet<TransactionBox> tList = sortedNonInterferenceList.get(i);
        tList.parallelStream().filter(tbox -> tbox != null && tbox.isValid()).forEach(tbox -> {
          NodeManagerBean oldOverflow = kwNM.getNodeManagerBeanByURL64(tbox.from());
          TkmValidityBean val = new TkmValidityBean();
          BalanceBean fromBalance = kwGS.getBalance().getBalanceBeanByURL64(tbox.from());

          if (TransactionFeeCalculator.canPayFee(tbox, fromBalance)) {
            FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);
            RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBalance);

            if (oldOverflow != null && oldOverflow.getType().equals(KeyContexts.AddressType.OVERFLOW)) {
              String hexMain = null;
              if (!oldOverflow.getHashLinkedNode().isEmpty()) {
                hexMain = oldOverflow.getHashLinkedNode().get(0);
              }

              NodeManagerBean oldMain = null;
              // An empty link list leaves hexMain null, and the branch below then removes only the
              // overflow record.
              if (!StringUtils.isBlank(hexMain)) {
                oldMain = kwNM.getNodeManagerBeanByHex(hexMain);
              }

              if (oldMain != null && oldMain.getType().equals(KeyContexts.AddressType.MAIN)) {
                String hexFromAddr = TkmSignUtils.fromB64UrlToHEX(oldOverflow.getPublicKey());
                String hexMainAddr = TkmSignUtils.fromB64UrlToHEX(oldMain.getPublicKey());
                oldMain.getHashLinkedNode().remove(hexFromAddr);
                kwNM.getHexToNodeManagerBeanMap().remove(hexFromAddr);
                kwNM.addTransactionToSet(hexMainAddr, oldMain.getPublicKey());
                kwNM.getHexToNodeManagerBeanMap().put(hexMainAddr, oldMain);
                System.out.println("success deregistering from: " + tbox.from());

                kwGS.getReward().addGreen(payBean.getGreenValue());
                kwGS.getReward().addRed(payBean.getRedValue());
                // The bean is put into the map before updateValues fills it; the map holds a
                // reference to the same object, so the later update still shows in the stored
                // entry.
                kwGS.getTransactionValidity().put(tbox.sith(), val);
                val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
              } else {
                String hexFromAddr = TkmSignUtils.fromB64UrlToHEX(oldOverflow.getPublicKey());
                kwNM.getHexToNodeManagerBeanMap().remove(hexFromAddr);
                System.out.println("success deregistering from: " + tbox.from());

                kwGS.getReward().addGreen(payBean.getGreenValue());
                kwGS.getReward().addRed(payBean.getRedValue());
                kwGS.getTransactionValidity().put(tbox.sith(), val);

                System.out.println("success deregistering - from: " + tbox.from());

                val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
              }
            } else {
              // The fee is charged here too, so it goes to the reward and the box is recorded as
              // included but not valid. Only the unfunded branch puts no val into the validity
              // map, so generateBlock leaves those boxes out.
              System.out.println("Operation cannot be completed - from: " + tbox.from());
              kwGS.getReward().addGreen(payBean.getGreenValue());
              kwGS.getReward().addRed(payBean.getRedValue());
              val.updateValues(tbox.getSingleInclusionTransactionHash(), false, true, "Node unregistered or incompatible", feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
              kwGS.getTransactionValidity().put(tbox.sith(), val);
            }
          } else {
            System.out.println("Cannot deregister node, insufficients funds for address: " + tbox.from());
            val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients funds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
          }
        });
        kwGS.setNodeManager(kwNM);
      }
    }
  }

  /**
   * Mirrors pushDeregisterOverflow for a main node (the sender). Only entry 0 of its link list is
   * consulted: if that hex resolves to an OVERFLOW record, the main's hex is removed from that
   * overflow's links and the overflow is re-stored. The main record is then removed from the hex
   * map. Both paths mark the box valid and included and reward the fee; a sender that is not MAIN
   * pays but is not valid.
   */
  private static void pushDeregisterMain(KeyWriterGlobalStatus kwGS, TransactionBox[] transactionsByTypeArray) {
    System.out.println("com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations.pushDeregisterOverflow(" + ")");

    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactionsByTypeArray);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    KeyWriterNodeManagerBean kwNM = kwGS.getNodeManager();
    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {

      synchronized (TKM_MAIN_LOCK) {
        ConcurrentSkipListSet<TransactionBox> tList = sortedNonInterferenceList.get(i);
        tList.parallelStream().filter(tbox -> tbox != null && tbox.isValid()).forEach(tbox -> {
          NodeManagerBean main = kwNM.getNodeManagerBeanByURL64(tbox.from());
          TkmValidityBean val = new TkmValidityBean();
          BalanceBean fromBalance = kwGS.getBalance().getBalanceBeanByURL64(tbox.from());

          if (TransactionFeeCalculator.canPayFee(tbox, fromBalance)) {
            FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);
            RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBalance);

            if (main != null && main.getType().equals(KeyContexts.AddressType.MAIN)) {
              String hexOverflow = null;
              if (!main.getHashLinkedNode().isEmpty()) {
                hexOverflow = main.getHashLinkedNode().get(0);
              }

              NodeManagerBean overflow = null;
              if (!StringUtils.isBlank(hexOverflow)) {
                overflow = kwNM.getNodeManagerBeanByHex(hexOverflow);
              }

              if (overflow != null && overflow.getType().equals(KeyContexts.AddressType.OVERFLOW)) {
                String hexFromAddr = TkmSignUtils.fromB64UrlToHEX(main.getPublicKey());
                String hexLinkedAddr = TkmSignUtils.fromB64UrlToHEX(overflow.getPublicKey());
                overflow.getHashLinkedNode().remove(hexFromAddr);
                kwNM.getHexToNodeManagerBeanMap().remove(hexFromAddr);
                kwNM.addTransactionToSet(hexLinkedAddr, overflow.getPublicKey());
                kwNM.getHexToNodeManagerBeanMap().put(hexLinkedAddr, overflow);
                System.out.println("success deregistering from: " + tbox.from());

                kwGS.getReward().addGreen(payBean.getGreenValue());
                kwGS.getReward().addRed(payBean.getRedValue());
                // As in the overflow case, the entry is stored before updateValues, and it works
                // because the map keeps the same bean.
                kwGS.getTransactionValidity().put(tbox.sith(), val);
                val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
              } else {
                String hexFromAddr = TkmSignUtils.fromB64UrlToHEX(main.getPublicKey());
                kwNM.getHexToNodeManagerBeanMap().remove(hexFromAddr);

                kwGS.getReward().addGreen(payBean.getGreenValue());
                kwGS.getReward().addRed(payBean.getRedValue());
                kwGS.getTransactionValidity().put(tbox.sith(), val);
                System.out.println("success deregistering - from: " + tbox.from());
                val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
              }
            } else {
              // As with overflow deregistration, the charged fee is rewarded and the box is
              // recorded; only the unfunded branch stores no validity entry, so that box stays
              // out of the block.
              System.out.println("Operation cannot be completed - from: " + tbox.from());
              kwGS.getReward().addGreen(payBean.getGreenValue());
              kwGS.getReward().addRed(payBean.getRedValue());
              val.updateValues(tbox.getSingleInclusionTransactionHash(), false, true, "Node unregistered or incompatible", feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
              kwGS.getTransactionValidity().put(tbox.sith(), val);
            }
          } else {
            System.out.println("Cannot deregister node, insufficients funds for address: " + tbox.from());
            val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients funds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
          }
        });
        kwGS.setNodeManager(kwNM);
      }
    }
  }

  /**
   * Cuts the link between sender and recipient. It requires only that both records exist and both
   * have non-empty link lists; node types are not checked. Each side's hex is removed from the
   * other's list, both records are re-stored, and the box is marked valid and included. Otherwise
   * the box is included but not valid. Both outcomes pay the fee, and unfunded boxes are neither
   * valid nor included.
   */
  private static void pushUnassignOverflow(KeyWriterGlobalStatus kwGS, TransactionBox[] transactionsByTypeArray) {
    TkmInterferenceGraph.i().resetInstance();
    TkmInterferenceGraph.i().insert(transactionsByTypeArray);
    Map<Integer, ConcurrentSkipListSet<TransactionBox>> sortedNonInterferenceList = TkmInterferenceGraph.i().getSortedNonInterferenceList();

    KeyWriterNodeManagerBean kwNM = kwGS.getNodeManager();
    for (int i = 0; i < sortedNonInterferenceList.size(); i++) {

      synchronized (TKM_MAIN_LOCK) {
        ConcurrentSkipListSet<TransactionBox> tList = sortedNonInterferenceList.get(i);
        tList.parallelStream().filter(tbox -> tbox != null && tbox.isValid()).forEach(tbox -> {
          NodeManagerBean oldNode = kwNM.getNodeManagerBeanByURL64(tbox.from());
          NodeManagerBean oldLink = kwNM.getNodeManagerBeanByURL64(tbox.to());
          TkmValidityBean val = new TkmValidityBean();
          BalanceBean fromBalance = kwGS.getBalance().getBalanceBeanByURL64(tbox.from());
          if (TransactionFeeCalculator.canPayFee(tbox, fromBalance)) {
            FeeBean feeBean = TransactionFeeCalculator.getFeeBean(tbox);
            RewardBean payBean = TransactionFeeCalculator.getPayBeanAndApplyToBalanceThePay(tbox, fromBalance);
            if (oldNode != null && oldNode.getHashLinkedNode() != null && !oldNode.getHashLinkedNode().isEmpty()
                    && oldLink != null && oldLink.getHashLinkedNode() != null && !oldLink.getHashLinkedNode().isEmpty()) {

              String hexFromAddr = TkmSignUtils.fromB64UrlToHEX(tbox.from());
              String hexToAddr = TkmSignUtils.fromB64UrlToHEX(tbox.to());
              // Removing a hex that is not in the list leaves that list unchanged; the box is
              // still marked valid.
              oldNode.getHashLinkedNode().remove(hexToAddr);
              oldLink.getHashLinkedNode().remove(hexFromAddr);

              kwNM.addTransactionToSet(hexFromAddr, tbox.from());
              kwNM.addTransactionToSet(hexToAddr, tbox.to());
              kwNM.getHexToNodeManagerBeanMap().put(hexFromAddr, oldNode);
              kwNM.getHexToNodeManagerBeanMap().put(hexToAddr, oldLink);
              System.out.println("success from: " + tbox.from() + " - to: " + tbox.to());
              val.updateValues(tbox.getSingleInclusionTransactionHash(), true, true, null, feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
            } else {
              System.out.println("Operation incompatible - from: " + tbox.from() + " - to: " + tbox.to() + " type: " + tbox.type().name());
              val.updateValues(tbox.getSingleInclusionTransactionHash(), false, true, "Node unregistered or incompatible", feeBean.getCpu(), feeBean.getMemory(), feeBean.getDisk());
            }
            kwGS.getReward().addGreen(payBean.getGreenValue());
            kwGS.getReward().addRed(payBean.getRedValue());
          } else {
            System.out.println("Cannot register node, insufficients funds for address: " + tbox.from());
            val.updateValues(tbox.getSingleInclusionTransactionHash(), false, false, "insufficients funds", BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
          }
          kwGS.getTransactionValidity().put(tbox.sith(), val);
        });
        kwGS.setNodeManager(kwNM);
      }
    }
  }

  /**
   * Holds the per-box step of declaration processing, which addByInterference calls once for each
   * valid box inside its locked group.
   */
  private static class InterferenceParallelOperation {

    /**
     * Credits a declaration's values to the recipient's hex-keyed balance, creating a zero balance
     * first if there is none. A declaration counts as valid only if its green or red value is
     * positive. Example: green 5 with red null credits 5 green and is valid; green 0 with red 0
     * credits nothing and is recorded with the message "invalid values". The validity entry is
     * created if absent and then filled with a zero fee.
     */
    public static void addByInterferenceObject(ConcurrentSkipListMap<String, BalanceBean> retrivedBalances, ConcurrentSkipListMap<String, TkmValidityBean> mtvb, TransactionBox tbox) {
      String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.to());
      if (!retrivedBalances.containsKey(hexAddr)) {
        BalanceBean balanceBean = new BalanceBean(tbox.getSingleInclusionTransactionHash(), tbox.getItb().getTo(), BigInteger.ZERO, BigInteger.ZERO);
        retrivedBalances.put(TkmSignUtils.fromB64UrlToHEX(tbox.getItb().getTo()), balanceBean);
      }

      BalanceBean bb = retrivedBalances.get(hexAddr);
      boolean isValidDeclaration = false;
      if (tbox.greenValue() != null && tbox.greenValue().compareTo(BigInteger.ZERO) > 0) {
        bb.setGreenBalance(bb.getGreenBalance().add(tbox.greenValue()));
        isValidDeclaration = true;
      }
      if (tbox.redValue() != null && tbox.redValue().compareTo(BigInteger.ZERO) > 0) {
        bb.setRedBalance(bb.getRedBalance().add(tbox.redValue()));
        isValidDeclaration = true;
      }

      // Creates the entry only when missing, so an existing bean for this sith() is updated in
      // place rather than replaced.
      if (!mtvb.containsKey(tbox.sith())) {
        mtvb.put(tbox.sith(), new TkmValidityBean());
      }
      String message = null;
      if (!isValidDeclaration) {
        message = "invalid values";
      }
      mtvb.get(tbox.sith()).updateValues(tbox.sith(), isValidDeclaration, isValidDeclaration, message, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
    }
  }
}
