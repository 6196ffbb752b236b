package com.prinovan.takamakachain.transactions.fee;

import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.math.BigInteger;

/**
 * The fee of a transaction: a fixed cpu part, and memory and disk parts that grow with the size of
 * its content and of its signed form. The fee is paid with red first, then green.
 */
public class TransactionFeeCalculator {

    private static final BigInteger CPU = BigInteger.valueOf(100_000);
    private static final BigInteger PER_BYTE = BigInteger.valueOf(100);

    public static FeeBean getFeeBean(TransactionBox tbox) {
        int messageBytes = tbox.getTb().getMessage().getBytes(FixedParameters.CHARSET).length;
        int transactionBytes = tbox.getTransactionJson().getBytes(FixedParameters.CHARSET).length;
        return new FeeBean(CPU, PER_BYTE.multiply(BigInteger.valueOf(messageBytes)), PER_BYTE.multiply(BigInteger.valueOf(transactionBytes)));
    }

    public static BigInteger totalFee(FeeBean fee) {
        return fee.getCpu().add(fee.getMemory()).add(fee.getDisk());
    }

    /**
     * True when red and green together cover the fee; false for a missing balance.
     */
    public static boolean canPayFee(TransactionBox tbox, BalanceBean balance) {
        return balance != null
                && balance.getRedBalance().add(balance.getGreenBalance()).compareTo(totalFee(getFeeBean(tbox))) >= 0;
    }

    /**
     * Takes the fee from the balance, red first, and returns what each colour paid.
     */
    public static RewardBean getPayBeanAndApplyToBalanceThePay(TransactionBox tbox, BalanceBean balance) {
        BigInteger fee = totalFee(getFeeBean(tbox));
        BigInteger red = balance.getRedBalance().min(fee);
        BigInteger green = fee.subtract(red);
        balance.setRedBalance(balance.getRedBalance().subtract(red));
        balance.setGreenBalance(balance.getGreenBalance().subtract(green));
        RewardBean paid = new RewardBean();
        paid.setRedValue(red);
        paid.setGreenValue(green);
        return paid;
    }
}
