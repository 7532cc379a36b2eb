package br.com.renneto.model;

import android.app.Application;

/**
 * Holds the signed-in user that every screen shares.
 */
public class MyApplication extends Application {

    /**
     * One instance lives for the whole process, so every screen reads and writes the same user.
     */
    private final User user = new User();

    public User getCurrentUser() {
        return user;
    }
}
