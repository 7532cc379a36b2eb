/*
 * Checks MainActivity's start and navigation. The login screen shows when no account is remembered
 * and also when the remembered name has no account. A remembered account is restored onto the
 * report screen, and the menu switches between the three screens and sets the map's title. Back
 * closes an open child before finishing the activity, and permission answers passed to the
 * activity show the report screen's toasts.
 */
package br.com.renneto.view;

import static br.com.renneto.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.User;

/** The start, the menu, the back key and the permission answers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        br.com.renneto.TestSupport.setUp();
    }

    @Test
    public void startsOnLoginWithoutARememberedAccount() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void aRememberedNameWhoseAccountIsGoneStartsOnLogin() {
        // Only a remembered name is stored, with no matching account, so the app must still start
        // on login.
        new AuthPreferences(app()).setUsername("gone@example.com");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void restoresTheRememberedAccountAndTheMenuOpensEachScreen() throws Exception {
        MainActivity activity = startSignedIn("start@example.com");
        User user = ((MyApplication) activity.getApplication()).getCurrentUser();
        assertEquals("start@example.com", user.getAccountName());
        assertEquals("start@example.com", user.getEmail());
        // The restored user carries the stored auth token.
        assertEquals(new AuthPreferences(app()).getAuthToken(), user.getToken());
        assertTrue(screen(activity) instanceof RelatarFragment);

        shadowOf(activity).clickMenuItem(R.id.menu_mapa);
        // Each menu click is followed by executing pending transactions, so screen(activity) shows
        // the new screen.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof MapaFragment);
        // Opening the map also sets the activity's title.
        assertEquals("Mapa de Relatos", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_perfil);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof PerfilFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_relatar);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof RelatarFragment);
    }

    @Test
    public void backClosesTheShownChildScreenFirst() throws Exception {
        grantAllPermissions();
        MainActivity activity = startSignedIn("back@example.com");
        Fragment relatar = screen(activity);
        click(relatar.getView(), R.id.imageButtonAudio);
        assertTrue(child(relatar, R.id.child_fragment_container_Relatar) instanceof AudioFragment);

        // The first back removes only the audio child; the second finishes the activity.
        activity.onBackPressed();
        assertNull(child(relatar, R.id.child_fragment_container_Relatar));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionAnswersReachTheReportScreen() throws Exception {
        MainActivity activity = startSignedIn("perm@example.com");
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        // Permission answers are given to the activity under the report screen's audio request
        // code; denied and granted each show their own toast.
        activity.onRequestPermissionsResult(RelatarFragment.REQUEST_AUDIO_PERMISSION_CODE, audio,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissão de audio negada!", toastText());
        activity.onRequestPermissionsResult(RelatarFragment.REQUEST_AUDIO_PERMISSION_CODE, audio,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permissão garantida!", toastText());
    }
}
