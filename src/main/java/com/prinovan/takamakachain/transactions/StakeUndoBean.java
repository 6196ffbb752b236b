package com.prinovan.takamakachain.transactions;

import java.util.Objects;

/**
 * The stake undo of a holder: every bet placed up to undoDate (milliseconds) is withdrawn. Beans
 * are ordered by holder address.
 */
public class StakeUndoBean implements Comparable<StakeUndoBean> {

    private String address;
    private long undoDate;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getUndoDate() {
        return undoDate;
    }

    public void setUndoDate(long undoDate) {
        this.undoDate = undoDate;
    }

    @Override
    public int compareTo(StakeUndoBean other) {
        return address.compareTo(other.address);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StakeUndoBean
                && undoDate == ((StakeUndoBean) obj).undoDate
                && Objects.equals(address, ((StakeUndoBean) obj).address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, undoDate);
    }
}
