/*
 * Supplies a final WelcomePresenter whose detach override holds no state and does nothing.
 */
package com.galvovex.yunganzi.subscribe.presenter;

import com.galvovex.yunganzi.welcome.presenter.WelcomePresenter;

public final class SubscribePresenter implements WelcomePresenter {
    @Override
    public void detach() {

    }
}
