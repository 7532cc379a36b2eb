/*
 * Plugs the app's account type into Android's account framework. Both addAccount and getAuthToken
 * return a bundle: either a finished result or a KEY_INTENT that makes the framework open
 * MainActivity, carrying the authenticator response, account type and token type so that screen
 * can complete the request. getAuthToken tries the cached token first, then signs in again with
 * the stored password through ParseComServerAuthenticate, and falls back to the login screen only
 * when both give nothing. The remaining operations return null.
 */
package br.com.renneto.model;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.renneto.view.MainActivity;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Kept so each call can build intents aimed at MainActivity and reach this context's
	 * AccountManager.
	 */
	private final Context mContext;

	public AccountAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(final AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		final Intent intent = new Intent(mContext, MainActivity.class);
		// Passing the response lets the login screen report the outcome back to the framework once
		// the user finishes.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.putExtra(AccountUtils.ACCOUNT_TYPE, accountType);
		intent.putExtra(AccountUtils.AUTH_TOKEN_TYPE, authTokenType);
		// Marks this intent as the add-account path; the intent built in getAuthToken leaves this
		// extra out.
		intent.putExtra(AuthPreferences.ARG_IS_ADDING_NEW_ACCOUNT, true);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	public Bundle confirmCredentials(final AccountAuthenticatorResponse response,
			final Account account, final Bundle options)
			throws NetworkErrorException {
		return null;
	}

	public Bundle editProperties(final AccountAuthenticatorResponse response,
			final String authTokenType) {
		return null;
	}

	public String getAuthTokenLabel(final String authTokenType) {
		return null;
	}

	public Bundle hasFeatures(final AccountAuthenticatorResponse response,
			final Account account, final String[] features)
			throws NetworkErrorException {
		return null;
	}

	public Bundle updateCredentials(final AccountAuthenticatorResponse response,
			final Account account, final String authTokenType,
			final Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		final AccountManager am = AccountManager.get(mContext);
		
		// peekAuthToken only reads the cached token and does no network work, so a cached token
		// skips the sign-in below.
		String authToken = am.peekAuthToken(account, authTokenType);

		// Lets give another try to authenticate the user
		if (authToken == null || authToken.isEmpty()) {
			final String password = am.getPassword(account);
			if (password != null) {
				// Network sign-in with the saved name and password; a null password skips it and
				// leads straight to the login-screen fallback.
				authToken = ParseComServerAuthenticate.sendPostSignIn(
						account.name, password);
			}
		}

		// If we get an authToken - we return it
		if (authToken != null && !authToken.isEmpty()) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			return result;
		}

		// No token could be obtained, so the user is prompted for their
		// credentials again through the login screen.
		final Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.putExtra(AccountUtils.ACCOUNT_TYPE, account.type);
		intent.putExtra(AccountUtils.AUTH_TOKEN_TYPE, authTokenType);
		if (account != null) {
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		}
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;

	}
}
