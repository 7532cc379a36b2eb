/*
 * Stand-in for Facebook sign-in, a sign-in service that is not rebuilt here: it answers
 * "cancelled" until a run signs a Facebook account in on the device (LoginManager.signInOnDevice).
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken deviceToken;
    private static Profile deviceProfile;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The Facebook account signed in on the device; nulls sign it out. */
    public static void signInOnDevice(AccessToken token, Profile profile) {
        deviceToken = token;
        deviceProfile = profile;
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Answers on the main looper, as the sign-in screen would when it closes. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (deviceToken == null) {
                    callback.onCancel();
                } else {
                    Profile.setCurrentProfile(deviceProfile);
                    callback.onSuccess(new LoginResult(deviceToken));
                }
            }
        });
    }
}
