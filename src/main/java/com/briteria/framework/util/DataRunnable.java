/*
 * Fixes one value at construction and hands that same value to execute on every run.
 */
package com.briteria.framework.util;

/**
 * A Runnable that carries a value to its execute method.
 */
public abstract class DataRunnable<T> implements Runnable {

    private final T data;

    public DataRunnable(T data) {
        this.data = data;
    }

    protected abstract void execute(T data);

    @Override
    public void run() {
        execute(data);
    }
}
