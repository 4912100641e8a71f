/*
 * Presenter contract with a single detach call.
 */
package com.galvovex.yunganzi.welcome.presenter;

public interface WelcomePresenter {

    void detach();
}
