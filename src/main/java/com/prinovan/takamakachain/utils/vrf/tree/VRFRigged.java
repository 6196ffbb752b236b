package com.prinovan.takamakachain.utils.vrf.tree;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.vrf.NodeStakeBean;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Deals the slots of an epoch to the nodes, each node with a chance proportional to its stake.
 * The draw is pseudo-random from the epoch seed, so every node that has the same seed and the
 * same stakes gets the same distribution. Use: setSeed, add every stake, createDistribution.
 */
public class VRFRigged {

    private static final VRFRigged INSTANCE = new VRFRigged();

    private String seed;
    private final ArrayList<NodeStakeBean> stakes = new ArrayList<>();

    public static VRFRigged getInstance() {
        return INSTANCE;
    }

    /**
     * The seed that the chain state holds for the epoch.
     */
    public String getSeed(int epoch) {
        return TkmCSBS.i().getEpochSeed(epoch);
    }

    /**
     * Starts a new draw: the stakes added before are dropped.
     */
    public synchronized void setSeed(String seed) {
        this.seed = seed;
        stakes.clear();
    }

    public synchronized void add(NodeStakeBean stake) {
        stakes.add(stake);
    }

    /**
     * Node address to the slots (0 to SLOT_PER_EPOCH - 1) it is given. Slot i goes to the node
     * whose share of the total stake holds SHA-256(epoch seed + i) mod total, where the epoch seed
     * is the SHA3-512 of the seed and the epoch. Nodes without a positive stake get no slot; no
     * stake at all gives an empty map.
     */
    public synchronized ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> createDistribution(int epoch)
            throws NoSuchAlgorithmException, HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> result = new ConcurrentSkipListMap<>();
        // upper bound (exclusive) of each node's share of [0, total)
        TreeMap<BigInteger, String> shares = new TreeMap<>();
        BigInteger total = BigInteger.ZERO;
        for (NodeStakeBean stake : stakes) {
            if (stake.getStake() != null && stake.getStake().signum() > 0) {
                total = total.add(stake.getStake());
                shares.put(total, stake.getPublicKey());
            }
        }
        if (total.signum() == 0) {
            return result;
        }
        String epochSeed = TkmSignUtils.Hash512ToHex(seed + epoch);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        int slots = DefaultInitParameters.SLOT_PER_EPOCH.intValue();
        for (int slot = 0; slot < slots; slot++) {
            BigInteger draw = new BigInteger(1, sha.digest((epochSeed + slot).getBytes(FixedParameters.CHARSET))).mod(total);
            result.computeIfAbsent(shares.higherEntry(draw).getValue(), key -> new ConcurrentSkipListSet<>()).add(slot);
        }
        return result;
    }
}
