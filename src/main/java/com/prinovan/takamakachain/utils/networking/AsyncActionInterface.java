/*
 * Callback pair that PostSender calls with a result string on success and with null on failure.
 */
package com.prinovan.takamakachain.utils.networking;

public interface AsyncActionInterface {

    public void executeSuccess(final Object dataMaybeNull);

    public void executeFailure(final Object dataMaybeNull);

}
