package br.com.renneto.model;

import android.app.Application;

/**
 * Holds the signed-in user that every screen shares.
 */
public class MyApplication extends Application {

    private final User user_2 = new User();

    public User getUser_2() {
        return user_2;
    }
}
