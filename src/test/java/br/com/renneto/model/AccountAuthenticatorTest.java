package br.com.renneto.model;

import static br.com.renneto.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.renneto.view.LoginFragment;
import br.com.renneto.view.MainActivity;
import br.com.renneto.view.SignUpFragment;

/** The account authenticator and the screens its Intents open. */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {

    /**
     * A one-element array lets the anonymous stub write a result that the test method can then
     * read.
     */
    private final Bundle[] result = new Bundle[1];
    private AccountAuthenticatorResponse response;
    private AccountAuthenticator authenticator;
    private AccountManager accountManager;

    @Before
    public void setUp() throws Exception {
        br.com.renneto.TestSupport.setUp();
        authenticator = new AccountAuthenticator(app());
        accountManager = AccountManager.get(app());
        // Only onResult is observed; continued or error callbacks are ignored, so a test that
        // expected one would not see it.
        response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                result[0] = value;
            }

            public void onRequestContinued() {
            }

            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Checks that the answered Intent targets MainActivity, then builds the activity with that
     * Intent so it can read its extras.
     */
    private MainActivity open(Bundle answer) {
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void addAccountOpensSignUpAndTheResultGoesBackOnFinish() throws Exception {
        MainActivity activity = open(authenticator.addAccount(response, AccountUtils.ACCOUNT_TYPE,
                AccountUtils.AUTH_TOKEN_TYPE, null, null));
        assertTrue(screen(activity) instanceof SignUpFragment);

        Bundle extras = new Bundle();
        extras.putString(AccountManager.KEY_AUTHTOKEN, "t");
        // The result set here should reach the response only when the activity finishes, which the
        // assertion after finish checks through result[0].
        activity.setAccountAuthenticatorResult(extras);
        activity.finish();
        assertEquals("t", result[0].getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void getAuthTokenAnswersTheCachedToken() throws Exception {
        Account account = new Account("cached@example.com", AccountUtils.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE, "cached-token");
        // An auth token already stored on the account is answered as is, without the server.
        Bundle answer = authenticator.getAuthToken(response, account, AccountUtils.AUTH_TOKEN_TYPE, null);
        assertEquals("cached-token", answer.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void getAuthTokenSignsInSilentlyWithTheStoredPassword() throws Exception {
        // The sign-up token is kept so the test can show that getAuthToken signed in again instead
        // of reusing it.
        String first = signUpOnServer("silent@example.com");
        Account account = new Account("silent@example.com", AccountUtils.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, PASSWORD, null);
        Bundle answer = authenticator.getAuthToken(response, account, AccountUtils.AUTH_TOKEN_TYPE, null);
        String token = answer.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(token);
        assertTrue(!token.equals(first));
        // Having the server accept an update with the new token shows that the token is live, not
        // just non-null.
        assertEquals("OK", AuthPreferences.serverAuthenticate.sendPostUserUpdate(token, "Ana", "11", "********"));
    }

    @Test
    public void getAuthTokenWithoutTokenOrPasswordOpensLogin() throws Exception {
        Account account = new Account("prompt@example.com", AccountUtils.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, null, null);
        // With no token and no password on the account, the answer carries no token and an Intent
        // that opens the login screen.
        new AuthPreferences(app()).setUsername("prompt@example.com");
        Bundle answer = authenticator.getAuthToken(response, account, AccountUtils.AUTH_TOKEN_TYPE, null);
        assertNull(answer.getString(AccountManager.KEY_AUTHTOKEN));
        assertTrue(screen(open(answer)) instanceof LoginFragment);
    }
}
