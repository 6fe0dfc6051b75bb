// Plain stand-in for the Samsung multiscreen SDK (not served): the answer to a request.
package com.samsung.multiscreen;

public interface Result<T> {
    void onSuccess(T result);

    void onError(Error error);
}
