/*
 * Stand-in for Facebook sign-in, a sign-in service that is not rebuilt here: it answers
 * "cancelled" until a run signs a Facebook account in on the device (LoginManager.signInOnDevice).
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
