/*
 * Single-method hook that receives one result value of type T.
 */
package com.ralsadex.vshining.main.callback;

public interface ValueCallback<T> {
    void onResult(T result);
}
