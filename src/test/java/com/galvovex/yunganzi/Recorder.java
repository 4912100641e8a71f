/*
 * Collects what a job passes to its callback in a queue, in arrival order, so a test thread can
 * wait for it; result() makes a recorder, starts the job with it and waits for the first entry.
 */
package com.galvovex.yunganzi;

import com.galvovex.yunganzi.digital.service.ResultCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Records what a job hands its callback: a success as it is, a failure as "fail:" and its text.
 * Being the service callback, it is the request callback too.
 */
public class Recorder extends ResultCallback {

    public final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(Object obj) {
        results.add(obj);
    }

    @Override
    public void onFail(Object obj) {
        results.add("fail:" + obj);
    }

    /**
     * The next result, or null when none comes within ten seconds.
     */
    public Object next() throws InterruptedException {
        // A silent job does not throw here, because poll gives null once the ten seconds pass.
        return results.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the job with a new Recorder and gives its first result, or null when none comes.
     */
    public static Object result(Consumer<Recorder> job) throws InterruptedException {
        Recorder recorder = new Recorder();
        job.accept(recorder);
        return recorder.next();
    }
}
