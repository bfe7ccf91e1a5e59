/*
 * Lets a subclass take its value through onRun(T), while DataRunnable stores that value and passes
 * it on when run is called.
 */
package com.briteria.framework.task;

import com.briteria.framework.util.DataRunnable;

/**
 * DataRunnable under another name: onRun is its execute.
 */
public abstract class ParamRunnable<T> extends DataRunnable<T> {

    public ParamRunnable(T param) {
        super(param);
    }

    protected abstract void onRun(T param);

    @Override
    protected void execute(T data) {
        onRun(data);
    }
}
