/*
 * Moves the chain forward slot by slot. It can start an empty chain, build the genesis block, mine
 * or skip the block for the current slot, load received blocks, and list the IDs of empty slots
 * between two block IDs. Nearly everything works on the shared state singleton TkmCSBS.i() and the
 * node singleton TkmNode.i(). Block building follows a fixed order: push transactions into a
 * KeyWriterGlobalStatus, persist it, fill an InternalBlockBean, sign it, write it to its slot
 * directory, save the state, then advance one slot. Block loading is serialized through
 * BLOCK_LOAD_LOCK.
 */
package com.prinovan.takamakachain.support;

import com.prinovan.takamakachain.block.BlockBox;
import com.prinovan.takamakachain.block.BlockValidityBean;
import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.InternalBlockBeanHelper;
import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.block.TkmProposedKey;
import com.prinovan.takamakachain.block.utils.BlockSortedQueue;
import com.prinovan.takamakachain.cli.ShellNode;
import com.prinovan.takamakachain.db.embedded.node.StakeManagement;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.state.TkmStateHelper;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.transactions.TransactionBean;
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
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChainManager {

	/**
	 * Within this class only loadBlock holds this lock, so two loadBlock calls never apply blocks
	 * to the shared state at the same time.
	 */
	public static final Object BLOCK_LOAD_LOCK = new Object();

	/**
	 * Builds the global status for epoch 0, slot 0 from the given transactions, using the state's
	 * database UID and slot time.
	 */
	public static KeyWriterGlobalStatus initEmptyChain(
			TransactionBox[] transactions) {

		return KeyWriterStatusUtility
				.initKeyWriterGlobalStatus(transactions, 0, 0,
						TkmCSBS.i().getDatabaseUIDD(),
						TkmCSBS.i().getSlotTime());

	}

	/**
	 * Advances one slot without producing a block: the transactions go into previousKWGS, which is
	 * persisted before the state is saved and moved on.
	 */
	public static void gotToNextAndPersist(
			KeyWriterGlobalStatus previousKWGS,
			TransactionBox[] currentTransactionsToPush) {

		TkmOperations.pushTransactions(previousKWGS, currentTransactionsToPush);
		TkmOperations.persistGlobalStatus(previousKWGS);

		// The state is saved before it advances, so the saved snapshot is the slot just processed.
		TkmCSBS.i().saveCSB();

		ESBean esBean = new ESBean(TkmCSBS.i());
		// The next position is the current epoch and slot plus one slot.
		ESBean nextESB = TkmTimeUtils.sum(esBean, 1);
		// The false flag is the same argument the mining path passes as !isMiner.
		TkmCSBS.i().goToNextStatus(nextESB, false);

	}

	/**
	 * Production entry point: a null simulated time makes the mining method use the wall clock.
	 */
	public static BlockValidityBean gotToNextAndPersistWithBlock(
			KeyWriterGlobalStatus previousKWGS,
			TransactionBox[] currentTransactionsToPush) {

		return gotToNextAndPersistWithBlockTest(previousKWGS,
				currentTransactionsToPush, null);
	}

	/**
	 * Returns a bean whose valid flag is set only once the block is written, the state saved and
	 * the slot advanced. Every other path leaves an error text. On the non-miner path the state
	 * has already been moved and saved as skipped.
	 */
	public static BlockValidityBean gotToNextAndPersistWithBlockTest(
			KeyWriterGlobalStatus previousKWGS,
			TransactionBox[] currentTransactionsToPush, Date simCurrentTime) {

		BlockValidityBean bvb = new BlockValidityBean();

		try {

			// The reloaded default status is the base that TkmOperations.goToNextStatus builds
			// this block's status from.
			KeyWriterGlobalStatus defaultKWGS = TkmCSBS.i().loadDefault();

			TkmCSBS csb = TkmCSBS.i();

			TkmNode node = TkmNode.i();

			// read current ESB
			long currentESBTime;
			// A simulated time is used as given, while the wall clock is rounded to a 30-second
			// boundary.
			if (simCurrentTime != null) {
				currentESBTime = simCurrentTime.getTime();
			} else {
				currentESBTime = TkmTimeUtils.getRoundedTime30s(new Date());
			}

			Date currentESBDate = new Date(currentESBTime);

			// Converts the time into an epoch and slot, counted from the world init time.
			ESBean currentESB = TkmTimeUtils.getESByTime(
					csb.getWorldInitTime(),
					currentESBTime);

			// check if the current block is inconsistent with current time
			int stateEpoch;
			int stateSlot;

			// In a skipped state the last real block sits at the previous epoch and slot, so that
			// position is compared with the clock.
			if (csb.isSkippedState()) {
				stateEpoch = csb.getPreviousEpoch();
				stateSlot = csb.getPreviousSlot();
			} else {
				stateEpoch = csb.getEpoch();
				stateSlot = csb.getSlot();
			}

			// Example: state at epoch 3, slot 10 with the clock at epoch 3, slot 8 is rejected
			// before anything changes. An equal slot passes.
			if (stateEpoch == currentESB.epoch
					&& stateSlot > currentESB.slot) {
				F.r("STATE TIME AHEAD OF CHAIN TIME, INCONSITENT SLOT NUMBER");
				bvb.setError("STATE TIME AHEAD OF CHAIN TIME, INCONSITENT SLOT NUMBER");
				return bvb;
			}

			if (stateEpoch > currentESB.epoch) {
				F.r("STATE TIME AHEAD OF CHAIN TIME, INCONSITENT EPOCH NUMBER");
				bvb.setError("STATE TIME AHEAD OF CHAIN TIME, INCONSITENT EPOCH NUMBER");
				return bvb;
			}

			// check if we are the miner
			ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> currentEpochSlotDistribution = null;

			// The distribution is chosen from the state's own epoch, not stateEpoch. Example:
			// state epoch 3 with clock epoch 4 uses the next distribution. Clock epoch 5 leaves it
			// null and aborts.
			if (csb.getEpoch() == currentESB.epoch) {
				// minor drift alignment, we are in the correct epoch
				currentEpochSlotDistribution = csb
						.getCurrentEpochSlotDistribution();
			} else if ((csb.getEpoch() + 1) == currentESB.epoch) {
				// major drift alignment, we are in the next epoch
				currentEpochSlotDistribution = csb
						.getNextSlotDistribution();
			}

			if (currentEpochSlotDistribution == null) {
				F.r("NULL DISTRIBUTION");
				bvb.setError("NULL DISTRIBUTION");
				return bvb;
			}

			// search the distribution in the list of winners

			boolean isMiner = true;

			// The distribution maps each node's overflow key to the slot numbers it won this
			// epoch.
			String overflowUrl64Key = TkmNode.i()
					.getOverflowNodePersistentUrl64Key();
			ConcurrentSkipListSet<Integer> distribution = currentEpochSlotDistribution
					.get(overflowUrl64Key);

			// A node missing from the map and a node that won only other slots both end up with
			// isMiner false, each with its own error text.
			if (distribution == null) {
				F.g("NOT A MINER");
				bvb.setError("NOT A MINER");
				isMiner = false;
			} else if (!distribution.contains(currentESB.slot)) {
				F.g("NOT A MINER FOR THE CURRENT SLOT");
				bvb.setError("NOT A MINER FOR THE CURRENT SLOT");
				isMiner = false;
			}

			// move present by 1 slot
			csb.goToNextStatusTest(currentESB, !isMiner, currentESBDate);

			// Expired keys are removed after the state has moved to the current slot, and before
			// the keys are grouped per node for forwardKeysProposer.
			KeyVerificationHelper.cleanExpiredKeysInCSBInstance(csb);

			ConcurrentSkipListMap<String, ConcurrentSkipListSet<String>> keysByNodeURL64MainKeys = KeyVerificationHelper
					.getKeysByNodeURL64MainKeys(csb);

			// Non-miner path: the state is marked skipped, its block hash is cleared and it is
			// saved, then a chain update is requested. The error text set above stays in the
			// result.
			if (!isMiner) {
				System.out.println("not a miner");
				System.out
						.println("============================SKIPPED STATE=================================");
				TkmCSBS.i().setSkippedState(true);
				TkmCSBS.i().setBlockHash(null);
				System.out.println("saving csb");
				TkmCSBS.i().saveCSB();
				System.out.println("EPOCH: " + csb.getEpoch() + "\t SLOT: "
						+ csb.getSlot());
				DCSupport.requestChainUpdate();
				return bvb;
			}

			// Read after the move, so these equal the clock's epoch and slot.
			int slot = TkmCSBS.i().getSlot();
			int epoch = TkmCSBS.i().getEpoch();
			String uid = TkmCSBS.i().getDatabaseUIDD();

			F.gbg("MINING NODE!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

			// create the HSBT
			HsbtManageBean hsbt = HSTBSupport.getHSBT(epoch, slot, uid);

			// This abort comes after the state was moved to the current slot but before any block
			// data is persisted.
			if (hsbt == null) {
				F.rb("FATAL ERROR INSIDE HSBT");
				bvb.setError("FATAL ERROR INSIDE HSBT");
				return bvb;
			}

			// create the status bean
			KeyWriterGlobalStatus currentKWGS = TkmOperations.goToNextStatus(
					defaultKWGS,
					currentTransactionsToPush,
					currentESB.epoch,
					currentESB.slot,
					csb.getDatabaseUIDD(),
					currentESBTime);

			// add the proposed key of this block
			String proposedKeyName = InternalBlockBeanHelper.getProposedKeyName(
					epoch, slot);
			// The proposed key is looked up by the name built from this epoch and slot.
			TkmProposedKey pKey = csb.getProposedKeys().get(
					proposedKeyName);

			// A burned key stops the block before HSBT data or transactions are applied.
			if (TkmNode.i().isBurned(pKey)) {
				F.rb("KEY ERROR - KEY IS BURNED OR NULL");
				bvb.setError("KEY ERROR - KEY IS BURNED OR NULL");
				return bvb;
			}

			// Forward keys are computed from the distribution and the grouped keys before the HSBT
			// changes the status.
			ConcurrentSkipListMap<String, String> forwardKeysProposed = KeyVerificationHelper
					.forwardKeysProposer(csb, node, distribution,
							keysByNodeURL64MainKeys);

			// The HSBT is applied first. The transactions are then pushed together with its
			// payback list, and the status is persisted before the block is generated from it.
			HSTBSupport.applyHSBT(csb, hsbt, currentKWGS);
			TkmOperations.pushTransactions(currentKWGS,
					currentTransactionsToPush, hsbt.blockListPayback);
			TkmOperations.persistGlobalStatus(currentKWGS);

			// generate the internal JSON block
			InternalBlockBean ibb = TkmOperations.generateBlock(
					currentKWGS,
					currentTransactionsToPush,
					TkmNode.i().getMainNodeKeystore(),
					TkmNode.i().getNodeKeyNumber(),
					new Date(TkmCSBS.i().getSlotTime()));

			// Forward keys are attached only when at least one was proposed.
			if (!forwardKeysProposed.isEmpty()) {
				ibb.setForwardKeys(forwardKeysProposed);
			}

			InstanceWalletKeystoreInterface temporaryKeyByName;

			// With no proposed key the main node keystore signs. Otherwise the temporary key
			// matching the proposal's name and UID signs the coinbase, both hash transactions and
			// the block envelope.
			if(pKey == null)
			temporaryKeyByName = node.getMainNodeKeystore();
			else
			temporaryKeyByName = node.getTemporaryKeyByName(pKey.getProposedKeyName(), pKey.getKeyUid());

			// create the coinbase transaction to this node url64
			InternalTransactionBean coinbaseItb = TkmStateHelper.pushOverflow(
					TkmCSBS.i(),
					null,
					TkmNode.i().getOverflowNodePersistentUrl64Key(),
					temporaryKeyByName
							.getPublicKeyAtIndexURL64(TkmNode.i()
									.getNodeKeyNumber()), currentKWGS.getReward()
							.getGreenValue(), currentKWGS.getReward()
						.getRedValue());

			// The coinbase pays the status reward, green and red values, to this node's overflow
			// key. It is addressed with the signing key's public key at the node key number.
			TransactionBean tbCoinbase = TkmWallet.createGenericTransaction(
					coinbaseItb,
					temporaryKeyByName,
					TkmNode.i().getNodeKeyNumber());
			ibb.setCoinbase(tbCoinbase);

			// create the signature of the last block
			TransactionBean tbPreviousBlockHash = TkmWallet
					.createGenericTransaction(
							BuilderITB
									.blockHash(

											temporaryKeyByName
													.getPublicKeyAtIndexURL64(TkmNode
															.i()
															.getNodeKeyNumber()),
											TkmCSBS.i().getPreviousEpoch(),
											TkmCSBS.i().getPreviousSlot(),
											TkmCSBS.i().getPreviousBlockHash(),
											new Date(TkmCSBS.i()
													.getSlotTime())),
							temporaryKeyByName,
							TkmNode.i().getNodeKeyNumber());

			// modify the json block with the previous block hash
			ibb.setPreviousBlock(tbPreviousBlockHash);

			// modify the json block with the reward list
			if (!hsbt.blockListPayback.isEmpty()) {
				// The reward list is attached only when the HSBT produced paybacks.
				ibb.setRewardList(hsbt.blockListPayback);
			}

			// The hash is taken from ibb as it stands here, after forward keys, coinbase, previous
			// block and reward list are set. Fields set on ibb later are set after the hash is
			// computed.
			TransactionBean tbBlockHash = TkmWallet.createGenericTransaction(
					BuilderITB.blockHash(
							temporaryKeyByName
									.getPublicKeyAtIndexURL64(TkmNode.i()
											.getNodeKeyNumber()),
							TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(),
							InternalBlockBeanHelper.getBlockHash(ibb), new Date(
									TkmCSBS.i().getSlotTime())),
					temporaryKeyByName,
					TkmNode.i().getNodeKeyNumber());

			// store the block hash in the json block
			ibb.setBlockHash(tbBlockHash);

			// store the block hash in the working state
			TransactionBox blockHash = TkmWallet
					.verifyTransactionIntegrity(tbBlockHash);
			// The verified hash message becomes the state's block hash and also the block file's
			// name.
			csb.setBlockHash(blockHash.messageInternalTB());

			// Each mined block adds the epoch weight divided by SLOT_PER_EPOCH. Example: weight
			// 1000 with 100 slots per epoch adds 10.
			csb.setChainWeight(TkmCSBS.i().getChainWeight()
					.add(TkmCSBS.i().getCurrentEpochWeight()
							.divide(DefaultInitParameters.SLOT_PER_EPOCH)));

			System.out.println(TkmTextUtils.prettyPrintInternalBlockBean(ibb));

			// encapsulate into transaction bean
			TransactionBean tbBlock = TkmWallet.createGenericTransaction(
					ibb,
					temporaryKeyByName,
					TkmNode.i().getNodeKeyNumber());

			// convert to json
			String tbBlockJson = TkmTextUtils.toJson(tbBlock);

			// save the block to disk
			Path slotDirectory = FileHelper.getSlotDirectory(TkmCSBS.i()
					.getEpoch(), TkmCSBS.i().getSlot());

			// On IOException, everything after the failed call in this block is skipped: adding to
			// the pool, putting the block in the map, updating OTR, saving and burning the key.
			// The slot is not advanced and the result is not valid.
			try {

				// The final true argument is passed to writeStringToFile unchanged. The block is
				// added to the pool only after the file write returns.
				FileHelper.writeStringToFile(slotDirectory, blockHash
						.messageInternalTB()
						+ ".block", tbBlockJson,
						true);

				ShellNode.getNp().addBlockToPool(tbBlockJson);

				F.gbg("block write time: " + new Date());

				// The block map entry links this block's hash to the verified previous-block hash
				// transaction.
				TkmKeyWriter.putBlockInMap(
						currentKWGS,
						blockHash,
						TkmWallet.verifyTransactionIntegrity(tbPreviousBlockHash));

				// OTR is updated and the state saved before the proposed key is burned.
				csb.updateOTR();

				csb.saveCSB();
				TkmNode.burnKey(pKey);

			} catch (IOException ex) {
				ex.printStackTrace();
				Log.logStacktrace(Level.SEVERE, ex);
				bvb.setError("CAN NOT WRITE BLOCK");
				return bvb;
			}

			// move to the next slot
			ESBean esBean = new ESBean(TkmCSBS.i());
			// The target time is the next 30-second boundary after the current slot time.
			ESBean nextESB = TkmTimeUtils.sum(esBean, 1);
			try {
				TkmCSBS.i().goToNextStatusTest(nextESB, false, new Date(
						TkmTimeUtils.getNext30Test(new Date(TkmCSBS.i()
								.getSlotTime()))));
			} catch (InvalidParameterException ex) {
				// A failure here is only logged. The block is already written and saved, so the
				// result is still marked valid.
				Log.logStacktrace(Level.SEVERE, ex);
			}

			// return bean with block
			bvb.setValid(true);

		} catch (InvalidParameterException ex) {
			// A date failure and a wallet failure both leave valid false. Only the first returns
			// at once; the other reaches the final return.
			F.r("DATE FAILURE FOR NEW BLOCK");
			bvb.setError("DATE FAILURE FOR NEW BLOCK");
			return bvb;
		} catch (WalletException ex) {
			F.rb("TEMPORARY WALLET ERROR");
			bvb.setError("TEMPORARY WALLET ERROR");
		}

		return bvb;

	}

	/**
	 * Loads the genesis block from the blockZero folder under the application directory. Exactly
	 * one file must be present, and its text is passed to ChainManagerHelper.loadBlockZero.
	 */
	public static void loadChainFromBlock() {

		Path defaultApplicationDirectoryPath = FileHelper
				.getDefaultApplicationDirectoryPath();
		Path blockZeroFolderPath = Paths.get(
				defaultApplicationDirectoryPath.toString(), "blockZero");

		ArrayList<String> fileList = FileHelper.getFileList(
				blockZeroFolderPath, null);

		System.out.println("path: " + blockZeroFolderPath.toString());
		System.out.println("files: " + fileList.size());
		fileList.forEach(System.out::println);

		String blockZero;

		// Zero files also reach the else branch, which prints the same message.
		if (fileList.size() == 1) {
			try {
				Path blockZeroPath = Paths.get(
						blockZeroFolderPath.toString()
								, fileList.get(0));
				System.out.println("block zero: " + blockZeroPath.toString());
				blockZero = FileHelper.readStringFromFile(blockZeroPath);
				ChainManagerHelper.loadBlockZero(blockZero);
			} catch (FileNotFoundException ex) {
				Logger.getLogger(ChainManager.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		} else {
			System.out.println("too many files must be exactly 1");
		}

	}

	public static void loadBlock(BlockBox bb) {
		synchronized (BLOCK_LOAD_LOCK) {

			// Null or invalid boxes return inside the lock, without reloading the default status.
			if (bb == null) {
				return;
			}
			if (!bb.isValid()) {
				return;
			}
			try {
				// Any exception from applying the block triggers automatic state recovery instead
				// of propagating.
				BlockValidityBean bvb = ChainManagerHelper.loadNBlock(bb);
				TkmTextUtils.prettyPrintBlockValidityBean(bvb, true);
			} catch (Exception ex) {
				F.rb("BUG!!!!!!!!!!!!!!!!");
				Log.logStacktrace(Level.SEVERE, ex);
				F.r("recovering from previous "
						+ ex.toString());

				ChainManagerHelper.recoverStateAuto();
				F.r("recovered previous");

			}

			// Runs after a successful load or a recovery, so the default status is reloaded from
			// whatever state resulted.
			TkmCSBS.i().loadDefault();

		}

	}

	public static void loadBlockInChain(String blockJson) {
		// Only queues the JSON; nothing is applied to the state here.
		BlockSortedQueue.i().push(blockJson);
		System.out.println(" Number of blocks in list: "
				+ BlockSortedQueue.i()
						.getNumberOfElemets());
	}

	/**
	 * Restarting only reloads the default status from the state singleton.
	 */
	public static void restartStoppedChain() {

		TkmCSBS.i().loadDefault();

	}

	/**
	 * Genesis entry point without a bootstrap date.
	 */
	public static String createFirstBlockInternal(
			KeyWriterGlobalStatus previousKWGS,
			TransactionBox[] currentTransactionsToPush) {

		return createFirstBlockInternalTest(previousKWGS,
				currentTransactionsToPush,
				null);

	}

	/**
	 * Builds, signs, writes and registers block zero, then advances the state one slot. Returns
	 * the block JSON, or null if a transaction can't be created or a date is invalid. The
	 * bootstrapDate parameter is not read in the body.
	 */
	public static String createFirstBlockInternalTest(
			KeyWriterGlobalStatus previousKWGS,
			TransactionBox[] currentTransactionsToPush, Date bootstrapDate) {

		try {
			// Transactions are pushed and the status persisted before the block is generated from
			// it.
			TkmOperations.pushTransactions(previousKWGS,
					currentTransactionsToPush);
			TkmOperations.persistGlobalStatus(previousKWGS);

			// create the distribution for the first epoch

			TkmBackgroundRunnerRewardDistribution tbrd = new TkmBackgroundRunnerRewardDistribution();
			// The first epoch's slot distribution is made here and installed as current, because
			// mining later looks it up in the state.
			ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> vrfDistribution = tbrd
					.createRD();

			TkmCSBS.i().setCurrentEpochSlotDistribution(vrfDistribution);

			// generate the internal JSON block
			InternalBlockBean ibb = TkmOperations.generateBlock(
					previousKWGS,
					currentTransactionsToPush,
					TkmNode.i().getMainNodeKeystore(),
					TkmNode.i().getNodeKeyNumber(),
					new Date(TkmCSBS.i().getSlotTime()));

			// create the 1 slot generative keys and add them to the block

			ConcurrentSkipListMap<String, String> forwardKeys = new ConcurrentSkipListMap<>();

			// The genesis slot's forward key is this node's own overflow key.
			forwardKeys.put("E00000S00000", TkmNode.i()
					.getOverflowNodePersistentUrl64Key());

			// create the first proposed key
			TkmCSBS.i()
					.getProposedKeys()
					.put("E00000S00000",
							TkmNode.i().createFirstProposedKey(
									UUID.randomUUID().toString()));

			// create table of proposed keys

			for (int slot = 1; slot < 2; slot++) {
				// The loop runs once, for slot 1. It creates epoch 0's slot 1 proposal, puts its
				// public key among the forward keys and stores the proposal in the state.
				TkmProposedKey pc = TkmNode.i().createKeyProposalForSlot(0,
						slot);
				forwardKeys.put(pc.getProposedKeyName(), pc.getBlockPublicKey());
				TkmCSBS.i().getProposedKeys()
						.put(pc.getProposedKeyName(), pc);
			}

			ibb.setForwardKeys(forwardKeys);

			// create the coinbase transaction to this node url64
			InternalTransactionBean coinbaseItb = TkmStateHelper.pushOverflow(
					TkmCSBS.i(),
					null,
					TkmNode.i().getOverflowNodePersistentUrl64Key(),
					TkmNode.i().getOverflowNodePersistentUrl64Key(),
					previousKWGS.getReward().getGreenValue(), previousKWGS
							.getReward().getRedValue());

			// Block zero's coinbase uses the overflow key as both recipient key and public key,
			// and is signed with the main keystore.
			TransactionBean tbCoinbase = TkmWallet.createGenericTransaction(
					coinbaseItb,
					TkmNode.i().getMainNodeKeystore(),
					TkmNode.i().getNodeKeyNumber());
			ibb.setCoinbase(tbCoinbase);

			TransactionBean tbBlockHash = TkmWallet.createGenericTransaction(
					BuilderITB.blockHash(
							TkmNode.i().getOverflowNodePersistentUrl64Key(),
							TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(),
							InternalBlockBeanHelper.getBlockHash(ibb), new Date(
									TkmCSBS.i().getSlotTime())),
					TkmNode.i().getMainNodeKeystore(),
					TkmNode.i().getNodeKeyNumber());

			// store the block hash in the json block
			ibb.setBlockHash(tbBlockHash);

			// encapsulate into transaction bean
			TransactionBean tbBlock = TkmWallet.createGenericTransaction(
					ibb,
					TkmNode.i().getMainNodeKeystore(),
					TkmNode.i().getNodeKeyNumber());

			// convert to json
			String tbBlockJson = TkmTextUtils.toJson(tbBlock);

			// save the block to disk
			Path slotDirectory = FileHelper.getSlotDirectory(TkmCSBS.i()
					.getEpoch(), TkmCSBS.i().getSlot());

			// use the block hash as seed for the next epoch
			TransactionBox blockHash = TkmWallet
					.verifyTransactionIntegrity(tbBlockHash);
			// The genesis block hash becomes the seed stored for the current epoch, as well as the
			// state's block hash.
			TkmCSBS.i().setSeed(blockHash.messageInternalTB(),
					TkmCSBS.i().getEpoch());
			TkmCSBS.i().setBlockHash(blockHash.messageInternalTB());

			// initialize the green weight
			ConcurrentSkipListSet<AcceptedBetByHolderBean> terminalBets;
			// The initial weight is the total at stake, computed from the node status bean and the
			// accepted bets read at epoch 0, slot 0.
			KeyWriterStatusBean kwNMSB = KeyWriterStatusUtility
					.readStatusBeanFromFile(0, 0, TkmCSBS.i()
							.getDatabaseUIDD(),
							FixedParameters.HexKeyWriter.NODE);
			terminalBets = TkmStakeBeanHelper
					.getAcceptedBetByHolderAtPointInTime(0, 0,
							TkmCSBS.i()
									.getDatabaseUIDD());

			TkmCSBS.i().setCurrentEpochWeight(
					StakeManagement.getTotalAtStake(terminalBets,
							kwNMSB));

			// The chain weight starts at one slot's share of the epoch weight, the same increment
			// each mined block adds.
			TkmCSBS.i().setChainWeight(TkmCSBS.i().getCurrentEpochWeight()
					.divide(
							DefaultInitParameters.SLOT_PER_EPOCH));

			// mark the state as not skipped
			TkmCSBS.i().setSkippedState(false);

			previousKWGS.getBlocks();

			// A failed write or map insertion is only logged. The method goes on to save the state
			// and still returns the JSON.
			try {
				FileHelper.writeStringToFile(slotDirectory, blockHash
						.messageInternalTB()
						+ ".block", tbBlockJson,
						true);
				TkmKeyWriter.putBlockInMap(previousKWGS, blockHash, null);
			} catch (IOException ex) {
				ex.printStackTrace();
				Log.logStacktrace(Level.SEVERE, ex);
			}

			System.out.println(TkmTextUtils.prettyPrintInternalBlockBean(ibb));

			// Burns the proposed key named for the state's current epoch and slot.
			TkmNode.burnKey(
					TkmCSBS.i()
							.getProposedKeys()
							.get(InternalBlockBeanHelper.getProposedKeyName(TkmCSBS
									.i().getEpoch(),
									TkmCSBS.i().getSlot())));

			TkmCSBS.i().updateOTR();

			TkmCSBS.i().saveCSB();

			// move to the next slot
			ESBean esBean = new ESBean(TkmCSBS.i());
			ESBean nextESB = TkmTimeUtils.sum(esBean, 1);
			// Moves to the next slot at the next 30-second boundary after the genesis slot time.
			TkmCSBS.i()
					.goToNextStatusTest(
							nextESB,
							false,
							new Date(TkmTimeUtils.getNext30Test(new Date(TkmCSBS
									.i().getSlotTime()))));

			return tbBlockJson;

		} catch (TransactionCanNotBeCreatedException ex) {
			ex.printStackTrace();
			Log.logStacktrace(Level.SEVERE, ex);
		} catch (InvalidParameterException ex) {
			Logger.getLogger(ChainManager.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		return null;

	}

	/**
	 * Lists the IDs of the slots strictly between two block IDs, using the absolute index epoch *
	 * 24000 + slot. Returns null when either ID is invalid, or when there is no gap because the
	 * IDs are adjacent, equal or reversed.
	 */
	public static String[] getEmptySlotIDS(String previousNonEmptyID,
			String currentNonEmptyID) {

		if (TkmTextUtils.isValidBlockId(currentNonEmptyID)) {
			if (TkmTextUtils.isValidBlockId(previousNonEmptyID)) {

				// both are valid format
				int from = (TkmTextUtils
						.getEpochFormBlockId(previousNonEmptyID) * 24000)
						+ TkmTextUtils
								.getSlotFormBlockId(previousNonEmptyID);

				int to = (TkmTextUtils
						.getEpochFormBlockId(currentNonEmptyID) * 24000)
						+ TkmTextUtils
								.getSlotFormBlockId(currentNonEmptyID);

				int elements;

				// Example: from E1S23998 (47998) to E2S2 (48002) gives 3 elements: 47999, 48000
				// and 48001.
				if ((elements = to - from - 1) > 0) {
					int[] absSlots = new int[elements];
					String[] ids = new String[elements];
					Arrays.parallelSetAll(absSlots, (index) -> (from + 1
							+ index));
					System.out.println(Arrays.toString(absSlots));
					// Each absolute slot writes to its own index absKey - from - 1, so the
					// parallel stream fills ids in ascending order. In the example the result is
					// E1S23999, E2S0, E2S1, with numbers unpadded.
					Arrays.stream(absSlots)
							.parallel()
							.forEach(
									(absKey) -> ids[absKey - from - 1] = "E"
											+ (absKey / 24000) + "S"
											+ (absKey % 24000)
									);

					return ids;

				} else {
					// The printed message and null result cover adjacent, equal and reversed IDs
					// alike.
					System.out.println("no elements");
				}

			} else {
				System.out.println("invalid previous non empty ID");

			}
		} else {
			System.out.println("invalid current non empty ID");
		}

		return null;

	}

}
