/*
 * Callback for a job's start, its result, or its failure message.
 */
package com.galvovex.yunganzi.digital.callback;

public interface ResultCallback {

    void onStart();

    void onSuccess(Object obj);

    void onFailure(String msg);
}
