package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ESBean;
import java.util.Date;

/**
 * Chain time: slots of 30 seconds counted from the world start, 24000 slots an epoch. Times are
 * milliseconds.
 */
public class TkmTimeUtils {

    private static final long SLOT_TIME = 30000L;
    private static final int SLOTS_PER_EPOCH = 24000;

    /**
     * Milliseconds from the start of a slot during which its block may be forged.
     */
    private static final long FORGING_WINDOW = 15000L;

    /**
     * The date floored to its 30 s mark.
     */
    public static long getRoundedTime30s(Date date) throws InvalidParameterException {
        if (date == null) {
            throw new InvalidParameterException("null date");
        }
        return Math.floorDiv(date.getTime(), SLOT_TIME) * SLOT_TIME;
    }

    /**
     * The 30 s mark that follows the date's slot.
     */
    public static long getNext30Test(Date date) throws InvalidParameterException {
        return getRoundedTime30s(date) + SLOT_TIME;
    }

    /**
     * The epoch and slot that contain the time.
     */
    public static ESBean getESByTime(long worldInitTime, long time) {
        return fromAbsoluteSlot(Math.floorDiv(time - worldInitTime, SLOT_TIME));
    }

    /**
     * The start time of the slot.
     */
    public static long getBlockTime(long worldInitTime, ESBean esb) {
        return worldInitTime + absoluteSlot(esb) * SLOT_TIME;
    }

    public static ESBean sum(ESBean esb, int slots) {
        return fromAbsoluteSlot(absoluteSlot(esb) + slots);
    }

    public static ESBean subtract(ESBean esb, int slots) {
        return fromAbsoluteSlot(absoluteSlot(esb) - slots);
    }

    /**
     * The epoch and slot of now, on the chain's world start.
     */
    public static ESBean getCurrent() {
        return getESByTime(TkmCSBS.i().getWorldInitTime(), new Date().getTime());
    }

    /**
     * True in the first 15 seconds of the current slot, the time its block is forged in.
     */
    public static boolean canMine() {
        return Math.floorMod(new Date().getTime() - TkmCSBS.i().getWorldInitTime(), SLOT_TIME) < FORGING_WINDOW;
    }

    private static long absoluteSlot(ESBean esb) {
        return (long) esb.epoch * SLOTS_PER_EPOCH + esb.slot;
    }

    private static ESBean fromAbsoluteSlot(long slot) {
        return new ESBean((int) Math.floorDiv(slot, (long) SLOTS_PER_EPOCH), (int) Math.floorMod(slot, (long) SLOTS_PER_EPOCH));
    }
}
