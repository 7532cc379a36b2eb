/*
 * Stand-in for Facebook sign-in, a sign-in service that is not rebuilt here: it answers
 * "cancelled" until a run signs a Facebook account in on the device (LoginManager.signInOnDevice).
 */
package com.facebook;

public class Profile {

    private static Profile currentProfile;
    private final String name;
    private final String email;

    public Profile(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /** The signed-in account's profile, or null. */
    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
