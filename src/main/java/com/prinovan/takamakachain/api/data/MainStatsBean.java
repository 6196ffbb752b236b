package com.prinovan.takamakachain.api.data;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Objects;

/**
 * Bean per esportare in formato REST le statistiche di un Main
 *
 */
public class MainStatsBean implements Serializable, Comparable<MainStatsBean>{
    
    /**
     * Indirizzo in formato Base 64 URL del main
     */
    private String address;
    /**
     * Indirizzo del main in formato esadecimale
     */
    private String shortAddress;

    /**
     * Alias del main (solo per più veloci riferimenti)
     */
    private String alias;
    
    /**
     * Numero di blocchi (overflow) collegati al main
     */
    private int nrOverflow;
    
    /**
     * Stake rimanente prima di superare il numero di blocchi previsti
     * Se minore di zero siamo in overflow e sfocia in una penale
     */
    private BigInteger stakeUntilPenalty;
    
    /**
     * Stake rimanente prima di entrare in un gruppo statico attivo
     */
    private BigInteger stakeToActivation;
    
    /**
     * Stake attivo per l'nro slot che questo main analizza
     */
    private BigInteger activeStake;

    /**
     * Epoch di riferimento di questi valori.
     * Si tratta dei miners avuti nel caso in cui non fosse epoch-0 <br>
     * Altrimenti si tratta di tutto l'entered false nei bucket di un epoca.
     */
    private int epochEvaluated;
    
    /**
     * Numero di blocchi inoltrati a tkm da questo main (e i suoi overflow collegati)
     */
    private int blocksSubmitted;
    
    /**
     *  Se 0 significa che questo overflow non ha assegnamenti
     *  Altrimenti si tratta della somma di tutti gli assegnamenti di tutti i nodi extra collegati
     */
    private int slotsAssigned;
    
    /**
     * Numero di holders che hanno scommesso sul main
     */
    private int holders;

    /**
     * Values are stored as given, so BigInteger fields may be null here. hashCode and equals
     * tolerate null, but compareTo needs a non-null shortAddress.
     */
    public MainStatsBean(String address, String shortAddress, String alias, 
            int nrOverflow, BigInteger stakeUntilPenalty, BigInteger stakeToActivation, 
            BigInteger activeStake, int epochEvaluated, int blocksSubmitted, 
            int slotsAssigned, int holders) {
        this.address = address;
        this.shortAddress = shortAddress;
        this.alias = alias;
        this.nrOverflow = nrOverflow;
        this.stakeUntilPenalty = stakeUntilPenalty;
        this.stakeToActivation = stakeToActivation;
        this.activeStake = activeStake;
        this.epochEvaluated = epochEvaluated;
        this.blocksSubmitted = blocksSubmitted;
        this.slotsAssigned = slotsAssigned;
        this.holders = holders;
    }

    /**
     * Every field starts at an empty string or zero, never null, so a bean built here can be
     * compared, hashed and serialized before any setter runs.
     */
    public MainStatsBean() {
        this.address = "";
        this.shortAddress = "";
        this.alias = "";
        this.nrOverflow = 0;
        this.stakeUntilPenalty = BigInteger.ZERO;
        this.stakeToActivation = BigInteger.ZERO;
        this.activeStake = BigInteger.ZERO;
        this.epochEvaluated = 0;
        this.blocksSubmitted = 0;
        this.slotsAssigned = 0;
        this.holders = 0;
    }

    /**
     * Indirizzo in formato Base 64 URL del main <br>
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Indirizzo in formato Base 64 URL del main <br>
     * @param address the address to set
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Indirizzo del main in formato esadecimale <br>
     * @return the shortAddress
     */
    public String getShortAddress() {
        return shortAddress;
    }

    /**
     * Indirizzo del main in formato esadecimale <br>
     * @param shortAddress the shortAddress to set
     */
    public void setShortAddress(String shortAddress) {
        this.shortAddress = shortAddress;
    }

    /**
     * Alias memorizzato affianco al Main. è una variabile solo usata per completezza <br>
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Alias memorizzato affianco al Main. è una variabile solo usata per completezza <br>
     * @param alias the alias to set
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Numero di blocchi (overflow) collegati al main <br>
     * @return the nrOverflow
     */
    public int getNrOverflow() {
        return nrOverflow;
    }

    /**
     * Numero di blocchi (overflow) collegati al main <br>
     * @param nrOverflow the nrOverflow to set
     */
    public void setNrOverflow(int nrOverflow) {
        this.nrOverflow = nrOverflow;
    }

    /**
     * Stake rimanente prima di superare il numero di blocchi previsti 
     * Se minore di zero siamo in overflow e sfocia in una penale <br>
     * @return the stakeUntilPenalty
     */
    public BigInteger getStakeUntilPenalty() {
        return stakeUntilPenalty;
    }

    /**
     * Stake rimanente prima di superare il numero di blocchi previsti 
     * Se minore di zero siamo in overflow e sfocia in una penale <br>
     * @param stakeUntilPenalty the stakeUntilPenalty to set
     */
    public void setStakeUntilPenalty(BigInteger stakeUntilPenalty) {
        // No sign check is made. The stored value is whatever the caller passes, including a
        // negative one.
        this.stakeUntilPenalty = stakeUntilPenalty;
    }

    /**
     * Stake rimanente prima di entrare in un gruppo statico attivo <br>
     * @return the stakeToActivation
     */
    public BigInteger getStakeToActivation() {
        return stakeToActivation;
    }

    /**
     * Stake rimanente prima di entrare in un gruppo statico attivo <br>
     * @param stakeToActivation the stakeToActivation to set
     */
    public void setStakeToActivation(BigInteger stakeToActivation) {
        this.stakeToActivation = stakeToActivation;
    }

    
    /**
     * Stake attivo per l'nro slot che questo main analizza <br>
     * @return the activeStake
     */
    public BigInteger getActiveStake() {
        return activeStake;
    }

    /**
     * Stake attivo per l'nro slot che questo main analizza <br>
     * @param activeStake the activeStake to set
     */
    public void setActiveStake(BigInteger activeStake) {
        this.activeStake = activeStake;
    }

    /**
     * Epoch di riferimento di questi valori. <br>
     * Si tratta dei miners avuti nel caso in cui non fosse epoch-0 <br>
     * Altrimenti si tratta di tutto l'entered false nei bucket di un epoca. <br>
     * @return the epochEvaluated
     */
    public int getEpochEvaluated() {
        return epochEvaluated;
    }

    /**
     * Epoch di riferimento di questi valori. <br>
     * Si tratta dei miners avuti nel caso in cui non fosse epoch-0 <br>
     * Altrimenti si tratta di tutto l'entered false nei bucket di un epoca. <br>
     * @param epochEvaluated the epochEvaluated to set
     */
    public void setEpochEvaluated(int epochEvaluated) {
        this.epochEvaluated = epochEvaluated;
    }

    /**
     * Numero di blocchi inoltrati a tkm da questo nodo <br>
     * Se si tratta di un Main include anche gli overflow collegati <br>
     * @return the blocksSubmitted
     */
    public int getBlocksSubmitted() {
        return blocksSubmitted;
    }

    /**
     * Numero di blocchi inoltrati a tkm da questo nodo <br>
     * Se si tratta di un Main include anche gli overflow collegati <br>
     * @param blocksSubmitted the blocksSubmitted to set
     */
    public void setBlocksSubmitted(int blocksSubmitted) {
        this.blocksSubmitted = blocksSubmitted;
    }

    /**
     *  Se 0 significa che questo Overflow non ha assegnamenti <br>
     *  Altrimenti si tratta della somma di tutti gli assegnamenti di tutti i nodi extra collegati <br>
     * @return the slotsAssigned
     */
    public int getSlotsAssigned() {
        return slotsAssigned;
    }

    /**
     *  Se 0 significa che questo Overflow non ha assegnamenti <br>
     *  Altrimenti si tratta della somma di tutti gli assegnamenti di tutti i nodi extra collegati <br>
     * @param slotsAssigned the slotsAssigned to set
     */
    public void setSlotsAssigned(int slotsAssigned) {
        this.slotsAssigned = slotsAssigned;
    }

        /**
     * Numero di holders che hanno investito sul main. <br>
     * @return the holders
     */
    public int getHolders() {
        return holders;
    }

    /**
     * Numero di holders che hanno investito sul main. <br>
     * @param holders the holders to set
     */
    public void setHolders(int holders) {
        this.holders = holders;
    }

    /**
     * Mixes every field that equals compares, in a fixed order, with multiplier 23. Any field
     * added to equals must also be added here, or equal beans could hash differently.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 23 * hash + Objects.hashCode(this.address);
        hash = 23 * hash + Objects.hashCode(this.shortAddress);
        hash = 23 * hash + Objects.hashCode(this.alias);
        hash = 23 * hash + this.nrOverflow;
        hash = 23 * hash + Objects.hashCode(this.stakeUntilPenalty);
        hash = 23 * hash + Objects.hashCode(this.stakeToActivation);
        hash = 23 * hash + Objects.hashCode(this.activeStake);
        hash = 23 * hash + this.epochEvaluated;
        hash = 23 * hash + this.blocksSubmitted;
        hash = 23 * hash + this.slotsAssigned;
        hash = 23 * hash + this.holders;
        return hash;
    }

    /**
     * Two beans are equal only when all eleven fields match. Primitive fields are checked first
     * because they are cheaper; Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match: a subclass instance never equals a MainStatsBean, which keeps
        // equality symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MainStatsBean other = (MainStatsBean) obj;
        if (this.nrOverflow != other.nrOverflow) {
            return false;
        }
        if (this.epochEvaluated != other.epochEvaluated) {
            return false;
        }
        if (this.blocksSubmitted != other.blocksSubmitted) {
            return false;
        }
        if (this.slotsAssigned != other.slotsAssigned) {
            return false;
        }
        if (this.holders != other.holders) {
            return false;
        }
        if (!Objects.equals(this.address, other.address)) {
            return false;
        }
        if (!Objects.equals(this.shortAddress, other.shortAddress)) {
            return false;
        }
        if (!Objects.equals(this.alias, other.alias)) {
            return false;
        }
        if (!Objects.equals(this.stakeUntilPenalty, other.stakeUntilPenalty)) {
            return false;
        }
        if (!Objects.equals(this.stakeToActivation, other.stakeToActivation)) {
            return false;
        }
        if (!Objects.equals(this.activeStake, other.activeStake)) {
            return false;
        }
        return true;
    }

    /**
     * Ordering uses only shortAddress, unlike equals. In a ConcurrentSkipListSet, a second bean
     * with the same shortAddress is treated as a duplicate and is not added, even if its other
     * fields differ. A null shortAddress on either side throws NullPointerException.
     */
    @Override
    public int compareTo(MainStatsBean o) {
        return this.shortAddress.compareTo(o.shortAddress);
    }

}
