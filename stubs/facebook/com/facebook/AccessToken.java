/*
 * Stand-in for Facebook sign-in, a sign-in service that is not rebuilt here: it answers
 * "cancelled" until a run signs a Facebook account in on the device (LoginManager.signInOnDevice).
 */
package com.facebook;

public class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
