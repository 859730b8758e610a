// Stand-in for Google Play services' PendingResult (a device service that can't be had here): the
// stand-ins finish their work before they return one, so the callback gets the result at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
