/*
 * Signs the user in with e-mail and password, or starts a Facebook login. checkValidation checks
 * the fields and starts UserLoginTask, which asks the server for a token off the main thread.
 * onPostExecute then saves the account and token in AccountManager, fills the shared User and
 * hands the result to MainActivity, which shows the home screen. A Facebook success instead fills
 * the User from the access token and profile and opens the sign-up screen. getEmailId and
 * getPassword are written by checkValidation before the task starts and read by both halves of the
 * task.
 */
package br.com.renneto.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.regex.Pattern;

import br.com.renneto.R;
import br.com.renneto.model.AccountUtils;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.ParseComServerAuthenticate;
import br.com.renneto.model.User;
import br.com.renneto.model.Utils;

/**
 * Sign-in with e-mail and password, or with Facebook, which goes on to the sign-up form in its
 * Facebook mode.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private View view;
    private EditText emailId, password;
    private Button loginButton, loginFacebook;
    private TextView createAccount;
    private ProgressBar progressBar;
    /**
     * Values captured at validation time, so the task uses what was typed when Login was pressed
     * even if the fields change later.
     */
    private String getEmailId, getPassword;
    private FragmentManager fragmentManager;
    private AccountManager mAccountManager;
    private User user;
    /**
     * The running sign-in task, or null when none runs; cleared on completion or cancel.
     */
    private UserLoginTask mAuthTask = null;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login, container, false);
        // The same User instance every screen reads, so the sign-in result is visible everywhere.
        user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
        fragmentManager = getActivity().getSupportFragmentManager();
        mAccountManager = AccountManager.get(view.getContext());

        emailId = view.findViewById(R.id.login_emailid);
        password = view.findViewById(R.id.login_password);
        loginButton = view.findViewById(R.id.loginBtn);
        loginFacebook = view.findViewById(R.id.loginFacebook);
        createAccount = view.findViewById(R.id.createAccount);
        progressBar = view.findViewById(R.id.progressLogin);

        loginButton.setOnClickListener(this);
        loginFacebook.setOnClickListener(this);
        createAccount.setOnClickListener(this);

        // A Facebook success does not call the server here; it only fills the User and opens the
        // sign-up screen.
        LoginManager.getInstance().registerCallback(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                Profile profile = Profile.getCurrentProfile();
                user.setLoginFace(true);
                user.setTokenFB(accessToken.getToken());
                user.setFBId(accessToken.getUserId());
                user.setName(profile.getName());
                user.setEmail(profile.getEmail());
                showSignUp();
            }

            @Override
            public void onCancel() {
                new CustomToast().Show_Toast(getActivity(), view, "Login com Facebook cancelado.");
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Login");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginBtn:
                checkValidation();
                break;
            case R.id.loginFacebook:
                // Asks Facebook for the public_profile and email read permissions, with this
                // fragment as the caller.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.createAccount:
                showSignUp();
                break;
        }
    }

    private void showSignUp() {
        // Replaces the screen in R.id.tela without a back-stack entry, so the back key does not
        // return to login.
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.left_enter, R.anim.right_out)
                .replace(R.id.tela, new SignUpFragment(), Utils.SignUp_Fragment).commit();
    }

    private void checkValidation() {
        getEmailId = emailId.getText().toString();
        getPassword = password.getText().toString();

        // Empty fields are checked before the e-mail pattern, so an empty e-mail gets the
        // all-fields message. Utils.regEx is applied with find, so a match anywhere in the text
        // passes.
        if (getEmailId.length() == 0 || getPassword.length() == 0) {
            new CustomToast().Show_Toast(getActivity(), view, "Todos campos necessários.");
        } else if (!Pattern.compile(Utils.regEx).matcher(getEmailId).find()) {
            new CustomToast().Show_Toast(getActivity(), view, "Seu Email não é válido.");
        } else {
            // bringToFront keeps the spinner above the sibling views while the task runs.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            // The shared User receives the name, phone and avatar URL directly from this
            // background thread.
            String authtoken = ParseComServerAuthenticate.sendPostSignIn(getEmailId, getPassword, user);
            final Intent res = new Intent();
            // A refused sign-in returns an Intent with no extras, which onPostExecute reads as a
            // failure.
            if (authtoken != null) {
                res.putExtra(AccountManager.KEY_ACCOUNT_NAME, getEmailId);
                res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountUtils.ACCOUNT_TYPE);
                res.putExtra(AccountManager.KEY_AUTHTOKEN, authtoken);
            }
            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {
            mAuthTask = null;
            progressBar.setVisibility(View.GONE);
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            if (authtoken == null) {
                new CustomToast().Show_Toast(getActivity(), view,
                        getString(R.string.error_incorrect_info));
                return;
            }
            final Account account = new Account(getEmailId, AccountUtils.ACCOUNT_TYPE);
            // addAccountExplicitly answers false, for example when the account already exists; a
            // repeat sign-in then only updates the stored password.
            if (!mAccountManager.addAccountExplicitly(account, getPassword, null)) {
                mAccountManager.setPassword(account, getPassword);
            }
            // Caches the token in AccountManager under AUTH_TOKEN_TYPE for this account.
            mAccountManager.setAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE, authtoken);

            user.setAccountType(AccountUtils.ACCOUNT_TYPE);
            user.setAccountName(getEmailId);
            user.setEmail(getEmailId);
            user.setToken(authtoken);
            user.setLoginFace(false);

            // The activity is gone if the fragment was detached while the task ran. In that case
            // the account is still saved, but the screen does not change.
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) return;
            // These extras become the authenticator's result when MainActivity finishes.
            // replaceInitFragment then saves the account name and token to the preferences and
            // shows the home screen.
            activity.setAccountAuthenticatorResult(intent.getExtras());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.replaceInitFragment();
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute, so a cancelled sign-in changes nothing except
            // clearing the task.
            mAuthTask = null;
        }
    }
}
