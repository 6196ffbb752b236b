/*
 * Converts whole or tenth token counts into the smallest unit by scaling them with
 * KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import java.math.BigInteger;

/**
 * Token amounts in the smallest units.
 */
public class TkmTK {

    public static BigInteger unitTK(int tokens) {
        return BigInteger.valueOf(tokens).multiply(KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL);
    }

    public static BigInteger unitTK(String tokens) {
        return new BigInteger(tokens).multiply(KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL);
    }

    /**
     * Tenths of a token.
     */
    public static BigInteger deciTK(int tenths) {
        // Multiplies before dividing so the tenths are not lost; BigInteger division then
        // truncates toward zero.
        return BigInteger.valueOf(tenths).multiply(KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL).divide(BigInteger.TEN);
    }
}
