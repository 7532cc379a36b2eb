/*
 * Bound by the account framework; each bind creates a fresh AccountAuthenticator and returns its
 * binder.
 */
package br.com.renneto.model;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		final AccountAuthenticator authenticator = new AccountAuthenticator(
				this);
		return authenticator.getIBinder();
	}
}
