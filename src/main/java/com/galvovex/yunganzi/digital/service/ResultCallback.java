/*
 * Subclasses supply onStart, onSuccess and onFail; a failure that arrives through onFailure is
 * passed on to onFail as its message.
 */
package com.galvovex.yunganzi.digital.service;

/**
 * The member services' callback. It is also a request callback, whose failures reach onFail.
 */
public abstract class ResultCallback implements com.galvovex.yunganzi.digital.callback.ResultCallback {

    public abstract void onFail(Object obj);

    @Override
    public void onFailure(String msg) {
        onFail(msg);
    }
}
