package com.prinovan.takamakachain.state;

/**
 * The blocks an overflow node delivered in an epoch, with the main node it belongs to.
 */
public class OverflowBlockCounterBean {

    private String overflowUrl64Addr;
    private String mainUrl64Addr;
    private int deliveredBlocks;

    public OverflowBlockCounterBean(String overflowUrl64Addr, String mainUrl64Addr) {
        this.overflowUrl64Addr = overflowUrl64Addr;
        this.mainUrl64Addr = mainUrl64Addr;
    }

    public int getDeliveredBlocks() {
        return deliveredBlocks;
    }

    public void setDeliveredBlocks(int deliveredBlocks) {
        this.deliveredBlocks = deliveredBlocks;
    }
}
