/*
 * Final with a private constructor, so it can be neither instantiated nor extended; only its class
 * object can serve as a monitor.
 */
package com.galvovex.yunganzi.digital.service;

/**
 * The monitor that the member singletons lock on while they are first created.
 */
public final class SingletonLock {

    private SingletonLock() {
    }
}
