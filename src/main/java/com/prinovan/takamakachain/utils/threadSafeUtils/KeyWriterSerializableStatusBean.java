package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import java.util.Map;

/**
 * The JSON form of a KeyWriterStatusBean: the bucket paths are strings.
 */
public class KeyWriterSerializableStatusBean {

    public int epoch;
    public int slot;
    public String uid;
    public FixedParameters.HexKeyWriter typeOfTransactions;
    public Map<String, String> archivePathMap;
}
