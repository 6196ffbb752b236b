/*
 * Static helpers for the stake (bet) side of the chain state held in a KeyWriterGlobalStatus:
 * dropping bets covered by an undo, keeping the over-the-limit balance index in step with green
 * balances, and rebuilding for each qualifying holder the amount its balance covers on each
 * target. The same class reloads archived accepted-bet, stake and stake-undo buckets for an epoch,
 * slot and uid. Each reader looks up the status bean for one key writer and, when hex keys are
 * given, narrows its archive path map to the buckets named by the first getDepth characters of
 * those keys. It then reads each bucket's JSON under ARCHIVE_PATH_MAP_LOCK and collects the
 * decoded beans. getAcceptedBetByTargetAtPointInTime pivots the holder view into a target view
 * keyed by hex address. Most of the work runs in parallel streams over concurrent skip-list maps
 * and sets.
 */
package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.api.data.StakeDataBean;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterAcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterBalancesBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterBalancesOverTheLimitBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStakeBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStakeUndoBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

public class TkmStakeBeanHelper {

    public static final Object BET_UPDATE_LOCK = new Object();
    /**
     * Shared monitor that serializes the bucket file reads in the three point-in-time readers. The
     * buckets are visited by parallel streams, but only one bucket file is read at a time across
     * all three readers; JSON decoding happens outside the lock.
     */
    public static final Object ARCHIVE_PATH_MAP_LOCK = new Object();
    /**
     * Gets an empty StakeBean for the holder address
     *
     * @param holderAddrURL64
     * @return 
     */
    public static StakeBean getEmptyStakeBean(String holderAddrURL64) {
        return new StakeBean(holderAddrURL64);
    }

    /**
     * Creates a StakeBeanInternal
     *
     * @param sith
     * @param targetAddress
     * @param value
     * @param stakeDate
     * @return
     */
    protected static StakeBeanInternal createStakeBeanInternal(String sith, String targetAddress, BigInteger value, long stakeDate) {
        return new StakeBeanInternal(sith, targetAddress, value, stakeDate);
    }

    /**
     * Create a StakeBeanInternal based on TransactionBox
     *
     * @param tbox
     * @return
     */
    protected static StakeBeanInternal createStakeBeanInternal(TransactionBox tbox) {
        return new StakeBeanInternal(tbox);
    }

    /**
     * Compares if two stakebeans are the same : same fromaddress , and same
     * bets
     *
     * @param source
     * @param dest
     * @return
     */
    public static boolean compareStakeBean(StakeBean source, StakeBean dest) {
        // Two nulls compare as equal, while exactly one null compares as different.
        if (source == null) {
            if (dest == null) {
                return true;
            } else {
                return false;
            }
        }

        if (dest == null) {
            return false;
        }

        if (source.getFromAddress().equals(dest.getFromAddress())) {
            // Only the keys of the bet maps are compared. Bets are keyed by the sorting string of
            // their sith, as applyStakeUndo shows, so beans holding the same keys compare equal
            // even if a bet's value, target or date differs.
            return source.getStakeBetList().keySet().equals(dest.getStakeBetList().keySet());
        } else {
            return false;
        }
    }

    /**
     * Merges the right staketBean to the left one. Before merging the fromAddress has to be the same
     *
     * @param left
     * @param right
     */
    public static void mergeStakeBeanRightToLeft(StakeBean left, StakeBean right) {
        
        // A null on either side only prints a message, and left is left untouched.
        if (right == null) {
            System.out.println("null right");
            return;
        }
        
        if (left == null) {
            System.out.println("null left");
            return;
        }
        
        // Beans with different fromAddress are not merged; the method prints a message and changes
        // nothing.
        if (right.getFromAddress().equals(left.getFromAddress())) {
            // Right's bet keys are visited in parallel, and a bet is copied only when left has
            // nothing under that key. On a duplicate, left's bet is kept and "dup" is printed.
            // Example: left holds keys a and b, right holds b and c; only c is added to left.
            right.getStakeBetList().keySet().parallelStream().forEach(sortingSith -> {
                boolean leftContainsRightInternal = left.getStakeBetList().containsKey(sortingSith);
                if (!leftContainsRightInternal) {
                    left.addStakeInternal(right.getStakeBetList().get(sortingSith));
                } else {
                    System.out.println("dup");
                }
            });
        } else {
            System.out.println("can not merge beans with different from!!!!");
        }
    }

    /**
     * Checks that both beans have the same fromAddress; the assignment only
     * changes the local parameter, so the caller's beans are left unchanged
     *
     * @param left
     * @param right
     */
    public static void overwriteStakeBeanLeftToRight(StakeBean left, StakeBean right) {

        if (right == null) {
            System.out.println("null right");
            return;
        }
            
        if (left == null) {
            System.out.println("null left");
            return;
        }
        
        if (left.getFromAddress().equals(right.getFromAddress())) {
            right = left;
        }
    }

    /**
     * Applies the stake undo to the stake list: for every holder having an
     * undo, the bets registered up to the undo date are removed
     *
     * @param kwGS
     */
    public static void applyStakeUndo(KeyWriterGlobalStatus kwGS) {
        // A null status is logged and no bet is touched.
        if (kwGS == null) {
            Log.log(Level.SEVERE, "null kwGS");
            return;
        }
        KeyWriterStakeBean stake = kwGS.getStake();
        KeyWriterStakeUndoBean stakeUndo = kwGS.getStakeUndo();
        ConcurrentSkipListMap<String, StakeBean> hexToStakeList = stake.getHexToStakeList();
        ConcurrentSkipListMap<String, StakeUndoBean> hexToStakeUndoList = stakeUndo.getHexToStakeUndoList();
        // Each holder in the stake map is looked up in the undo map by the same hex key. Holders
        // with no undo bean only print a message and keep all their bets.
        hexToStakeList.keySet().parallelStream().forEach(stakeHexKey -> {
            StakeUndoBean undoBean = hexToStakeUndoList.get(stakeHexKey);
            StakeBean stakeBean = hexToStakeList.get(stakeHexKey);
            if (undoBean != null) {
                stakeBean.getStakeBetListByDate().keySet().parallelStream().forEach(regDate -> {
                    // A date bucket is cleared when its registration date is not after the undo
                    // date. Example: an undo date of 1000 removes bets dated 900 and 1000 but
                    // keeps bets dated 1001.
                    if (undoBean.getUndoDate() >= regDate) {
                        ConcurrentSkipListSet<StakeBeanInternal> betsOfDate = stakeBean.getStakeBetListByDate().get(regDate);
                        betsOfDate.parallelStream().forEach(sbi ->{
                            // Each bet leaves both indexes: the bet map, under the sorting string
                            // of its sith, and the set of bets for its date.
                            stakeBean.getStakeBetList().remove(TkmTextUtils.getSortingString(sbi.getSith()));
                            betsOfDate.remove(sbi);
                            // Once a date set becomes empty, its date entry is dropped so the
                            // by-date map keeps no empty buckets.
                            if (betsOfDate.size() <= 0) {
                                stakeBean.getStakeBetListByDate().remove(regDate);
                            }
                        });
                    }
                });
            } else {
                System.out.println("undo not found");
            }
        });
    }

    /**
     * Traces balances over the limit : it moves balances that are over the
     * BalanceOverTheLimit auxiliary map if they not already exist and remove it
     * if they are not over it anymore
     *
     * @param kwGS
     */
    public static void traceOverTheLimit(KeyWriterGlobalStatus kwGS) {
        // A null status is printed and logged, and the over-the-limit index is not changed.
        if (kwGS == null) {
            System.out.println("null kwgs");
            Log.log(Level.SEVERE, "null kwgs");
            return;
        }
        KeyWriterBalancesOverTheLimitBean overTheLimit = kwGS.getOverTheLimit();
        KeyWriterBalancesBean balance = kwGS.getBalance();
        // If either the over-the-limit component or the balance component is missing, the method
        // stops after logging.
        if (overTheLimit == null | balance == null) {
            System.out.println("null required args");
            Log.log(Level.SEVERE, "null required args");
            return;
        }
        // Every balance is tested on its green balance only against
        // MINIMUM_BALANCE_OVER_THE_LIMIT, and the threshold is inclusive: a green balance equal to
        // the minimum counts as over the limit.
        balance.getHexToBalanceList().keySet().parallelStream().forEach(hexAddr -> {
            BalanceBean balanceBeanByHex = balance.getBalanceBeanByHex(hexAddr);
            String balanceOverTheLimitAddr = overTheLimit.getBalanceOverTheLimitBeanByHex(hexAddr);
            if (balanceBeanByHex.getGreenBalance().compareTo(DefaultInitParameters.MINIMUM_BALANCE_OVER_THE_LIMIT) >= 0) {
                if (balanceOverTheLimitAddr == null) {
                    // New entries are added through the base64 URL form of the address, taken from
                    // the balance's hex-to-URL mapper. Removals below work directly on the hex
                    // key.
                    overTheLimit.addTransactionToSetWithBalance(balance.getHexToBase64URLMapper().get(hexAddr));
                }
            } else {
                if (balanceOverTheLimitAddr != null) {
                    overTheLimit.getHexToBalanceOverTheLimitList().remove(hexAddr);
                }
            }
        });

    }

    /**
     * Rebuilds the accepted bets by holder: for every holder over the limit
     * its bets are covered, in key order, with its green balance
     *
     * @param kwGS
     */
    public static void acceptBets(KeyWriterGlobalStatus kwGS) {
        // Each required component is checked first; any null stops the rebuild after logging, so
        // the accepted map stays as it was.
        if (kwGS == null) {
            System.out.println("null kwgs");
            Log.log(Level.SEVERE, "null kwgs");
            return;
        }
        KeyWriterAcceptedBetByHolderBean acceptedBetBH = kwGS.getAcceptedBetBH();
        KeyWriterBalancesBean balance = kwGS.getBalance();
        KeyWriterStakeBean stake = kwGS.getStake();
        if (balance == null) {
            System.out.println("null balance");
            Log.log(Level.SEVERE, "null balance");
            return;
        }
        if (acceptedBetBH == null) {
            System.out.println("null accepted beth");
            Log.log(Level.SEVERE, "null accepted beth");
            return;
        }
        if (stake == null) {
            System.out.println("null stake");
            Log.log(Level.SEVERE, "null stake");
            return;
        }
        
        /* 
        ** if accepted bet contains hexAddr not having sufficient 
        ** balance over the bet limit they have to be removed
        */
        acceptedBetBH.getHexToAcceptedBetByHolderList().keySet().parallelStream().forEach(hexAddr ->{
            // A holder with accepted bets but no balance entry is only logged here and stays in
            // place for this step.
            BalanceBean balanceBean = balance.getBalanceBeanByHex(hexAddr);
            if (balanceBean == null) {
                System.out.println("balance shuld not be null!!");            
                Log.log(Level.SEVERE, "balance shuld not be null!!");            
            } else {
                BigInteger remainingValue = balanceBean.getGreenBalance();
                // The limit check is inclusive, matching traceOverTheLimit: a holder whose green
                // balance is one unit below the minimum loses its accepted entry here, before the
                // rebuild starts.
                if (remainingValue.compareTo(DefaultInitParameters.MINIMUM_BALANCE_OVER_THE_LIMIT) < 0) {
                    acceptedBetBH.getHexToAcceptedBetByHolderList().remove(hexAddr);
                }
            }
        });
        
        
        // Snapshot of every balance at or above the minimum, keyed by hex address. It decides
        // which holders get their bets recomputed below.
        ConcurrentSkipListMap<String, BalanceBean> balancesOverTheBetLimitByHex = new ConcurrentSkipListMap<>();
        balance.getHexToBalanceList().keySet().parallelStream().filter(hexAddr -> {
            BalanceBean balanceBeanByHex = balance.getBalanceBeanByHex(hexAddr);
            return (balanceBeanByHex.getGreenBalance().compareTo(DefaultInitParameters.MINIMUM_BALANCE_OVER_THE_LIMIT) >= 0);
        }).forEach(hexAddr -> {
            balancesOverTheBetLimitByHex.put(hexAddr, balance.getBalanceBeanByHex(hexAddr));
        });

        
        // Records each holder for whom a new accepted bean is written. Later this decides which
        // old accepted entries survive.
        ConcurrentSkipListMap<String, String> coveredBettersHexToUrl64 = new ConcurrentSkipListMap<>();
        balancesOverTheBetLimitByHex.keySet().parallelStream().forEach(hexAddr -> {
            // Holders over the limit with no stake bean, or with a null or empty bet list, get no
            // new accepted bean and are not recorded as covered.
            StakeBean activeStakeBean = stake.getHexToStakeList().get(hexAddr);

            if (activeStakeBean != null) {
                ConcurrentSkipListMap<String, StakeBeanInternal> currentBetterBets = activeStakeBean.getStakeBetList();
                if (currentBetterBets != null) {
                    if (!currentBetterBets.isEmpty()) {
                        BalanceBean balanceBean = balancesOverTheBetLimitByHex.get(hexAddr);
                        BigInteger remainingValue = balanceBean.getGreenBalance();
                        // A fresh bean with an empty covered map is built for each holder, so
                        // covered amounts are recomputed from the current green balance rather
                        // than added to an earlier result.
                        AcceptedBetByHolderBean acceptedBetBeanBH = TkmStakeBeanHelper.getNewAcceptedBetByHolderBean(balanceBean.getAddress());
                        boolean betsExhausted = false;
                        coveredBettersHexToUrl64.put(hexAddr, balanceBean.getAddress());
                        // The bet map is a skip-list, so its key set iterates in ascending key
                        // order. Bets with lower keys are covered first and claim the balance
                        // before later ones.
                        NavigableSet<String> keySet = currentBetterBets.keySet();
                        Iterator<String> sortedKeyBets = keySet.iterator();
                        String extractedBetNumber;
                        StakeBeanInternal bet;
                        BigInteger betOnAddress;
                        BigInteger coveredValue;
                        // The loop ends when the keys run out or when the remaining balance has
                        // fallen to TkmTK.unitTK(200) or below. The test runs after a bet is
                        // covered, so the bet that pushes the balance under that mark still
                        // receives its covered share.
                        while (sortedKeyBets.hasNext() & !betsExhausted) {
                            extractedBetNumber = sortedKeyBets.next();
                            bet = currentBetterBets.get(extractedBetNumber);
                            betOnAddress = acceptedBetBeanBH.getCoveredBets().get(bet.getToAddress());
                            // The covered value is the smaller of the bet and what is left of the
                            // balance, and it is subtracted here because getCoveredValue cannot
                            // change the caller's remaining value.
                            coveredValue = getCoveredValue(remainingValue, bet.getValue());
                            remainingValue = remainingValue.subtract(coveredValue);
                            // Several bets on the same target add up. Example: two fully covered
                            // bets of 300 and 500 on target X leave X covered for 800.
                            if (betOnAddress != null) {
                                acceptedBetBeanBH.getCoveredBets().put(bet.getToAddress(), coveredValue.add(betOnAddress));
                            } else {
                                acceptedBetBeanBH.getCoveredBets().put(bet.getToAddress(), coveredValue);
                            }
                            if (remainingValue.compareTo(TkmTK.unitTK(200)) <= 0) {
                                betsExhausted = true;
                            }
                        }
                        // The holder's bean is written under its base64 URL address once all its
                        // bets up to the stop point have been covered.
                        acceptedBetBH.writeTransactionToSet(balanceBean.getAddress(), acceptedBetBeanBH);

                    } else {
                        System.out.println("empty bet list for " + activeStakeBean.getFromAddress());
                        Log.log(Level.WARNING, "empty bet list for " + activeStakeBean.getFromAddress());
                    }
                } else {
                    System.out.println("null bet list for " + activeStakeBean.getFromAddress());
                    Log.log(Level.WARNING, "null bet list for " + activeStakeBean.getFromAddress());
                }
            }
        });

        // The last three passes compute the old accepted keys minus the newly covered keys and
        // delete that difference. This removes holders that are still over the limit but no longer
        // produced a covered bean, such as holders whose bet list became empty.
        ConcurrentSkipListSet<String> toBeRemoved = new ConcurrentSkipListSet<>();

        NavigableSet<String> oldListOfAccepted = acceptedBetBH.getHexToAcceptedBetByHolderList().keySet();
        oldListOfAccepted.parallelStream().forEach(hexAddr -> {
            String clone = new String(hexAddr);
            toBeRemoved.add(clone);
        });

        NavigableSet<String> newListOfAccepted = coveredBettersHexToUrl64.keySet();
        newListOfAccepted.parallelStream().forEach(hexAddr -> {
            toBeRemoved.remove(hexAddr);
        });

        acceptedBetBH.getHexToAcceptedBetByHolderList().keySet().parallelStream().forEach(hexAddr -> {
            if (toBeRemoved.contains(hexAddr)) {
                acceptedBetBH.getHexToAcceptedBetByHolderList().remove(hexAddr);
            }
        });
    }

    /**
     * Returns a new acceptedBetByHolderBean with the holder address set and an
     * empty covered bets map
     *
     * @param fromUrl64
     * @return
     */
    public static AcceptedBetByHolderBean getNewAcceptedBetByHolderBean(String fromUrl64) {
        AcceptedBetByHolderBean accBetBean = new AcceptedBetByHolderBean();
        accBetBean.setHolderAddressURL64(fromUrl64);
        // A concurrent skip-list map is installed because acceptBets reads and updates covered
        // amounts by target address on this map.
        accBetBean.setCoveredBets(new ConcurrentSkipListMap<>());
        return accBetBean;
    }

    /**
     * Gets the part of the stake that can be covered by the remaining
     * balance: the whole stake if it is less than remaining, otherwise
     * remaining
     *
     * @param remaining
     * @param stake
     * @return
     */
    private static BigInteger getCoveredValue(BigInteger remaining, BigInteger stake) {
        BigInteger res = BigInteger.ZERO;
        // A stake equal to or above the remaining balance consumes all of it. Example: remaining
        // 500 with stake 800 returns 500, while remaining 500 with stake 300 returns 300.
        if (stake.compareTo(remaining) >= 0) {
            res = remaining;
            // remaining is a local reference, so updating it does not reach the caller; acceptBets
            // subtracts the returned amount itself.
            remaining = BigInteger.ZERO;
        } else {
            remaining = remaining.subtract(stake);
            res = stake;
        }
        // The sign checks only log; the computed result is returned either way.
        if (remaining.compareTo(BigInteger.ZERO) < 0) {
            System.out.println("BUG!!!!!!!!!!! ERROR negative remaining");            
            Log.log(Level.SEVERE, "BUG!!!!!!!!!!! ERROR negative remaining");
        }
        if (stake.compareTo(BigInteger.ZERO) < 0) {
            System.out.println("BUG!!!!!!!!!!! ERROR negative stake");            
            Log.log(Level.SEVERE, "BUG!!!!!!!!!!! ERROR negative stake");
        }
        return res;
    }

    /**
     * Returns a new map with only the beans of the bucket having covered bets
     * @param bucket
     * @return 
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByHolderBean> cleanBucketAcceptedBet(ConcurrentSkipListMap<String, AcceptedBetByHolderBean> bucket) {
        // A null bucket yields an empty map rather than null.
        ConcurrentSkipListMap<String, AcceptedBetByHolderBean> ret = new ConcurrentSkipListMap<>();
        if (bucket != null) {
            bucket.keySet().parallelStream().forEach(hexAddr -> {
                AcceptedBetByHolderBean accBean = bucket.get(hexAddr);
                // Beans with an empty covered map are dropped. The beans kept are the same
                // instances as in the bucket, under the same keys.
                if (!accBean.getCoveredBets().isEmpty()){
                    ret.put(hexAddr, accBean);
                    }
            });
        }
        return ret;
    }
    
    /**
     * Gets all the accepted bets by target of the epoch, slot, uid requested,
     * keyed by the hex address of the target
     *
     * @param epoch
     * @param slot
     * @param uid
     * @return
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByTargetBean> getAcceptedBetByTargetAtPointInTime(int epoch, int slot, String uid) {
        // No key filter is passed, so every bucket of the accepted-bet archive is loaded. If the
        // status bean or path map is missing this is null; the conversion then logs and returns an
        // empty map, so the method returns an empty map, not null.
        ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBetByHolderAtPointInTime = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(epoch, slot, uid);
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> acceptedBetByTarget = TkmStakeBeanHelper.convertAcceptedBetByHolderToAcceptedBetByTarget(acceptedBetByHolderAtPointInTime);
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> hexAcceptedBetByTarget = new ConcurrentSkipListMap<>();
        // The conversion keys targets by base64 URL address. Here each key is re-encoded to hex,
        // while each bean still carries its URL64 target address inside.
        acceptedBetByTarget.keySet().parallelStream().forEach(addrUrl -> {
            String hexAddr = TkmSignUtils.fromB64UrlToHEX(addrUrl);
            hexAcceptedBetByTarget.put(hexAddr, acceptedBetByTarget.get(addrUrl));
        });
        return hexAcceptedBetByTarget;
    }

    /**
     * Copies by serializing the map to JSON and parsing it back, so the result is built from new
     * bean instances and holds only what that JSON form carries.
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByTargetBean> deepCopy(ConcurrentSkipListMap<String, AcceptedBetByTargetBean> abbtMap) {
        String toJsonAcceptedBetByTargetList = TkmTextUtils.toJsonAcceptedBetByTargetList(abbtMap);
        return TkmTextUtils.getListMapAcceptedBetByTargetFromJson(toJsonAcceptedBetByTargetList);
    }

    /**
     * Adds each of right's per-holder amounts into left's accepted-bet map, starting missing
     * holders at zero; right is not modified. Example: left {A:5} and right {A:3, B:2} leave left
     * as {A:8, B:2}. A null on either side is only logged.
     */
    public static void sumRightToLeft(AcceptedBetByTargetBean left, AcceptedBetByTargetBean right) {
        if (left != null) {
            if (right != null) {
                right.getAcceptedBet().keySet().forEach(rxUrlAddr -> {
                    if (!left.getAcceptedBet().containsKey(rxUrlAddr)) {
                        left.getAcceptedBet().put(rxUrlAddr, BigInteger.ZERO);
                    }
                    left.getAcceptedBet().put(rxUrlAddr, left.getAcceptedBet().get(rxUrlAddr).add(right.getAcceptedBet().get(rxUrlAddr)));
                });
            } else {
                Log.log(Level.SEVERE, "null right");
                System.out.println("null right");
            }
        } else {
            Log.log(Level.SEVERE, "null left");
            System.out.println("null left");
        }
    }

    /**
     * Returns the accepted bets by holder stored for the epoch, slot, uid
     * requested. If hexKeys is null or empty all the buckets are loaded,
     * otherwise only the buckets containing those keys
     *
     * @param epoch
     * @param slot
     * @param uid
     * @param hexKeys
     * @return
     */
    public static ConcurrentSkipListSet<AcceptedBetByHolderBean> getAcceptedBetByHolderAtPointInTime(int epoch, int slot, String uid, ConcurrentSkipListSet<String> hexKeys) {
        // Beans from all loaded buckets are gathered into a skip-list set with no comparator, so
        // beans ordered as equal by their natural ordering collapse into one entry.
        ConcurrentSkipListSet<AcceptedBetByHolderBean> res = new ConcurrentSkipListSet<>();
        ConcurrentSkipListSet<String> keyBuckets = new ConcurrentSkipListSet<>();

        // A null uid returns null, as does a missing status bean or archive path map. Callers must
        // tell this null apart from an empty set, which means the archive was found but yielded no
        // beans.
        if (uid == null) {
            System.out.println("null uid");
            Log.log(Level.SEVERE, "null uid");
            return null;
        }

        // The status bean of the ACCEPTED_BET key writer for this epoch, slot and uid maps bucket
        // codes to archive file paths.
        KeyWriterStatusBean statusBeanFromFile = KeyWriterStatusUtility.readStatusBeanFromFile(epoch, slot, uid, FixedParameters.HexKeyWriter.ACCEPTED_BET);
        if (statusBeanFromFile == null) {
            return null;
        }
        Map<String, Path> archivePathMap = statusBeanFromFile.getArchivePathMap();
        if (archivePathMap == null) {
            return null;
        }
        //extract from all hexKeys the bucket codes relative to each bucket
        if (hexKeys != null && !hexKeys.isEmpty()) {
            hexKeys.parallelStream().forEach(hexKey -> {
                // A bucket code is the first getDepth() characters of a hex key, so keys sharing
                // that prefix share one bucket. Example: with a depth of 2, key "a3f0" maps to
                // bucket "a3". A key shorter than the depth makes substring throw.
                String bucketKey = hexKey.substring(0, FixedParameters.HexKeyWriter.ACCEPTED_BET.getDepth());
                keyBuckets.add(bucketKey);
            });
        }

        archivePathMap.keySet().parallelStream().
                forEach(bucketCode -> {
                    // With a key filter, each bucket code not among the requested ones is skipped
                    // after a log line. Without a filter, every bucket in the path map is read.
                    if (keyBuckets != null && keyBuckets.size() != 0) {
                        //if there are keys only the buckets with those keys are loaded and deserialized
                        if (keyBuckets.size() <= 0 | !keyBuckets.contains(bucketCode)) {
                            System.out.println("Search Failed!!!!!");
                            Log.log(Level.SEVERE, "Buckets being looked for do not exist");
                            return;
                        }
                    }                    
                    Path bucketPath = archivePathMap.get(bucketCode);
                    if (bucketPath == null) {
                        F.r("BUG!!!!!");
                        Log.log(Level.SEVERE, "shuld not be null");
                        return;
                    }
                    String jsonBucket;
                    // The file read is the only step under ARCHIVE_PATH_MAP_LOCK; path lookup and
                    // JSON decoding run concurrently.
                    synchronized(ARCHIVE_PATH_MAP_LOCK) {
                        try {
                            jsonBucket = FileHelper.readStringFromFile(bucketPath);
                        } catch (FileNotFoundException ex) {
                            // A missing file is logged and only that bucket is skipped; the other
                            // buckets still contribute to the result.
                            jsonBucket = null;
                            Log.logStacktrace(Level.SEVERE, ex);
                        }
                    }
                    if (jsonBucket == null) {
                        F.r("BUG!!!!!");
                        Log.log(Level.SEVERE, "bucket json shuld not be null");
                        return;
                    }

                    // Only the beans are kept; the bucket's own map keys are discarded.
                    ConcurrentSkipListMap<String, AcceptedBetByHolderBean> acceptedBucketList = TkmTextUtils.getListMapAcceptedBetByHolderFromJson(jsonBucket);
                    if (!acceptedBucketList.isEmpty()) {
                        acceptedBucketList.values().parallelStream().forEach(accBean -> {
                            res.add(accBean);
                        });
                    }

                });
        return res;
    }

    /**
     * Gets all the accepted bets by holder stored for the epoch, slot, uid
     * requested
     *
     * @param epoch
     * @param slot
     * @param uid
     * @return
     */
    public static ConcurrentSkipListSet<AcceptedBetByHolderBean> getAcceptedBetByHolderAtPointInTime(int epoch, int slot, String uid) {
        // Passing null as hexKeys makes the full reader load every bucket.
        return getAcceptedBetByHolderAtPointInTime(epoch, slot, uid, null);
    }

    /**
     * Gets the stakes of the holders stored for the epoch, slot, uid
     * requested. If hexKeys is null or empty all the buckets are loaded
     *
     * @param epoch
     * @param slot
     * @param uid
     * @param hexKeys
     * @return
     */
    public static ConcurrentSkipListSet<StakeDataBean> getHolderStakesAtPointInTime(int epoch, int slot, String uid, ConcurrentSkipListSet<String> hexKeys) {
        // Same flow as the accepted-bet reader, but it uses the STAKE key writer and its depth,
        // and it wraps each bean with its bucket code.
        ConcurrentSkipListSet<StakeDataBean> res = new ConcurrentSkipListSet<>();

        ConcurrentSkipListSet<String> keyBuckets = new ConcurrentSkipListSet<>();

        // A null uid, a missing status bean or a missing archive path map returns null rather than
        // an empty set.
        if (uid == null) {
            System.out.println("null uid");
            Log.log(Level.SEVERE, "null uid");
            return null;
        }

        KeyWriterStatusBean statusBeanFromFile = KeyWriterStatusUtility.readStatusBeanFromFile(epoch, slot, uid, FixedParameters.HexKeyWriter.STAKE);
        if (statusBeanFromFile == null) {
            return null;
        }
        Map<String, Path> archivePathMap = statusBeanFromFile.getArchivePathMap();
        if (archivePathMap == null) {
            return null;
        }

        //extract from all hexKeys the bucket codes relative to each bucket
        if (hexKeys != null && !hexKeys.isEmpty()) {
            hexKeys.parallelStream().forEach(hexKey -> {
                // The prefix length comes from the STAKE key writer, so bucket codes here can
                // differ in length from those of the other archives.
                String bucketKey = hexKey.substring(0, FixedParameters.HexKeyWriter.STAKE.getDepth());
                keyBuckets.add(bucketKey);
            });
        }

        archivePathMap.keySet().parallelStream().
                forEach(bucketCode -> {
                    if (keyBuckets != null && !keyBuckets.isEmpty()) {
                        //if there are keys only the buckets with those keys are loaded and deserialized
                        if (keyBuckets.isEmpty() | !keyBuckets.contains(bucketCode)) {
                            System.out.println("Search Failed!!!!!");
                            Log.log(Level.SEVERE, "Buckets being looked for do not exist");
                            return;
                        }
                    }
                    Path bucketPath = archivePathMap.get(bucketCode);
                    if (bucketPath == null) {
                        F.r("BUG!!!!!");
                        Log.log(Level.SEVERE, "should not be null");
                        return;
                    }
                    String jsonBucket;
                    // The same lock as the other readers is used, so stake, accepted-bet and
                    // stake-undo bucket reads never overlap.
                    synchronized(ARCHIVE_PATH_MAP_LOCK) {
                        try {
                            jsonBucket = FileHelper.readStringFromFile(bucketPath);
                        } catch (FileNotFoundException ex) {
                            jsonBucket = null;
                            Log.logStacktrace(Level.SEVERE, ex);
                        }
                    }
                    if (jsonBucket == null) {
                        F.r("BUG!!!!!");
                        Log.log(Level.SEVERE, "bucket json shuld not be null");
                        return;
                    }

                    ConcurrentSkipListMap<String, StakeBean> acceptedBucketList = TkmTextUtils.getListMapStakeBeanFromJson(jsonBucket);
                    if (!acceptedBucketList.isEmpty()) {
                        acceptedBucketList.values().parallelStream().forEach(sBean -> {
                            // Each stake bean is paired with the code of the bucket it was read
                            // from, so the result records where every stake came from.
                            StakeDataBean sdb = new StakeDataBean(bucketCode, sBean);
                            res.add(sdb);
                        });
                    }

                });

        return res;
    }

    /**
     * Creates and initializes an AcceptedBetByTargetBean
     * @param addrUrl64
     * @return 
     */
    public static AcceptedBetByTargetBean getNewAcceptedBetByTargetBean(String addrUrl64) {
        AcceptedBetByTargetBean abbt = new AcceptedBetByTargetBean();
        abbt.setTargetUrl64Addr(addrUrl64);
        // An empty concurrent map is installed because
        // convertAcceptedBetByHolderToAcceptedBetByTarget adds holder amounts to it from parallel
        // workers.
        abbt.setAcceptedBet(new ConcurrentSkipListMap<>());
        return abbt;
    }

    /**
     * Converts AcceptedBetByHolderSet to a ConcurrentSkipListMap where key are
     * the target of the bet - the value is the distribution of the bets
     * given by the holders
     *
     * @param acceptedBetByHolderSet
     * @return
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByTargetBean> convertAcceptedBetByHolderToAcceptedBetByTarget(ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBetByHolderSet) {
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> res = new ConcurrentSkipListMap<>();
        // Null or empty input is logged and yields an empty map, never null.
        if (acceptedBetByHolderSet != null) {
            if (!acceptedBetByHolderSet.isEmpty()) {
                acceptedBetByHolderSet.stream().parallel().forEach((AcceptedBetByHolderBean abbh) -> {
                    ConcurrentSkipListMap<String, BigInteger> coveredBets = abbh.getCoveredBets();
                    // A holder bean with a null or empty covered map contributes nothing and is
                    // only logged.
                    if (coveredBets != null) {
                        if (!coveredBets.isEmpty()) {
                            coveredBets.entrySet().parallelStream().forEach(betTarget -> {
                                AcceptedBetByTargetBean abbt = res.get(betTarget.getKey());
                                if (abbt == null) {
                                    // putIfAbsent followed by a fresh get makes parallel workers
                                    // for the same target share whichever bean won the insert, so
                                    // no worker keeps a private bean that would be lost.
                                    res.putIfAbsent(betTarget.getKey(), getNewAcceptedBetByTargetBean(betTarget.getKey()));
                                    abbt = res.get(betTarget.getKey());
                                }
                                // Amounts are summed per holder within a target. Example: holder H
                                // covering 300 on T in one bean and 200 on T in another leaves T
                                // with the entry H:500.
                                BigInteger stakeValueByHolder = abbt.getAcceptedBet().get(abbh.getHolderAddressURL64());
                                if (stakeValueByHolder == null) {
                                    stakeValueByHolder = BigInteger.ZERO;
                                }
                                stakeValueByHolder = stakeValueByHolder.add(betTarget.getValue());
                                abbt.getAcceptedBet().put(abbh.getHolderAddressURL64(), stakeValueByHolder);                                
                            });
                        } else {
                            Log.log(Level.WARNING,"empty map in abbh list");
                            System.out.println("empty map in abbh list");
                        }
                    } else {
                        Log.log(Level.SEVERE,"null map in abbh list");
                        System.out.println("null map in abbh list");
                    }
                    
                });
            } else {
                Log.log(Level.WARNING, "empty accepted set");
                System.out.println("empty accepetd set");
            }
        } else {
            Log.log(Level.SEVERE, "null accepted set");
            System.out.println("null accepetd set");
        }

        return res;
    }
    
    /**
     * Get StakeUndobeans from epoch slot uid
     * @param epoch
     * @param slot
     * @param uid
     * @param hexKeys
     * @return 
     */
    public static ConcurrentSkipListSet<StakeUndoBean> getStakeUndoAtPointInTime(int epoch, int slot, String uid, ConcurrentSkipListSet<String> hexKeys) {
        // Same flow as the other readers, but it uses the STAKE_UNDO key writer and its depth, and
        // it returns the undo beans themselves.
        ConcurrentSkipListSet<StakeUndoBean> res = new ConcurrentSkipListSet<>();
        ConcurrentSkipListSet<String> keyBuckets = new ConcurrentSkipListSet<>();

        // A null uid, a missing status bean or a missing archive path map returns null rather than
        // an empty set.
        if (uid == null) {
            System.out.println("null uid");
            Log.log(Level.SEVERE, "null uid");
            return null;
        }

        KeyWriterStatusBean statusBeanFromFile = KeyWriterStatusUtility.readStatusBeanFromFile(epoch, slot, uid, FixedParameters.HexKeyWriter.STAKE_UNDO);
        if (statusBeanFromFile == null) {
            return null;
        }
        Map<String, Path> archivePathMap = statusBeanFromFile.getArchivePathMap();
        if (archivePathMap == null) {
            return null;
        }
        //extract from all hexKeys the bucket codes relative to each bucket
        if (hexKeys != null && !hexKeys.isEmpty()) {
            hexKeys.parallelStream().forEach(hexKey -> {
                // The bucket prefix length comes from the STAKE_UNDO key writer.
                String bucketKey = hexKey.substring(0, FixedParameters.HexKeyWriter.STAKE_UNDO.getDepth());
                keyBuckets.add(bucketKey);
            });
        }

        archivePathMap.keySet().parallelStream().
                forEach(bucketCode -> {
                    if (keyBuckets != null && !keyBuckets.isEmpty()) {
                        //if there are keys only the buckets with those keys are loaded and deserialized
                        if (keyBuckets.isEmpty() | !keyBuckets.contains(bucketCode)) {
                            System.out.println("Search Failed!!!!!");
                            Log.log(Level.SEVERE, "Buckets being looked for do not exist");
                            return;
                        }
                    }                    
                    Path bucketPath = archivePathMap.get(bucketCode);
                    if (bucketPath == null) {
                        F.r("BUG!!!!!");
                        Log.log(Level.SEVERE, "should not be null");
                        return;
                    }
                    String jsonBucket;
                    synchronized(ARCHIVE_PATH_MAP_LOCK) {
                        try {
                            jsonBucket = FileHelper.readStringFromFile(bucketPath);
                        } catch (FileNotFoundException ex) {
                            jsonBucket = null;
                            Log.logStacktrace(Level.SEVERE, ex);
                        }
                    }
                    if (jsonBucket == null) {
                        F.r("BUG!!!!!");
                        Log.log(Level.SEVERE, "bucket json shuld not be null");
                        return;
                    }

                    // Undo beans are kept without their map keys and gathered into the skip-list
                    // set, ordered by the bean's natural ordering.
                    ConcurrentSkipListMap<String, StakeUndoBean> stakeUndo = TkmTextUtils.getListMapStakeUndoBeanFromJson(jsonBucket);
                    if (!stakeUndo.isEmpty()) {
                        stakeUndo.values().parallelStream().forEach(sBean -> {
                            res.add(sBean);
                        });
                    }
                });
        return res;
    }
    
}
