/*
 * Holds an epoch and slot pair, copied either from a chain state object or from two given
 * integers.
 */
package com.prinovan.takamakachain.support;

import com.prinovan.takamakachain.state.TkmCSBS;

public class ESBean {
    public int epoch;
    public int slot;

    public ESBean(TkmCSBS state) {
        this.epoch = state.getEpoch();
        this.slot = state.getSlot();
    }

    public ESBean(int epoch, int slot) {
        this.epoch = epoch;
        this.slot = slot;
    }
}
