/*
 * Stand-in for Facebook sign-in, a sign-in service that is not rebuilt here: it answers
 * "cancelled" until a run signs a Facebook account in on the device (LoginManager.signInOnDevice).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();
}
