package br.com.renneto.view;

import static br.com.renneto.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.renneto.R;
import br.com.renneto.model.AccountUtils;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.User;

/** Login, sign-up, Facebook sign-up, the way back to login, deleting. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Built fresh in setUp for each test; some tests replace it with a signed-in activity or a
     * relaunched one.
     */
    private MainActivity activity;
    private AccountManager accountManager;

    @Before
    public void setUp() throws Exception {
        br.com.renneto.TestSupport.setUp();
        accountManager = AccountManager.get(app());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void signOutOfFacebook() {
        // Passing nulls clears the simulated Facebook sign-in, so it cannot carry over into the
        // next test.
        LoginManager.signInOnDevice(null, null);
    }

    private View login(String email, String password) {
        View form = screen(activity).getView();
        type(form, R.id.login_emailid, email);
        type(form, R.id.login_password, password);
        click(form, R.id.loginBtn);
        return form;
    }

    @Test
    public void loginAddsTheAccountRemembersItAndOpensHome() throws Exception {
        // The server needs the user before login can succeed; the sign-up token is kept so the
        // test can show that login issued a different one.
        String token = signUpOnServer("login@example.com");
        login("login@example.com", PASSWORD);
        waitFor(() -> screen(activity) instanceof RelatarFragment);

        Account account = new Account("login@example.com", AccountUtils.ACCOUNT_TYPE);
        assertEquals(PASSWORD, accountManager.getPassword(account));
        String newToken = accountManager.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE);
        assertNotNull(newToken);
        assertFalse(token.equals(newToken));
        AuthPreferences preferences = new AuthPreferences(app());
        assertEquals("login@example.com", preferences.getAccountName());
        assertEquals(newToken, preferences.getAuthToken());
        User user = ((MyApplication) activity.getApplication()).getCurrentUser();
        assertEquals("Ana Souza", user.getName());
        assertEquals(newToken, user.getToken());
    }

    @Test
    public void loginRefusesEmptyFieldsABadEmailAndAWrongPassword() throws Exception {
        // These checks read the toast right after the click, without waitFor, so empty fields and
        // a malformed email are refused before any server call.
        login("", PASSWORD);
        assertEquals("Todos campos necessários.", toastText());
        login("ana@example", PASSWORD);
        assertEquals("Seu Email não é válido.", toastText());

        signUpOnServer("wrong@example.com");
        login("wrong@example.com", "outra");
        // A wrong password waits for the server's refusal, then the test checks that the app
        // stayed on login and added no account.
        waitForToast(activity.getString(R.string.error_incorrect_info));
        assertTrue(screen(activity) instanceof LoginFragment);
        assertEquals(0, accountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE).length);
    }

    private View openSignUp() {
        click(screen(activity).getView(), R.id.createAccount);
        // Fragment replacement is committed asynchronously, so pending transactions are run before
        // asking which screen is shown.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof SignUpFragment);
        return screen(activity).getView();
    }

    /**
     * The birth date comes from the DatePickerDialog that tapping the age field opens. Its month
     * is zero-based, so updateDate(year, 2, 5) means 5 March of that year.
     */
    private void fillSignUp(View form, String email, String password, int year) {
        type(form, R.id.fullName, "Carla Dias");
        type(form, R.id.userEmailId, email);
        type(form, R.id.mobileNumber, "11912345678");
        type(form, R.id.password, password);
        type(form, R.id.confirmPassword, password);
        click(form, R.id.idade);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, 2, 5);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) form.findViewById(R.id.terms_conditions)).setChecked(true);
    }

    @Test
    public void signUpAddsTheAccountAndOpensHome() throws Exception {
        View form = openSignUp();
        fillSignUp(form, "carla@example.com", PASSWORD, 1990);
        click(form, R.id.signUpBtn);
        waitFor(() -> screen(activity) instanceof RelatarFragment);

        Account account = new Account("carla@example.com", AccountUtils.ACCOUNT_TYPE);
        assertNotNull(accountManager.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE));
        assertEquals("carla@example.com", new AuthPreferences(app()).getAccountName());
        // Besides the account, the activity's result Intent carries the account name under
        // AccountManager's key.
        assertEquals("carla@example.com", shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // 5 March 1990, day and month in two digits each.
        assertEquals("05031990", field(((MyApplication) activity.getApplication()).getCurrentUser(), "birthDate"));
    }

    @Test
    public void signUpRefusesATakenEmailAndBreaksOfItsRules() throws Exception {
        View form = openSignUp();
        // A birth year of 2020 breaks the 18-year rule, and the refusal is immediate.
        fillSignUp(form, "minor@example.com", PASSWORD, 2020);
        click(form, R.id.signUpBtn);
        assertEquals("Necessário ser maior de 18 anos.", toastText());
        type(form, R.id.confirmPassword, "diferente");
        fillSignUp(form, "minor@example.com", PASSWORD, 1990);
        type(form, R.id.confirmPassword, "diferente");
        click(form, R.id.signUpBtn);
        assertEquals("As senhas digitadas não são iguais.", toastText());

        // A taken email is refused by the server; the form stays and its progress bar is hidden
        // again.
        signUpOnServer("taken@example.com");
        fillSignUp(form, "taken@example.com", PASSWORD, 1990);
        click(form, R.id.signUpBtn);
        waitForToast(activity.getString(R.string.error_incorrect_info));
        assertTrue(screen(activity) instanceof SignUpFragment);
        assertEquals(View.GONE, form.findViewById(R.id.progressCadastro).getVisibility());

        // The refusal comes after the screen was left.
        List<Runnable> background = new ArrayList<>();
        // Background task work is collected into the list instead of run, so the sign-up request
        // waits until the test releases it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        click(form, R.id.signUpBtn);
        // The user moves to the login screen while the request is still held.
        click(form, R.id.already_user);
        // Advances the main looper's clock by two seconds, running any main-thread work posted
        // with a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The held sign-up runs only now, and idle then delivers its refusal to a screen already
        // left; the app must still be on login.
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void alreadyAUserLeadsBackToLogin() {
        View form = openSignUp();
        click(form, R.id.already_user);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    /**
     * Signing in with Facebook leads to a sign-up form prefilled with the profile's name and with
     * password entry disabled. The helper fills the remaining fields, accepts the date the picker
     * opens with and submits.
     */
    private void facebookSignIn() {
        click(screen(activity).getView(), R.id.loginFacebook);
        waitFor(() -> screen(activity) instanceof SignUpFragment);

        View form = screen(activity).getView();
        assertEquals("Bia Lima", ((android.widget.TextView) form.findViewById(R.id.fullName)).getText().toString());
        assertFalse(form.findViewById(R.id.password).isEnabled());
        type(form, R.id.mobileNumber, "11912345678");
        click(form, R.id.idade);
        clickButton((DatePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) form.findViewById(R.id.terms_conditions)).setChecked(true);
        click(form, R.id.signUpBtn);
        waitFor(() -> screen(activity) instanceof RelatarFragment);
    }

    @Test
    public void facebookSignInLeadsToSignUpWithTheAvatarSentAndOpensHome() {
        grantAllPermissions();
        // The profile's email becomes the device account's name, and the token's second value is
        // what the user later reports as the Facebook id.
        LoginManager.signInOnDevice(new AccessToken("fb-token", "4242"), new Profile("Bia Lima", "bia@example.com"));
        facebookSignIn();

        User user = ((MyApplication) activity.getApplication()).getCurrentUser();
        assertTrue(user.getLoginFace());
        assertEquals("4242", user.getFBId());
        assertNotNull(user.getBitmapImage());
        // No toast of any kind appears during the whole Facebook flow.
        assertEquals(0, ShadowToast.shownToastCount());
        Account account = new Account("bia@example.com", AccountUtils.ACCOUNT_TYPE);
        String token = accountManager.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE);
        assertNotNull(token);
        assertEquals("bia@example.com", shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        // The same Facebook user gets in again on a device without the app's account.
        accountManager.removeAccountExplicitly(account);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(activity) instanceof LoginFragment);
        facebookSignIn();
        String second = accountManager.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE);
        assertNotNull(second);
        assertFalse(token.equals(second));
    }

    @Test
    public void facebookSignInWithoutAnAccountOnTheDeviceIsCancelled() {
        click(screen(activity).getView(), R.id.loginFacebook);
        // With no Facebook sign-in on the device, the attempt ends in a toast and the app stays on
        // the login screen.
        waitForToast("Login com Facebook cancelado.");
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    /**
     * Deleting opens a confirmation dialog, and accepting it shows a list dialog of accounts from
     * which the row is picked.
     */
    private void deleteAccountAt(int row) {
        click(screen(activity).getView(), R.id.buttonApagarConta);
        clickButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
    }

    @Test
    public void deletingAnotherAccountKeepsTheProfileAndTheSignedInOneLeadsToLogin() throws Exception {
        String otherToken = signUpOnServer("other@example.com");
        Account other = new Account("other@example.com", AccountUtils.ACCOUNT_TYPE);
        // The other account is added before the signed-in one, and the assertions below show it is
        // row 0 in the delete list.
        accountManager.addAccountExplicitly(other, null, null);
        accountManager.setAuthToken(other, AccountUtils.AUTH_TOKEN_TYPE, otherToken);
        activity = startSignedIn("delete@example.com");
        shadowOf(activity).clickMenuItem(R.id.menu_perfil);
        activity.getSupportFragmentManager().executePendingTransactions();
        deleteAccountAt(0);
        waitFor(() -> accountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE).length == 1);
        assertEquals("delete@example.com", accountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE)[0].name);
        assertTrue(screen(activity) instanceof PerfilFragment);
        // Once an account is deleted, the server refuses its token.
        assertEquals("Token inválido", AuthPreferences.serverAuthenticate.sendPostUserDelete(otherToken));

        // Row 0 is now the signed-in account, and deleting it leads the app to the login screen.
        deleteAccountAt(0);
        waitFor(() -> screen(activity) instanceof LoginFragment);

        assertEquals(0, accountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE).length);
        // The token still read from AuthPreferences is refused by the server, so the account was
        // also deleted there.
        String token = new AuthPreferences(app()).getAuthToken();
        assertEquals("Token inválido", AuthPreferences.serverAuthenticate.sendPostUserDelete(token));

        // The answer comes after the profile was left: the account goes, the screen stays.
        activity = startSignedIn("left@example.com");
        shadowOf(activity).clickMenuItem(R.id.menu_perfil);
        activity.getSupportFragmentManager().executePendingTransactions();
        deleteAccountAt(0);
        // The user switches to the report screen before the delete finishes: the account still
        // goes, and the screen does not change back.
        shadowOf(activity).clickMenuItem(R.id.menu_relatar);
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> accountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE).length == 0);
        assertTrue(screen(activity) instanceof RelatarFragment);
    }
}
