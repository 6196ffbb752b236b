/*
 * Tests how pushing signed transactions into a key-writer state changes its balances, rewards,
 * stakes, node links and over-the-limit entries, and how those states are saved and loaded. Every
 * test signs boxes with one temporary wallet, builds a state for a slot, pushes the boxes and
 * checks the validity results and stores. Some tests then persist the state and load the next slot
 * from disk with goToNextStatus, so each of those steps must follow a persist of the state before
 * it. All data goes to a temporary folder set up once, before any test runs.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.PrivateBlockTxBean;
import com.prinovan.takamakachain.block.TkmRewardBean;
import com.prinovan.takamakachain.block.TkmValidityBean;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.state.TkmStateHelper;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.StakeBean;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.transactions.fee.TransactionFeeCalculator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the key-writer jobs rest on, as pushTransactions applies them and the key writers
 * save them. Each address is a key index of one wallet, signing for itself.
 */
class StateRulesTest {

    /**
     * JUnit creates this directory once for the whole class and removes it afterwards, so every
     * test shares the same slot directories and default state file.
     */
    @TempDir
    static Path data;

    /**
     * One key store for all tests; each integer index gives a separate key pair, so tests use
     * distinct index ranges to keep their addresses apart.
     */
    private static InstanceWalletKeyStoreBCED25519 wallet;

    /**
     * Start time of most states, rounded to a 30-second boundary when the class starts, so
     * transactions made afterwards fall inside their window.
     */
    private static long slotTime;

    @BeforeAll
    static void useTemporaryDataFolder() throws Exception {
        // The property must be set before initProjectFiles, or the project files would be created
        // outside the temporary folder.
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        FileHelper.initProjectFiles();
        wallet = new InstanceWalletKeyStoreBCED25519("state_rules");
        slotTime = TkmTimeUtils.getRoundedTime30s(new Date());
        // goToNextStatus reads the default state, which the programs save before a next slot
        TkmCSBS.i().saveCSB();
    }

    @AfterAll
    static void clearSetting() {
        // Cleared so later test classes do not pick up a folder that JUnit has already removed.
        System.clearProperty(FileHelper.DATA_FOLDER_PROPERTY);
    }

    /**
     * Whole tokens converted to the smallest unit by TkmTK.unitTK, so amounts such as 400 or 1000
     * written with BigInteger.valueOf are raw units far below one token.
     */
    private static BigInteger tk(int tokens) {
        return TkmTK.unitTK(tokens);
    }

    private static String address(int index) throws Exception {
        // Base64 URL form of the public key, used as the address in transactions and balance
        // lookups.
        return wallet.getPublicKeyAtIndexURL64(index);
    }

    private static String hex(int index) throws Exception {
        // Hex form of the same key, which the over-the-limit, stake and node stores use as their
        // keys.
        return TkmSignUtils.fromB64UrlToHEX(address(index));
    }

    private static TransactionBox signed(int index, InternalTransactionBean itb) throws Exception {
        // Round-trips the transaction through JSON and verifyTransactionIntegrity, so the box is
        // the one a node would receive, with its hash and fee data filled in.
        TransactionBox tbox = TkmWallet.verifyTransactionIntegrity(TkmTextUtils.toJson(TkmWallet.createGenericTransaction(itb, wallet, index)));
        assertTrue(tbox.isValid());
        return tbox;
    }

    private static TransactionBox declare(int index, BigInteger green, BigInteger red) throws Exception {
        // A declaration moves the given green and red amounts from the address to itself.
        return signed(index, TransactionGenerator.getTransactionBean(TransactionType.DECLARATION, address(index), address(index), green, red, "declaration"));
    }

    private static TransactionBox pay(int from, int to, BigInteger green, BigInteger red, String message) throws Exception {
        return signed(from, TransactionGenerator.getTransactionBean(TransactionType.PAY, address(from), address(to), green, red, message));
    }

    private static TransactionBox stake(int from, int to, BigInteger amount) throws Exception {
        // A stake carries only a green amount; the red argument is left null.
        return signed(from, TransactionGenerator.getTransactionBean(TransactionType.STAKE, address(from), address(to), amount, null, "stake"));
    }

    private static TransactionBox undo(int from, Date notBefore) throws Exception {
        // The date goes into the message, so undos for different dates carry different content.
        InternalTransactionBean itb = BuilderITB.stakeUndo(address(from), "undo " + notBefore.getTime());
        // The not-before date is the undo date that the stake-undo store keeps, which the last
        // stake test compares against.
        itb.setNotBefore(notBefore);
        return signed(from, itb);
    }

    private static BigInteger fee(TransactionBox tbox) {
        // The total fee of the box, as computed by the fee calculator, which every balance check
        // below subtracts or adds.
        return TransactionFeeCalculator.totalFee(TransactionFeeCalculator.getFeeBean(tbox));
    }

    /**
     * A new state of the slot for the boxes, with the boxes pushed.
     */
    private static KeyWriterGlobalStatus pushed(int slot, TransactionBox... boxes) {
        // A fresh random UID keeps the status files of each state apart, since files are read back
        // by slot and UID.
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(boxes, 0, slot, UUID.randomUUID().toString(), slotTime);
        TkmOperations.pushTransactions(kwGS, boxes);
        return kwGS;
    }

    /**
     * The state of the next slot, loaded from the saved old one, with the boxes pushed and saved.
     */
    private static KeyWriterGlobalStatus nextPushed(KeyWriterGlobalStatus old, int slot, TransactionBox... boxes) {
        // Loads the stores from the files the old state saved, so the old state must have been
        // persisted first.
        KeyWriterGlobalStatus kwGS = TkmOperations.goToNextStatus(old, boxes, 0, slot, UUID.randomUUID().toString(), slotTime);
        TkmOperations.pushTransactions(kwGS, boxes);
        // Saved here so the next call to this method, or a read from file, can find this state.
        TkmOperations.persistGlobalStatus(kwGS);
        return kwGS;
    }

    private static BalanceBean balance(KeyWriterGlobalStatus kwGS, int index) throws Exception {
        // Looks up the balance bean by URL64 address; the tests expect zero green and red for
        // addresses that never received anything.
        return kwGS.getBalance().getBalanceBeanByURL64(address(index));
    }

    private static void assertBalance(BigInteger green, BigInteger red, BalanceBean bb) {
        assertEquals(green, bb.getGreenBalance(), "green");
        assertEquals(red, bb.getRedBalance(), "red");
    }

    private static TkmValidityBean result(KeyWriterGlobalStatus kwGS, TransactionBox tbox) {
        // Results are kept by the single-inclusion hash of the box; null means the state never
        // took the box at all.
        return kwGS.getTransactionValidity().get(tbox.sith());
    }

    private static void assertResult(boolean valid, boolean included, String error, TkmValidityBean tvb) {
        assertNotNull(tvb);
        assertEquals(valid, tvb.isValid(), tvb.getError());
        assertEquals(included, tvb.isIncluded(), tvb.getError());
        // A null error skips the message check, for tests that only care about the flags.
        if (error != null) {
            assertEquals(error, tvb.getError());
        }
    }

    @Test
    void declarationsAreFreeAndPaymentFeesComeFromTheRedLeftAfterTheMoveThenFromGreen() throws Exception {
        // Address 1 has 10 tokens of each colour and moves one of each, so 9 tokens of red remain
        // and cover the whole fee.
        TransactionBox redCovers = pay(1, 4, tk(1), tk(1), "red covers move and fee");
        // Address 2 has only 1000 red units and moves 400, leaving 600; the checks below expect a
        // fee larger than 600.
        TransactionBox redPart = pay(2, 5, tk(1), BigInteger.valueOf(400), "red pays part of the fee");
        TransactionBox toItself = pay(3, 3, tk(1), tk(1), "to itself");
        // Declarations run in the same genesis slot and carry no fee, so the starting balances are
        // exactly the declared amounts.
        TransactionBox[] declarations = {declare(1, tk(10), tk(10)), declare(2, tk(10), BigInteger.valueOf(1000)), declare(3, tk(10), tk(10))};
        KeyWriterGlobalStatus kwGS = pushed(0, declarations[0], declarations[1], declarations[2], redCovers, redPart, toItself);

        for (TransactionBox declaration : declarations) {
            assertResult(true, true, "declarations lazy check", result(kwGS, declaration));
        }
        for (TransactionBox payment : new TransactionBox[]{redCovers, redPart, toItself}) {
            assertResult(true, true, null, result(kwGS, payment));
        }
        assertBalance(tk(9), tk(9).subtract(fee(redCovers)), balance(kwGS, 1));
        assertBalance(tk(1), tk(1), balance(kwGS, 4));
        // Example: with 1000 red units and 400 moved, 600 red pay the first part of the fee and
        // only fee minus 600 is taken from green, leaving red at zero.
        BigInteger greenPart = fee(redPart).subtract(BigInteger.valueOf(600));
        assertBalance(tk(9).subtract(greenPart), BigInteger.ZERO, balance(kwGS, 2));
        assertBalance(tk(1), BigInteger.valueOf(400), balance(kwGS, 5));
        // Paying itself moves nothing in net, so only the fee leaves the red balance.
        assertBalance(tk(10), tk(10).subtract(fee(toItself)), balance(kwGS, 3));
        // The reward collects the fees in the colour they were paid in: only the green share of
        // the second payment is green.
        assertEquals(greenPart, kwGS.getReward().getGreenValue());
        assertEquals(fee(redCovers).add(BigInteger.valueOf(600)).add(fee(toItself)), kwGS.getReward().getRedValue());
    }

    @Test
    void aPaymentTheSenderCannotCoverMovesNothingAndIsIncludedOnlyIfItsFeeIsPaid() throws Exception {
        // Address 10 never declared anything, so it cannot even pay the fee.
        TransactionBox fromNothing = pay(10, 12, BigInteger.ONE, BigInteger.ZERO, "from an empty address");
        TransactionBox greenTooBig = pay(11, 12, tk(2), BigInteger.ZERO, "green move too big");
        TransactionBox redTooBig = pay(13, 12, BigInteger.ZERO, tk(2), "red move too big");
        TransactionBox greenShortForFee = pay(14, 12, tk(1), BigInteger.ZERO, "green short of the fee");
        TransactionBox[] boxes = {declare(11, tk(1), tk(1)), declare(13, tk(1), tk(1)), declare(14, tk(1), BigInteger.valueOf(1000)),
            fromNothing, greenTooBig, redTooBig, greenShortForFee};
        KeyWriterGlobalStatus kwGS = pushed(0, boxes);

        // A box whose fee cannot be paid is neither valid nor included and leaves the balance
        // untouched.
        assertResult(false, false, "CAN NOT PAY FEE", result(kwGS, fromNothing));
        assertBalance(BigInteger.ZERO, BigInteger.ZERO, balance(kwGS, 10));
        // Here the fee still comes out of red, the box is included as not valid, and no green
        // moves.
        assertResult(false, true, "CAN PAY RED MOVE BUT CAN NOT PAY GREEN MOVE", result(kwGS, greenTooBig));
        assertBalance(tk(1), tk(1).subtract(fee(greenTooBig)), balance(kwGS, 11));
        assertResult(false, true, "CAN NOT PAY RED MOVE", result(kwGS, redTooBig));
        assertBalance(tk(1), tk(1).subtract(fee(redTooBig)), balance(kwGS, 13));
        assertResult(false, true, "CAN NOT PAY REMAININGS USING GREEN", result(kwGS, greenShortForFee));
        // Address 14 has 1 token of green and 1000 red units: the 1000 red pay part of the fee,
        // the rest comes from green, and the 1-token move itself does not happen.
        assertBalance(tk(1).subtract(fee(greenShortForFee).subtract(BigInteger.valueOf(1000))), BigInteger.ZERO, balance(kwGS, 14));
        // No failed payment reaches the receiver.
        assertBalance(BigInteger.ZERO, BigInteger.ZERO, balance(kwGS, 12));

        // The block is built from the same boxes; a box included as not valid must appear in it
        // marked INVALID.
        InternalBlockBean block = TkmOperations.generateBlock(kwGS, boxes, null, 0, new Date(slotTime));
        List<String> inBlock = new ArrayList<>();
        for (PrivateBlockTxBean tx : block.getTransactions()) {
            inBlock.add(tx.getSingleInclusionTransactionHash());
            if (tx.getSingleInclusionTransactionHash().equals(greenTooBig.sith())) {
                assertEquals(KeyContexts.InternalBlockTransactionState.INVALID, tx.getTransactionValidity());
            }
        }
        // Seven boxes were pushed and only the one that could not pay its fee is left out, giving
        // six.
        assertEquals(6, inBlock.size());
        assertFalse(inBlock.contains(fromNothing.sith()));
    }

    @Test
    void aNextStatusWithNoOldStatusStartsFromEmptyStores() throws Exception {
        TransactionBox declaration = declare(80, tk(1), tk(2));
        // With no old state, goToNextStatus has nothing to load and the declaration alone sets the
        // balance.
        KeyWriterGlobalStatus kwGS = TkmOperations.goToNextStatus(null, new TransactionBox[]{declaration}, 0, 0, UUID.randomUUID().toString(), slotTime);
        TkmOperations.pushTransactions(kwGS, new TransactionBox[]{declaration});
        assertBalance(tk(1), tk(2), balance(kwGS, 80));
    }

    @Test
    void aStateTakesTransactionsFromItsSlotStartOnForTenMinutesOnceEachAndDeclarationsOnlyInTheGenesisSlot() throws Exception {
        TransactionBox declaration = declare(20, tk(5), tk(5));
        KeyWriterGlobalStatus later = pushed(1, declaration);
        // A declaration pushed into slot 1 is not taken at all, so it has no result and moves
        // nothing.
        assertNull(result(later, declaration));
        assertBalance(BigInteger.ZERO, BigInteger.ZERO, balance(later, 20));

        // a transaction made now, taken by the state of a slot that begins after it was made, as
        // when the first call to TkmCSBS.i() comes after the transactions are generated
        TransactionBox payment = pay(21, 22, tk(1), BigInteger.ZERO, "made before the slot");
        // The second box is parsed from the same JSON, so it has the same hash and must be applied
        // only once.
        TransactionBox[] boxes = {declare(21, tk(5), tk(5)), payment, TkmWallet.verifyTransactionIntegrity(payment.getTransactionJson())};
        // The state starts at the next 30-second step after the payment was made, yet still takes
        // it.
        KeyWriterGlobalStatus nextSlot = KeyWriterStatusUtility.initKeyWriterGlobalStatus(boxes, 0, 0, UUID.randomUUID().toString(), TkmTimeUtils.getNext30Test(new Date()));
        TkmOperations.pushTransactions(nextSlot, boxes);
        // An empty error string is what a valid payment records.
        assertResult(true, true, "", result(nextSlot, payment));
        assertBalance(tk(1), BigInteger.ZERO, balance(nextSlot, 22));
        // Pushing the same payment again into the state leaves the receiver at one token.
        TkmOperations.pushTransactions(nextSlot, new TransactionBox[]{payment});
        assertBalance(tk(1), BigInteger.ZERO, balance(nextSlot, 22));

        // Moved back by the validity threshold, the state's window ends before the payment was
        // made, so it is not taken.
        KeyWriterGlobalStatus tooEarly = KeyWriterStatusUtility.initKeyWriterGlobalStatus(boxes, 0, 0, UUID.randomUUID().toString(),
                slotTime - DefaultInitParameters.TRANSACTION_VALIDITY_THRESHOLD);
        TkmOperations.pushTransactions(tooEarly, boxes);
        assertNull(result(tooEarly, payment));
    }

    @Test
    void greenBalancesFromTheLimitUpAreTracedOverTheLimitOnDiskAndDroppedBelowIt() throws Exception {
        // The declaration of 30 sits exactly at the limit and that of 31 one unit below, checking
        // that the limit itself counts as over.
        BigInteger limit = DefaultInitParameters.MINIMUM_BALANCE_OVER_THE_LIMIT;
        TransactionBox[] boxes = {declare(30, limit, tk(1)), declare(31, limit.subtract(BigInteger.ONE), tk(1))};
        KeyWriterGlobalStatus kwGS = pushed(0, boxes);
        TkmOperations.persistGlobalStatus(kwGS);
        // The over-the-limit store maps the hex key to the URL64 address.
        assertEquals(address(30), kwGS.getOverTheLimit().getBalanceOverTheLimitBeanByHex(hex(30)));
        assertNull(kwGS.getOverTheLimit().getBalanceOverTheLimitBeanByHex(hex(31)));

        TransactionBox spend = pay(30, 32, BigInteger.ONE, BigInteger.ZERO, "below the limit");
        KeyWriterGlobalStatus kwGS1 = TkmOperations.goToNextStatus(kwGS, new TransactionBox[]{spend}, 0, 1, UUID.randomUUID().toString(), slotTime);
        // The loaded state still lists 30, since the entry comes from the saved files before
        // anything is pushed.
        assertEquals(address(30), kwGS1.getOverTheLimit().getBalanceOverTheLimitBeanByHex(hex(30)));
        TkmOperations.pushTransactions(kwGS1, new TransactionBox[]{spend});
        TkmOperations.persistGlobalStatus(kwGS1);
        // Spending one unit drops 30 below the limit, so the persisted state removes the entry.
        assertNull(kwGS1.getOverTheLimit().getBalanceOverTheLimitBeanByHex(hex(30)));

        KeyWriterGlobalStatus kwGS2 = TkmOperations.goToNextStatus(kwGS1, new TransactionBox[]{spend}, 0, 2, UUID.randomUUID().toString(), slotTime);
        // The removal is also on disk: the state loaded after it no longer lists 30.
        assertNull(kwGS2.getOverTheLimit().getBalanceOverTheLimitBeanByHex(hex(30)));
    }

    private static Map<String, BigInteger> accepted(KeyWriterGlobalStatus kwGS, int holder) throws Exception {
        // Reads the accepted bets saved for the state's slot and UID, so the state must be
        // persisted before this is called; null means the holder has no entry.
        for (AcceptedBetByHolderBean bet : TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(0, kwGS.getCurrentSlot(), kwGS.getCurrentUID())) {
            if (bet.getHolderAddressURL64().equals(address(holder))) {
                return bet.getCoveredBets();
            }
        }
        return null;
    }

    @Test
    void stakesAreCoveredUpToTheHolderBalanceAndAnUndoDropsTheBetsMadeUpToItsDate() throws Exception {
        TransactionBox stake1 = stake(40, 41, tk(300));
        TransactionBox stake2 = stake(40, 41, tk(200));
        TransactionBox overStake = stake(42, 41, tk(10000));
        KeyWriterGlobalStatus kwGS = pushed(0, declare(40, tk(1000), tk(10)), declare(42, tk(250), BigInteger.ZERO), stake1, stake2, overStake);
        TkmOperations.persistGlobalStatus(kwGS);
        for (TransactionBox tbox : new TransactionBox[]{stake1, stake2, overStake}) {
            assertResult(true, true, null, result(kwGS, tbox));
        }
        // Both stakes from 40 to the same holder add up to 300 + 200 = 500 tokens, well within its
        // 1000.
        assertEquals(Map.of(address(41), tk(500)), accepted(kwGS, 40));
        // Address 42 has 250 tokens of green and no red, so the fee comes from green and the stake
        // of 10000 is covered only up to 250 minus the fee.
        assertEquals(Map.of(address(41), tk(250).subtract(fee(overStake))), accepted(kwGS, 42));

        // One second after the later of the two stakes, so the undo date falls after both bets.
        Date undoDate = new Date(Math.max(stake1.notBeforeUNIX(), stake2.notBeforeUNIX()) + 1000);
        TransactionBox undo = undo(40, undoDate);
        KeyWriterGlobalStatus kwGS1 = nextPushed(kwGS, 1, undo);
        assertResult(true, true, null, result(kwGS1, undo));
        // After the undo, holder 40 has no accepted bets left.
        assertNull(accepted(kwGS1, 40));
        KeyWriterStatusBean stakes = KeyWriterStatusUtility.readStatusBeanFromFile(0, 1, kwGS1.getCurrentUID(), FixedParameters.HexKeyWriter.STAKE);
        StakeBean onDisk = TkmKeyWriter.retriveStake(TkmKeyWriter.getKeyWriterStakeQueryBean(new TransactionBox[]{stake1}, false), stakes).get(hex(40));
        // The saved stake store of the undo slot must hold an empty bet list for 40 too.
        assertTrue(onDisk.getStakeBetList().isEmpty(), "the undone bets are still on disk");

        KeyWriterGlobalStatus kwGS2 = nextPushed(kwGS1, 2, pay(40, 41, tk(1), BigInteger.ZERO, "no stake in this slot"));
        // A slot with no stake transaction does not bring the undone bets back.
        assertNull(accepted(kwGS2, 40));

        TransactionBox olderUndo = undo(40, new Date(undoDate.getTime() - 1000));
        KeyWriterGlobalStatus kwGS3 = nextPushed(kwGS2, 3, olderUndo);
        // An undo dated before the one already stored is included but not valid and does not move
        // the stored date back.
        assertResult(false, true, null, result(kwGS3, olderUndo));
        assertEquals(undoDate.getTime(), kwGS3.getStakeUndo().getStakeUndoBeanByURL64(address(40)).getUndoDate());
    }

    private static List<String> links(KeyWriterGlobalStatus kwGS, int index) throws Exception {
        NodeManagerBean node = kwGS.getNodeManager().getNodeManagerBeanByURL64(address(index));
        // Null when the address is no node; an empty list when it is a node with no links.
        return node == null ? null : node.getHashLinkedNode();
    }

    @Test
    void nodesRegisterOnceAndMainsAssignUnassignAndLoseDeregisteredOverflows() throws Exception {
        int main = 50;
        int overflow1 = 51;
        int overflow2 = 52;
        int unregistered = 53;
        TransactionBox registerMain = signed(main, BuilderITB.registerMain(address(main), "main"));
        TransactionBox registerMainAgain = signed(main, BuilderITB.registerMain(address(main), "main again"));
        TransactionBox assignUnregistered = signed(main, BuilderITB.assignOverflow(address(main), address(unregistered), "to an unregistered key"));
        TransactionBox assignFromOverflow = signed(overflow1, BuilderITB.assignOverflow(address(overflow1), address(overflow2), "from an overflow"));
        KeyWriterGlobalStatus kwGS = pushed(0, declare(main, BigInteger.ZERO, tk(10)), declare(overflow1, BigInteger.ZERO, tk(10)),
                declare(overflow2, BigInteger.ZERO, tk(10)), declare(unregistered, BigInteger.ZERO, tk(10)),
                registerMain, registerMainAgain,
                signed(overflow1, BuilderITB.registerOverflow(address(overflow1), "overflow 1")),
                signed(overflow2, BuilderITB.registerOverflow(address(overflow2), "overflow 2")),
                signed(main, BuilderITB.assignOverflow(address(main), address(overflow1), "assign 1")),
                assignUnregistered, assignFromOverflow);
        TkmOperations.persistGlobalStatus(kwGS);
        // Two registrations of the same main in one slot: exactly one may be valid, and both are
        // still included.
        assertTrue(result(kwGS, registerMain).isValid() ^ result(kwGS, registerMainAgain).isValid());
        assertTrue(result(kwGS, registerMain).isIncluded() && result(kwGS, registerMainAgain).isIncluded());
        // Assigning to a key that is no node, or from a key that is only an overflow, fails with
        // the same error.
        assertResult(false, true, "Node unregistered or incompatible", result(kwGS, assignUnregistered));
        assertResult(false, true, "Node unregistered or incompatible", result(kwGS, assignFromOverflow));
        assertEquals(KeyContexts.AddressType.MAIN, kwGS.getNodeManager().getNodeManagerBeanByURL64(address(main)).getType());
        // An assignment links both ways: the main lists the overflow's hex key and the overflow
        // lists the main's.
        assertEquals(List.of(hex(overflow1)), links(kwGS, main));
        assertEquals(List.of(hex(main)), links(kwGS, overflow1));
        // A registered overflow with no assignment has an empty link list, unlike the unregistered
        // key, which has no entry.
        assertEquals(List.of(), links(kwGS, overflow2));
        assertNull(links(kwGS, unregistered));

        // Unassigning removes the link from both sides.
        KeyWriterGlobalStatus kwGS1 = nextPushed(kwGS, 1, signed(main, BuilderITB.unassignOverflow(address(main), address(overflow1), "unassign 1")));
        assertEquals(List.of(), links(kwGS1, main));
        assertEquals(List.of(), links(kwGS1, overflow1));

        TransactionBox deregisterUnregistered = signed(unregistered, BuilderITB.deregisterOverflow(address(unregistered), "not a node"));
        InternalTransactionBean notAMain = BuilderITB.deregisterOverflow(address(unregistered), "not a main");
        // Built as an overflow deregistration, then retyped, to get a main deregistration from a
        // key that is no main.
        notAMain.setTransactionType(TransactionType.DEREGISTER_MAIN);
        TransactionBox deregisterMainUnregistered = signed(unregistered, notAMain);
        TransactionBox[] slot2 = {signed(main, BuilderITB.assignOverflow(address(main), address(overflow2), "assign 2")),
            signed(overflow1, BuilderITB.deregisterOverflow(address(overflow1), "leave")), deregisterUnregistered, deregisterMainUnregistered};
        KeyWriterGlobalStatus kwGS2 = nextPushed(kwGS1, 2, slot2);
        assertEquals(List.of(hex(overflow2)), links(kwGS2, main));
        // A deregistered overflow loses its node entry.
        assertNull(links(kwGS2, overflow1));
        // a deregistration from a key that is no such node pays its fee into the reward and is
        // included as not valid
        assertResult(false, true, "Node unregistered or incompatible", result(kwGS2, deregisterUnregistered));
        assertResult(false, true, "Node unregistered or incompatible", result(kwGS2, deregisterMainUnregistered));
        BigInteger fees = BigInteger.ZERO;
        for (TransactionBox tbox : slot2) {
            fees = fees.add(fee(tbox));
        }
        // Every box of the slot, the failed deregistrations included, pays its whole fee into the
        // reward, green and red together.
        assertEquals(fees, kwGS2.getReward().getGreenValue().add(kwGS2.getReward().getRedValue()));

        KeyWriterGlobalStatus kwGS3 = nextPushed(kwGS2, 3, signed(overflow2, BuilderITB.deregisterOverflow(address(overflow2), "leave")));
        assertEquals(List.of(), links(kwGS3, main));
        KeyWriterStatusBean nodes = KeyWriterStatusUtility.readStatusBeanFromFile(0, 3, kwGS3.getCurrentUID(), FixedParameters.HexKeyWriter.NODE);
        // Queried with the slot 2 boxes, which name the main and both overflows, so the saved slot
        // 3 store shows the main with no links and no entry for either overflow.
        ConcurrentSkipListMap<String, NodeManagerBean> onDisk = TkmNodeManager.retriveNodeLinks(TkmNodeManager.getKeyWriterNodeManagerQueryBean(slot2), nodes);
        assertEquals(List.of(), onDisk.get(hex(main)).getHashLinkedNode());
        assertFalse(onDisk.containsKey(hex(overflow1)) || onDisk.containsKey(hex(overflow2)));
    }

    @Test
    void paybackCreditsRewardsAndReleasesFrozenFeesWithinThePenaltyLimit() throws Exception {
        // Twice the penalty limit, so these reward entries are over it.
        int penaltySlots = 2 * DefaultInitParameters.BLOCK_PENATY_LIMIT;
        ConcurrentSkipListMap<String, TkmRewardBean> payback = new ConcurrentSkipListMap<>();
        // With 3 penalty slots the whole amount is credited at once: 5 + 7 = 12 green and 6 + 8 =
        // 14 red, with no penalty left.
        payback.put("a", new TkmRewardBean(address(61), BigInteger.valueOf(5), BigInteger.valueOf(6), BigInteger.valueOf(7), BigInteger.valueOf(8), 3));
        payback.put("b", new TkmRewardBean(address(60), BigInteger.valueOf(5), BigInteger.ZERO, BigInteger.valueOf(1000), BigInteger.ZERO, penaltySlots));
        payback.put("c", new TkmRewardBean(address(62), BigInteger.ZERO, BigInteger.ZERO, BigInteger.valueOf(1000), BigInteger.valueOf(2000), penaltySlots));
        TransactionBox[] boxes = {declare(60, tk(100), BigInteger.ZERO)};
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(boxes, 0, 0, UUID.randomUUID().toString(), slotTime);
        TkmOperations.pushTransactions(kwGS, boxes, payback);
        TkmOperations.persistGlobalStatus(kwGS);

        BalanceBean unknownWithinLimit = balance(kwGS, 61);
        assertBalance(BigInteger.valueOf(12), BigInteger.valueOf(14), unknownWithinLimit);
        assertEquals(BigInteger.ZERO, unknownWithinLimit.getGreenPenalty());
        assertEquals(0, unknownWithinLimit.getPenaltySlots());
        BalanceBean known = balance(kwGS, 60);
        // Over the limit, half of the 1000 frozen units is paid out and half kept as green
        // penalty: 100 tokens + 5 + 500.
        assertBalance(tk(100).add(BigInteger.valueOf(505)), BigInteger.ZERO, known);
        assertEquals(BigInteger.valueOf(500), known.getGreenPenalty());
        // The penalty count drops by one limit, from twice the limit to once.
        assertEquals(penaltySlots - DefaultInitParameters.BLOCK_PENATY_LIMIT, known.getPenaltySlots());
        BalanceBean unknownOverLimit = balance(kwGS, 62);
        // Same split for both colours: half of 1000 green and of 2000 red is credited, and the
        // other 1000 red stays as penalty.
        assertBalance(BigInteger.valueOf(500), BigInteger.valueOf(1000), unknownOverLimit);
        assertEquals(BigInteger.valueOf(1000), unknownOverLimit.getRedPenalty());

        KeyWriterStatusBean balances = KeyWriterStatusUtility.readStatusBeanFromFile(0, 0, kwGS.getCurrentUID(), FixedParameters.HexKeyWriter.BALANCE);
        // The balance read back from the saved file equals the bean held in memory.
        assertEquals(unknownOverLimit, TkmKeyWriter.retriveBalances(kwGS.getBalance(), balances).get(hex(62)));
    }

    @Test
    void statusFilesAreReadBackAndAStateBecomesTheDefaultOnlyWithAllItsStatusFiles() throws Exception {
        TransactionBox declaration = declare(70, tk(1), tk(1));
        String uid = UUID.randomUUID().toString();
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(new TransactionBox[]{declaration}, 0, 0, uid, slotTime);
        TkmOperations.pushTransactions(kwGS, new TransactionBox[]{declaration});
        TkmOperations.persistGlobalStatus(kwGS);

        // Each of the seven key-writer status beans must read back from its file with the same
        // UID, type and archive map.
        KeyWriterStatusBean[] written = {kwGS.getStatusAcceptedBetBH(), kwGS.getStatusBalance(), kwGS.getStatusNodeManager(), kwGS.getStatusOverTheLimit(),
            kwGS.getStatusStake(), kwGS.getStatusStakeUndo(), kwGS.getStatusTRB()};
        for (KeyWriterStatusBean status : written) {
            KeyWriterStatusBean read = KeyWriterStatusUtility.readStatusBeanFromFile(0, 0, uid, status.getTypeOfTransactions());
            assertEquals(uid, read.getUid());
            assertEquals(status.getTypeOfTransactions(), read.getTypeOfTransactions());
            assertEquals(status.getArchivePathMap(), read.getArchivePathMap());
        }
        assertFalse(kwGS.getStatusBalance().getArchivePathMap().isEmpty());
        // The included-transactions file sits in the slot directory and must list the declaration.
        String included = FileHelper.readStringFromFile(FileHelper.getSlotDirectory(0, 0).resolve(kwGS.getIncludedTB().getFileName()));
        assertTrue(TkmTextUtils.getIncludedTransactionBeanFromJson(included).isIncluded(declaration.sith()));
        // A UID with no saved files reads as null.
        assertNull(KeyWriterStatusUtility.readStatusBeanFromFile(0, 0, UUID.randomUUID().toString(), FixedParameters.HexKeyWriter.BALANCE));
        // The mandatory status files are incomplete until the blocks status is saved as well.
        assertFalse(FileHelper.testMandatoryStatusBean(0, 0, uid));
        KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusBlocks());
        assertTrue(FileHelper.testMandatoryStatusBean(0, 0, uid));

        // a state that is not skipped replaces the default state only once all its status files
        // exist; the first state saved becomes the default as it is
        Files.deleteIfExists(FileHelper.getDefaultStatePath());
        TkmCSBS.i().saveCSB();
        // With no default state file, the first save becomes the default unchanged, still with its
        // "ZERO" hash.
        assertEquals("ZERO", TkmStateHelper.getDefaultCSB().getBlockHash());
        TkmCSBS.i().setSkippedState(false);
        TkmCSBS.i().setBlockHash("FORGED");
        TkmCSBS.i().saveCSB();
        // Not skipped, but its UID has no saved status files yet, so the default stays "ZERO".
        assertEquals("ZERO", TkmStateHelper.getDefaultCSB().getBlockHash());
        KeyWriterGlobalStatus current = KeyWriterStatusUtility.initKeyWriterGlobalStatus(new TransactionBox[]{declaration}, 0, 0, TkmCSBS.i().getDatabaseUIDD(), slotTime);
        TkmOperations.persistGlobalStatus(current);
        KeyWriterStatusUtility.saveStatusBeanToFile(current.getStatusBlocks());
        TkmCSBS.i().saveCSB();
        // Once status files exist for the state's UID, including the blocks status, saving
        // replaces the default.
        assertEquals("FORGED", TkmStateHelper.getDefaultCSB().getBlockHash());
    }
}
