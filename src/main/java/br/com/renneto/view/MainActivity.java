/*
 * Hosts every screen in R.id.tela and picks the first one at start: sign-up when called to add an
 * account, the home screen when a remembered account exists and no authenticator is waiting, and
 * login otherwise. Child screens report back through ActivityCommunicator, and both calls are
 * forwarded to RelatarFragment only while it is the shown screen. The back key and permission
 * results are passed down to fragments before the default handling.
 */
package br.com.renneto.view;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import br.com.renneto.R;
import br.com.renneto.model.AccountUtils;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.User;
import br.com.renneto.model.Utils;
import br.com.renneto.presenter.ActivityCommunicator;
import br.com.renneto.presenter.OnBackPressed;

/**
 * Hosts every screen in R.id.tela. It is also the account authenticator's screen: the result set
 * through setAccountAuthenticatorResult goes back to the authenticator's response on finish.
 */
public class MainActivity extends FragmentActivity implements ActivityCommunicator {

    /**
     * Set only when the activity starts with KEY_ACCOUNT_AUTHENTICATOR_RESPONSE. It must receive
     * one result or error, which finish delivers.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    private Bundle mResultBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            // Tells AccountManager that this screen is still handling the request.
            mAccountAuthenticatorResponse.onRequestContinued();
        }
        // After recreation the fragment manager restores the shown screen itself; going on would
        // replace it with a fresh one.
        if (savedInstanceState != null) {
            return;
        }
        AuthPreferences authPreferences = new AuthPreferences(this);
        Account account = AccountUtils.getAccount(this, authPreferences.getAccountName());
        // A normal start with a remembered account restores the User from the preferences and
        // shows Relatar. The same start from the authenticator, which brings a response, shows
        // login even though an account is remembered.
        if (getIntent().getBooleanExtra(AuthPreferences.ARG_IS_ADDING_NEW_ACCOUNT, false)) {
            show(new SignUpFragment(), Utils.SignUp_Fragment);
        } else if (account != null && mAccountAuthenticatorResponse == null) {
            User user = ((MyApplication) getApplication()).getCurrentUser();
            user.setAccountName(account.name);
            user.setEmail(account.name);
            // The token comes from the preferences, not from AccountManager.
            user.setToken(authPreferences.getAuthToken());
            show(RelatarFragment.newInstance(), Utils.Relatar_Fragment);
        } else {
            replaceLoginFragment();
        }
    }

    private void show(Fragment fragment, String tag) {
        // replace without addToBackStack, so switching screens adds no back-stack entry.
        getSupportFragmentManager().beginTransaction().replace(R.id.tela, fragment, tag).commit();
    }

    public void replaceLoginFragment() {
        show(new LoginFragment(), Utils.Login_Fragment);
    }

    /**
     * Opens the home screen and remembers the signed-in account for the next start.
     */
    public void replaceInitFragment() {
        User user = ((MyApplication) getApplication()).getCurrentUser();
        AuthPreferences authPreferences = new AuthPreferences(this);
        authPreferences.setUsername(user.getAccountName());
        authPreferences.setAuthToken(user.getToken());
        show(RelatarFragment.newInstance(), Utils.Relatar_Fragment);
    }

    public void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // Without a result bundle the waiting request is answered as cancelled. Clearing the
            // field keeps a second finish from answering twice.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_relatar:
                show(RelatarFragment.newInstance(), Utils.Relatar_Fragment);
                return true;
            case R.id.menu_mapa:
                show(MapaFragment.newInstance("", ""), Utils.Mapa_Fragment);
                return true;
            case R.id.menu_perfil:
                show(PerfilFragment.newInstance("", ""), Utils.Perfil_Fragment);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private RelatarFragment shownRelatarFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tela);
        // Null when tela holds another screen or none.
        return fragment instanceof RelatarFragment ? (RelatarFragment) fragment : null;
    }

    @Override
    public void botaoEscolhido(int numero) {
        // CameraFragment's 6, or FotoFragment's photo number, reaches refreshLayout here. If
        // another screen is shown, the number is dropped.
        RelatarFragment relatarFragment = shownRelatarFragment();
        if (relatarFragment != null) {
            relatarFragment.refreshLayout(numero);
        }
    }

    @Override
    public void verificaTasks(int numero) {
        RelatarFragment relatarFragment = shownRelatarFragment();
        if (relatarFragment != null) {
            relatarFragment.verificaTasks(numero);
        }
    }

    /**
     * A shown child screen that handles the back key gets it; otherwise the usual back.
     */
    @Override
    public void onBackPressed() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.tela);
        if (screen != null) {
            // Only children of the current screen are searched, and the first visible one that
            // implements OnBackPressed takes the key.
            for (Fragment child : screen.getChildFragmentManager().getFragments()) {
                if (child instanceof OnBackPressed && child.isVisible()) {
                    ((OnBackPressed) child).onBackPressed();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each top-level fragment gets the result; nested child fragments are not reached from
        // here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
