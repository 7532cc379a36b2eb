/*
 * Plain holder of the signed-in user's data, with no logic beyond building a LatLng. The single
 * instance shared through MyApplication is filled in by the sign-in, Facebook, photo and avatar
 * code.
 */
package br.com.renneto.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * The signed-in user: account, profile, avatar, Facebook identity and last known position.
 */
public class User {

    private String name;
    private String email;
    private String mobileNumber;
    private String birthDate;
    /**
     * The e-mail used as the AccountManager account name and saved in the preferences.
     */
    private String accountName;
    private String accountType;
    /**
     * Server access token, set by sign-in or read from the preferences at start, and passed to the
     * server requests.
     */
    private String token;
    private String tokenFB;
    private String fbId;
    /**
     * Set true after a Facebook login and false by an e-mail sign-in.
     */
    private boolean loginFace;
    /**
     * Local file of a profile photo taken by FotoFragment. This is distinct from avatarURL, which
     * comes from the sign-in answer and may be null.
     */
    private String avatarPath;
    private String avatarURL;
    /**
     * Decoded avatar, set only by the avatar download methods.
     */
    private Bitmap bitmapImage;
    private LatLng latLong;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenFB() {
        return tokenFB;
    }

    public void setTokenFB(String tokenFB) {
        this.tokenFB = tokenFB;
    }

    public String getFBId() {
        return fbId;
    }

    public void setFBId(String fbId) {
        this.fbId = fbId;
    }

    public boolean getLoginFace() {
        return loginFace;
    }

    public void setLoginFace(boolean loginFace) {
        this.loginFace = loginFace;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
    }

    /**
     * Null until a position is known.
     */
    public LatLng getLatLong() {
        return latLong;
    }

    public void updateLatLong(double latitude, double longitude) {
        // LatLng cannot be changed in place, so each update builds a new one.
        this.latLong = new LatLng(latitude, longitude);
    }
}
