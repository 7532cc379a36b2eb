package br.com.renneto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import br.com.renneto.model.AccountUtils;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.RelatoDB;
import br.com.renneto.view.MainActivity;
import stub.RelatosServer;

/**
 * Runs the server's stand-in in this JVM, points the app at it, and waits for the app's
 * background tasks as a user would.
 */
public final class TestSupport {

    public static final String PASSWORD = "segredo1";
    /**
     * One server serves every test in this JVM.
     */
    private static RelatosServer server;

    private TestSupport() {
    }

    /** Starts the server once, and forgets the sent-reports store of an earlier test's app. */
    public static void setUp() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port. The property is set only once, so every
            // later test reaches the same server.
            server = RelatosServer.start(0);
            System.setProperty("relatos.server", "http://127.0.0.1:" + server.port());
        }
        // This clears RelatoDB's cached instance so the next app builds a fresh store. The name
        // must match RelatoDB's field, or this throws NoSuchFieldException.
        Field instance = RelatoDB.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAllPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Signs a new user up on the server; answers the token. */
    public static String signUpOnServer(String email) throws Exception {
        String json = AuthPreferences.serverAuthenticate.sendPostSignUp("Ana Souza", email, PASSWORD,
                "11987654321", "5031990", "", "");
        // The token is read under the key exactly as the server spells it.
        return new JSONObject(json).getString("acecess_token");
    }

    /** A user signed up earlier on this device: the app starts on its home screen. */
    public static MainActivity startSignedIn(String email) throws Exception {
        String token = signUpOnServer(email);
        Account account = new Account(email, AccountUtils.ACCOUNT_TYPE);
        // The account gets both the password and a cached token, and the preferences name the same
        // user, all before the activity is built. The app therefore opens on home without a login
        // round trip.
        AccountManager.get(app()).addAccountExplicitly(account, PASSWORD, null);
        AccountManager.get(app()).setAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE, token);
        AuthPreferences preferences = new AuthPreferences(app());
        preferences.setUsername(email);
        preferences.setAuthToken(token);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, as background tasks end. */
    public static void waitFor(BooleanSupplier condition) {
        // The wait gives up after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs main-thread work posted so far, such as onPostExecute of tasks whose
            // background part has ended. The condition is checked after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets background threads move on between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(toastText()));
    }

    /** The latest toast's text, of the app's own toast layout or a plain one. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = toastText(toast);
        // A toast made without the app's layout falls back to its plain text.
        return text != null ? text : ShadowToast.getTextOfLatestToast();
    }

    /** The text of a toast of the app's own toast layout, or null. */
    public static String toastText(Toast toast) {
        View view = toast.getView();
        if (view != null && view.findViewById(R.id.toast_message) != null) {
            return ((TextView) view.findViewById(R.id.toast_message)).getText().toString();
        }
        return null;
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tela);
    }

    /** The child screen shown over a screen, or null. */
    public static Fragment child(Fragment screen, int container) {
        // Pending child transactions are run first, so a child committed just before is found.
        screen.getChildFragmentManager().executePendingTransactions();
        return screen.getChildFragmentManager().findFragmentById(container);
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** A private field of the app's, read as the screen holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** A tap at a point of the view, as a finger gives it. */
    public static void tap(View view, float x, float y) {
        // Coordinates are relative to the view; both events carry time 0 and no meta state.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clickButton(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
