/*
 * Drives the profile screen. It shows name, email, phone and an avatar downloaded at login,
 * captures a new photo and sends it, and edits name, phone and password through a child form. It
 * also covers a reply that arrives after the form is closed, and the restricted form for a
 * Facebook login whose token the server refuses. setUp grants permissions and picks a fresh email;
 * each test creates activity, and user() reads the application's current user, so it is valid only
 * after sign-in.
 */
package br.com.renneto.view;

import static br.com.renneto.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.ParseComServerAuthenticate;
import br.com.renneto.model.User;

/** The profile, its photo, and changing name, phone and password. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    private MainActivity activity;
    private String email;

    @Before
    public void setUp() throws Exception {
        br.com.renneto.TestSupport.setUp();
        grantAllPermissions();
        // nanoTime keeps each test's account distinct on the server.
        email = "perfil" + System.nanoTime() + "@example.com";
    }

    /**
     * Executing pending transactions makes screen(activity) return the profile, not the screen the
     * menu left.
     */
    private Fragment openProfile() {
        shadowOf(activity).clickMenuItem(R.id.menu_perfil);
        activity.getSupportFragmentManager().executePendingTransactions();
        return screen(activity);
    }

    /**
     * 8x8 green bitmap used both as the avatar and as the camera's thumbnail answer.
     */
    private static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        return picture;
    }

    /**
     * The signed-in user held by the application; tests mutate it directly to set up cases.
     */
    private User user() {
        return ((MyApplication) activity.getApplication()).getCurrentUser();
    }

    @Test
    public void showsTheProfileWithTheAvatarDownloaded() throws Exception {
        // The account and its avatar exist on the server before the app starts, so the avatar must
        // come from the login download.
        String token = signUpOnServer(email);
        File png = new File(app().getFilesDir(), "avatar.png");
        FileOutputStream out = new FileOutputStream(png);
        picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertEquals("OK", AuthPreferences.serverAuthenticate.sendPostUserAvatar(token, png.getPath()));

        // A fresh activity with no remembered account shows the login form.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = screen(activity).getView();
        type(form, R.id.login_emailid, email);
        type(form, R.id.login_password, PASSWORD);
        click(form, R.id.loginBtn);
        // A successful login lands on the report screen.
        waitFor(() -> screen(activity) instanceof RelatarFragment);

        View perfil = openProfile().getView();
        assertEquals("Ana Souza", ((TextView) perfil.findViewById(R.id.textViewNome)).getText().toString());
        assertEquals(email, ((TextView) perfil.findViewById(R.id.textViewEmail)).getText().toString());
        assertEquals("11987654321", ((TextView) perfil.findViewById(R.id.textViewTelefone)).getText().toString());
        // The avatar appears asynchronously, then stays cached as a bitmap on the user.
        waitFor(() -> ((ImageView) perfil.findViewById(R.id.imageViewUserFoto)).getDrawable() != null);
        assertNotNull(user().getBitmapImage());
    }

    @Test
    public void aNewProfilePhotoIsShownAndSent() throws Exception {
        activity = startSignedIn(email);
        Fragment perfil = openProfile();
        // Change photo opens a child; the camera intent it starts is answered with a bitmap under
        // the "data" extra.
        click(perfil.getView(), R.id.buttonAlterarFoto);
        Fragment foto = child(perfil, R.id.child_fragment_container_Perfil);
        click(foto.getView(), R.id.imageButtonCapturarFoto);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        click(foto.getView(), R.id.buttonSalvarFoto);

        // Saving closes the child, writes a non-empty avatar file and shows the picture at once.
        assertNull(child(perfil, R.id.child_fragment_container_Perfil));
        assertTrue(new File(user().getAvatarPath()).length() > 0);
        assertNotNull(((ImageView) perfil.getView().findViewById(R.id.imageViewUserFoto)).getDrawable());
        User signedIn = new User();
        // The upload finishes later, so sign-in is retried until the server reports an avatar URL;
        // downloading it must then succeed.
        waitFor(() -> ParseComServerAuthenticate.sendPostSignIn(email, PASSWORD, signedIn) != null
                && signedIn.getAvatarURL() != null);
        assertEquals("OK", AuthPreferences.serverAuthenticate.getUserAvatar(signedIn));

        // Leaving the profile and coming back shows the new photo, kept on the user.
        shadowOf(activity).clickMenuItem(R.id.menu_relatar);
        ImageView shown = (ImageView) openProfile().getView().findViewById(R.id.imageViewUserFoto);
        assertNotNull(user().getBitmapImage());
        // The very same bitmap instance is shown, so the profile reuses the user's copy instead of
        // decoding another.
        assertSame(user().getBitmapImage(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    /**
     * Opens the profile, then the change form as its child, and returns the form's view.
     */
    private View openChange() {
        Fragment perfil = openProfile();
        click(perfil.getView(), R.id.buttonAlterarDados);
        return child(perfil, R.id.child_fragment_container_Perfil).getView();
    }

    @Test
    public void changesNameMobileAndPassword() throws Exception {
        activity = startSignedIn(email);
        View form = openChange();
        type(form, R.id.edtTextADfullName, "Ana Maria");
        type(form, R.id.edtTextADmobileNumber, "21998765432");
        type(form, R.id.edtTextADpassword, "nova-senha");
        type(form, R.id.edtTextADconfirmPassword, "outra");
        click(form, R.id.buttonADEnviar);
        // Mismatched passwords are refused with a toast before anything is sent.
        assertEquals("As senhas digitadas não são iguais.", toastText());

        type(form, R.id.edtTextADconfirmPassword, "nova-senha");
        click(form, R.id.buttonADEnviar);
        waitForToast("Alterações realizadas!");
        // After success the profile screen shows the new name and phone.
        View perfil = screen(activity).getView();
        assertEquals("Ana Maria", ((TextView) perfil.findViewById(R.id.textViewNome)).getText().toString());
        assertEquals("21998765432", ((TextView) perfil.findViewById(R.id.textViewTelefone)).getText().toString());
        // Reopening the form prefills the new name; this form stays open for the next step.
        assertEquals("Ana Maria", ((TextView) openChange().findViewById(R.id.edtTextADfullName)).getText().toString());
        User signedIn = new User();
        // Signing in with the new password proves the server stored all three changes.
        assertNotNull(ParseComServerAuthenticate.sendPostSignIn(email, "nova-senha", signedIn));
        assertEquals("Ana Maria", signedIn.getName());
        assertEquals("21998765432", signedIn.getMobileNumber());

        // The answer comes after the screen was left: the user still takes the change.
        Fragment profile = screen(activity);
        // The form opened by openChange above is still the profile's child.
        View again = child(profile, R.id.child_fragment_container_Perfil).getView();
        type(again, R.id.edtTextADfullName, "Ana Clara");
        // Sending and then pressing back at once means the reply arrives after the form is gone;
        // the user must still take the new name.
        again.findViewById(R.id.buttonADEnviar).performClick();
        again.findViewById(R.id.imageButtonBackAD).performClick();
        assertNull(child(profile, R.id.child_fragment_container_Perfil));
        waitFor(() -> "Ana Clara".equals(user().getName()));
    }

    @Test
    public void aFacebookUserChangesOnlyThePhoneAndAnUnknownTokenIsRefused() throws Exception {
        activity = startSignedIn(email);
        // Marks the user as a Facebook login with a token the server does not know.
        user().setLoginFace(true);
        user().setName("Bia Lima");
        user().setToken("desconhecido");
        View form = openChange();
        // Name and password are locked for this login, and only the phone can change.
        assertFalse(form.findViewById(R.id.edtTextADfullName).isEnabled());
        assertFalse(form.findViewById(R.id.edtTextADpassword).isEnabled());
        assertTrue(form.findViewById(R.id.edtTextADmobileNumber).isEnabled());
        type(form, R.id.edtTextADmobileNumber, "21998765432");
        click(form, R.id.buttonADEnviar);
        // The server refuses the unknown token and the form reports an error.
        waitForToast("Erro na solicitação!");
    }
}
