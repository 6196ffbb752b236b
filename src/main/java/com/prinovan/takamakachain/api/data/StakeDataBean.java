/*
 * Extends StakeBean with the hex bucket in which a stake transaction places its bet. The
 * constructor starts from the sender address of an existing StakeBean and puts every entry of its
 * two bet maps into this instance's maps. equals and hashCode look only at hexBucket, so two beans
 * with the same bucket but different bets are equal.
 */
package com.prinovan.takamakachain.api.data;

import com.prinovan.takamakachain.transactions.StakeBean;

import java.util.Objects;

public class StakeDataBean extends StakeBean{

    /**
     * HEX Bucket in cui la transazione attuale va a piazzare la propria scommessa
     */
    private String hexBucket;

    public StakeDataBean(String hexBucket, StakeBean input) {
        super(input.getFromAddress());
        input.getStakeBetList().keySet().parallelStream().forEach((key) -> {
            super.getStakeBetList().put(key, input.getStakeBetList().get(key));
        });
        input.getStakeBetListByDate().keySet().parallelStream().forEach((key) -> {
            super.getStakeBetListByDate().put(key, input.getStakeBetListByDate().get(key));
        });
        this.hexBucket = hexBucket;
    }

    /**
     * @return the hexBucket
     */
    public String getHexBucket() {
        return hexBucket;
    }

    /**
     * @param hexBucket the hexBucket to set
     */
    public void setHexBucket(String hexBucket) {
        this.hexBucket = hexBucket;
    }
    


    /**
     * Because the inherited fields are ignored here, hash-based collections treat beans with the
     * same hexBucket as a single element.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.hexBucket);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StakeDataBean other = (StakeDataBean) obj;
        if (!Objects.equals(this.hexBucket, other.hexBucket)) {
            return false;
        }
        return true;
    }

}
