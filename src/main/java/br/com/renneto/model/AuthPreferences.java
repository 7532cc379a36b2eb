/*
 * Keeps the signed-in account name and auth token in a private preferences file, next to key
 * strings shared with the account screens. Each setter writes one value synchronously with commit,
 * and the getters return null until that value has been set.
 */
package br.com.renneto.model;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthPreferences {
	private static final String PREFS_NAME = "auth";
	/**
	 * Single instance, created when this class loads and shared through this static field.
	 */
	public static final ParseComServerAuthenticate serverAuthenticate = new ParseComServerAuthenticate();
	public static final String ARG_IS_LOGIN_IN = "isLoginIn";

	/**
	 * Same string as AccountUtils.ACCOUNT_TYPE, as ARG_AUTH_TOKEN_TYPE is for AUTH_TOKEN_TYPE.
	 */
	public static final String ARG_ACCOUNT_TYPE = "tech.setti.relatos.ACCOUNT_user";

	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "isAddingNewAccount";

	public static final String ARG_AUTH_TOKEN_TYPE = "ACCOUNT_user";

    public static final String PARAM_USER_PASSWORD = "password";

    public static final String PARAM_USER_EMAIL = "email";

    public static final String PARAM_USER_MOBILE_NUMBER = "mobileNumber";

    public static final String PARAM_USER_BIRTH_DATE = "birthdate";

	private static final String KEY_ACCOUNT_NAME = "account_name";

	private static final String KEY_AUTH_TOKEN = "auth_token";

	private SharedPreferences mPreferences;

	public AuthPreferences(Context context) {
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getAccountName() {
		return mPreferences.getString(KEY_ACCOUNT_NAME, null);
	}

	public String getAuthToken() {
		return mPreferences.getString(KEY_AUTH_TOKEN, null);
	}

	public void setUsername(String username) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_ACCOUNT_NAME, username);
		// commit blocks until the write finishes, so a read that follows sees the new name.
		editor.commit();
	}

	public void setAuthToken(String authToken) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_AUTH_TOKEN, authToken);
		editor.commit();
	}
}
