/*
 * Drains the stake records stored for one uid and slot in a .HSBT JSON file in batches, then
 * applies them to balances. getHSBT reads the file and moves entries in ascending key order into
 * an HsbtManageBean, pairing each with a zeroed TkmRewardBean. It then rewrites or deletes the
 * file, so the next call resumes with what is left. applyHSBT takes that bean, fills the payback
 * amounts from the current stakes and merges the affected balances into the global key writer
 * status. It must therefore run after getHSBT, on a non-null result.
 */
package com.prinovan.takamakachain.support;

import com.prinovan.takamakachain.block.InternalBlockBeanHelper;
import com.prinovan.takamakachain.block.TkmRewardBean;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterBalancesBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;

public class HSTBSupport {

    /**
     * Returns null for a null uid or an I/O failure. Returns an empty bean for epoch 0 or less, or
     * when no file exists. Otherwise it returns a bean holding one batch.
     */
    public static HsbtManageBean getHSBT(int epoch, int slot, String uid) {
        if (uid == null) {
            F.rb("NULL UID");
            return null;
        }
        try {
            HsbtManageBean hsb = new HsbtManageBean();
            if (epoch <= 0) {
                F.b("First epoch, no action required");
                return hsb;
            }
            Path slotDirectory = FileHelper.getSlotDirectory(epoch, slot);
            Path hsbtPath = Paths.get(slotDirectory.toString(), uid + ".HSBT");
            if (!FileHelper.fileExists(hsbtPath)) {
                //there are no stakes to be managed
                F.b("No reward to be processed");
                return hsb;
            }

            F.g("HSDBT EXIST");

            String hsbtJS = FileHelper.readStringFromFile(hsbtPath);
            ConcurrentSkipListMap<String, HolderStakesByTargetBean> listMapHolderStakesByTargetBean = TkmTextUtils.getListMapHolderStakesByTargetBeanFromJson(hsbtJS);

            boolean oversize = false;
            int remainingItems = listMapHolderStakesByTargetBean.size();
            int numberAppended = 0;
            long sizeCounter = 0;
            long sizeLimit = 2_097_152L;///2MB limit
            boolean cond1 = !oversize;
            boolean cond2 = (numberAppended < 1000);//at most 1000 entries per call
            boolean cond3 = remainingItems > 0;
            while (cond1 & cond2 & cond3) {
                // firstEntry followed by remove takes the smallest remaining key on each turn, so
                // batches leave the map in sorted order and the rewritten file keeps the larger
                // keys.
                Map.Entry<String, HolderStakesByTargetBean> firstEntry = listMapHolderStakesByTargetBean.firstEntry();
                hsb.hsbtCurrent.put(firstEntry.getKey(), firstEntry.getValue());
                HolderStakesByTargetBean hbtb = firstEntry.getValue();
                listMapHolderStakesByTargetBean.remove(firstEntry.getKey());
                // The amounts start at zero; applyHSBT hands this map to populatePayback to fill
                // them.
                TkmRewardBean tkmRewardBean = new TkmRewardBean(hbtb.getHolderAddressUrl64(), BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, 0);
                hsb.blockListPayback.put(firstEntry.getKey(), tkmRewardBean);
                //prepare the loop
                sizeCounter += (firstEntry.getKey().length() + tkmRewardBean.getUrl64Addr().length() + 40);
                numberAppended++;
                remainingItems--;
                // Each entry adds key length plus address length plus 40 to the estimate. With a
                // 44-character key and address that is 128, so reaching 2,097,152 would take
                // 16,384 entries and the 1000-entry cap stops the loop first. The check follows
                // the add, so the entry that crosses the limit stays in the batch.
                if (sizeCounter > sizeLimit) {
                    oversize = true;
                }
                cond1 = !oversize;
                cond2 = (numberAppended < 1000);//at most 1000 entries per call
                cond3 = remainingItems > 0;
            }

            // Example: a file of 2,500 entries yields batches of 1000, 1000 and 500, and only the
            // third call deletes the file.
            if (remainingItems <= 0) {
                //delete the file
                F.b("deleting old list");
                FileHelper.delete(hsbtPath.toFile());
            } else {
                //serialize the remaining list on file
                F.b("serialize and write new list");
                String newList = TkmTextUtils.toJsonHolderStakesByTargetBeanList(listMapHolderStakesByTargetBean);
                FileHelper.writeStringToFile(slotDirectory, uid + ".HSBT", newList, true);
            }
            return hsb;
        } catch (FileNotFoundException ex) {
            F.rb("CORRUPTED REWARD FILE");
            Log.logStacktrace(Level.SEVERE, ex);
        } catch (IOException ex) {
            F.rb("ERROR DELETING REWARD FILE - FILE MUST BE REMOVED");
            Log.logStacktrace(Level.SEVERE, ex);
        }
        return null;
    }

    public static void applyHSBT(TkmCSBS state, HsbtManageBean hsbtMB, KeyWriterGlobalStatus kwgs) {
        // An empty batch leaves balances untouched. Otherwise the amounts are filled first,
        // because the balance query below is built from the filled payback map.
        if (hsbtMB.hsbtCurrent.isEmpty()) {
            //nothing to apply on this slot
            return;
        }

        //apply the reward bet per holder per target
        InternalBlockBeanHelper.populatePayback(hsbtMB.blockListPayback, hsbtMB.hsbtCurrent, state);

        //populate the balances
        KeyWriterBalancesBean keyWriterBalanceQueryBean = TkmKeyWriter.getKeyWriterBalanceQueryBean(hsbtMB.blockListPayback);
        // Balances are queried against the status balance, then merged with kwgs.getBalance()
        // passed as the left argument.
        ConcurrentSkipListMap<String, BalanceBean> retrivedBalances = TkmKeyWriter.retriveBalances(keyWriterBalanceQueryBean, kwgs.getStatusBalance());

        //merge the balances
        TkmKeyWriter.mergeBalancesRightToLeft(kwgs.getBalance(), retrivedBalances);
    }
}
