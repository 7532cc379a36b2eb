/*
 * Drives the report form. It fills four photo slots, records audio twice, takes a video from the
 * camera app, checks that title and description are required, and picks a point by tapping the
 * map. After sending, it checks the local store of sent reports and the server's copy with its
 * media URLs. Other cases cover a report with no tapped point and a photo file that doesn't exist,
 * a recreated activity, and leaving the screen while a send is running. setUp signs in with all
 * permissions and keeps the report fragment and its view. Each helper opens a child from a form
 * button, answers it, and checks that the child closed and the button was tinted.
 */
package br.com.renneto.view;

import static br.com.renneto.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.Relato;
import br.com.renneto.model.RelatoDB;

/** A report with photos, audio and video, sent and kept. */
@RunWith(RobolectricTestRunner.class)
public class RelatarTest {

    /**
     * Photo buttons in slot order, so FOTOS[0] is slot 1.
     */
    private static final int[] FOTOS = {R.id.imageButtonFoto1, R.id.imageButtonFoto2,
            R.id.imageButtonFoto3, R.id.imageButtonFoto4};
    private MainActivity activity;
    private Fragment relatar;
    private View form;

    /**
     * Every test starts on the report screen of a freshly signed-in user.
     */
    @Before
    public void setUp() throws Exception {
        br.com.renneto.TestSupport.setUp();
        grantAllPermissions();
        activity = startSignedIn("relatar" + System.nanoTime() + "@example.com");
        relatar = screen(activity);
        form = relatar.getView();
    }

    /**
     * Clicks a form button and returns the child shown in the report's container.
     */
    private Fragment openChild(int button) {
        click(form, button);
        return child(relatar, R.id.child_fragment_container_Relatar);
    }

    /** Answers the camera app's intent that the screen started, as that app would. */
    private void answerCamera(String action, Intent answer) {
        // Each call consumes one started-for-result intent, so answers match requests in order;
        // the action check ensures the right camera intent was sent.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    /**
     * Filter built the way a tinted button is expected to carry it, for comparison with
     * getColorFilter.
     */
    private static PorterDuffColorFilter tint(int colour) {
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
    }

    private int colour(int id) {
        return activity.getResources().getColor(id);
    }

    private void takePhoto(int button) {
        // Each photo button must open a FotoFragment; the blue thumbnail is returned as the camera
        // result.
        Fragment foto = openChild(button);
        assertTrue(foto instanceof FotoFragment);
        click(foto.getView(), R.id.imageButtonCapturarFoto);
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        answerCamera(MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", picture));
        click(foto.getView(), R.id.buttonSalvarFoto);
        assertNull(child(relatar, R.id.child_fragment_container_Relatar));
        // A saved slot is tinted with buttonBack; after a send, the form restores
        // button_selectorcolor.
        assertEquals(tint(colour(R.color.buttonBack)), ((ImageButton) form.findViewById(button)).getColorFilter());
    }

    private void recordAudio(Relato relato) throws Exception {
        Fragment audio = openChild(R.id.imageButtonAudio);
        // Play stays disabled both before and after the first recording.
        assertFalse(audio.getView().findViewById(R.id.imageButtonStopPlay).isEnabled());
        click(audio.getView(), R.id.imageButtonRecord);
        click(audio.getView(), R.id.imageButtonStopRecord);
        assertFalse(audio.getView().findViewById(R.id.imageButtonStopPlay).isEnabled());
        // Recording again replaces the first clip.
        click(audio.getView(), R.id.imageButtonRecord);
        // After the second record the recorder is read by reflection; it must be recording and its
        // output path is where the clip is written.
        MediaRecorder recorder = field(audio, "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        String clip = shadowOf(recorder).getOutputPath();
        // The device's recorder writes the clip to the file the screen gave it.
        FileOutputStream out = new FileOutputStream(clip);
        out.write("audio-clip".getBytes());
        out.close();
        // Stopping and saving must leave the report pointing at the second recording's path.
        click(audio.getView(), R.id.imageButtonStopRecord);
        click(audio.getView(), R.id.buttonSalvarAudio);
        assertEquals(clip, relato.getAudioFilePath());
        assertNull(child(relatar, R.id.child_fragment_container_Relatar));
        assertEquals(tint(colour(R.color.buttonBack)), ((ImageButton) form.findViewById(R.id.imageButtonAudio)).getColorFilter());
    }

    private void recordVideo(Relato relato) throws Exception {
        Fragment camera = openChild(R.id.imageButtonVideo);
        assertTrue(camera instanceof CameraFragment);
        click(camera.getView(), R.id.imageButtonGravarVideo);
        // The file the camera app answers with as a data URI; after saving, its bytes must be
        // found at the report's video path.
        File recorded = File.createTempFile("camera", ".mp4");
        FileOutputStream out = new FileOutputStream(recorded);
        out.write("video-clip".getBytes());
        out.close();
        answerCamera(MediaStore.ACTION_VIDEO_CAPTURE, new Intent().setData(Uri.fromFile(recorded)));
        click(camera.getView(), R.id.buttonSalvarVideo);
        assertNull(child(relatar, R.id.child_fragment_container_Relatar));
        assertArrayEquals("video-clip".getBytes(), java.nio.file.Files.readAllBytes(new File(relato.getVideoFilePath()).toPath()));
        assertEquals(tint(colour(R.color.buttonBack)), ((ImageButton) form.findViewById(R.id.imageButtonVideo)).getColorFilter());
    }

    @Test
    public void aReportWithItsMediaIsSentUploadedAndKept() throws Exception {
        // The report being edited, read by reflection so the helpers can check its file paths.
        Relato relato = field(relatar, "relato");
        for (int button : FOTOS) {
            takePhoto(button);
        }
        // Slot 3 was written with a non-empty image.
        assertTrue(new File(relato.getFoto3FilePath()).length() > 0);
        recordAudio(relato);
        recordVideo(relato);

        // Sending with no title is refused first, then sending with no description.
        click(form, R.id.buttonEnviar);
        assertEquals("Esqueceu do título?", toastText());
        type(form, R.id.editTextTitulo, "Buraco na rua");
        click(form, R.id.buttonEnviar);
        assertEquals("Esqueceu da descrição?", toastText());
        type(form, R.id.editTextDescricao, "Enorme, na esquina.");
        View map = form.findViewById(R.id.mapViewRelatar);
        // Taps 40 px right of and 30 px above the map's centre, e.g. (240, 120) on a 400x300 view,
        // to choose the report's point.
        tap(map, map.getWidth() / 2f + 40, map.getHeight() / 2f - 30);
        click(form, R.id.buttonEnviar);
        waitForToast("Relato enviado!");

        // A successful send clears the title and resets the photo buttons' tint.
        assertEquals("", ((TextView) form.findViewById(R.id.editTextTitulo)).getText().toString());
        assertEquals(tint(colour(R.color.button_selectorcolor)), ((ImageButton) form.findViewById(FOTOS[0])).getColorFilter());

        // Exactly one report is kept locally, with a timestamp and positive coordinates from the
        // tap.
        Hashtable<Integer, Relato> sent = RelatoDB.getInstance(app()).getAllSentRelatos();
        assertEquals(1, sent.size());
        Relato kept = sent.values().iterator().next();
        assertEquals("Buraco na rua", kept.getTitulo());
        assertTrue(kept.getLat() > 0 && kept.getLng() > 0);
        assertNotNull(kept.getTime());
        assertEquals(kept.getLat(), RelatoDB.getInstance(app()).getSentRelato(kept.getId()).getLat(), 0);

        String token = ((MyApplication) activity.getApplication()).getCurrentUser().getToken();
        // Searches a box 0.001 degrees around the kept point, giving the larger latitude and
        // smaller longitude first, e.g. 10.001, 19.999, 9.999, 20.001 around 10, 20.
        JSONArray found = new JSONObject(AuthPreferences.serverAuthenticate.sendPostGetRelatos(token,
                kept.getLat() + 0.001, kept.getLng() - 0.001, kept.getLat() - 0.001, kept.getLng() + 0.001))
                .getJSONArray("relatos");
        assertEquals(1, found.length());
        JSONObject onServer = found.getJSONObject(0);
        assertEquals("Enorme, na esquina.", onServer.getString("descricao"));
        // Each of the six media fields must hold an http URL.
        for (String midia : new String[]{"foto1", "foto2", "foto3", "foto4", "audio", "video"}) {
            assertTrue(midia, onServer.getString(midia).startsWith("http://"));
        }
        // Downloading the audio by its URL must return the recorded bytes.
        Relato download = new Relato();
        download.setAudioURL(onServer.getString("audio"));
        assertEquals("OK", AuthPreferences.serverAuthenticate.getAudioRelato(download));
        assertArrayEquals("audio-clip".getBytes(), download.getAudioByte());

        // A second report from the same screen, without a new tap, takes the user's position.
        ((MyApplication) activity.getApplication()).getCurrentUser().updateLatLong(-23.5, -46.6);
        // The user's position was moved and no new tap is made, so this report must use -23.5,
        // -46.6.
        type(form, R.id.editTextTitulo, "Poste apagado");
        type(form, R.id.editTextDescricao, "Na minha posição.");
        click(form, R.id.buttonEnviar);
        waitFor(() -> RelatoDB.getInstance(app()).getAllSentRelatos().size() == 2);
        for (Relato second : RelatoDB.getInstance(app()).getAllSentRelatos().values()) {
            // Only the second report sits at the user's latitude; the first keeps its tapped
            // point.
            assertEquals(second.getTitulo().equals("Poste apagado"), second.getLat() == -23.5);
        }

        // Deleting empties the local store of sent reports.
        RelatoDB.getInstance(app()).deleteAllSentRelatos();
        assertTrue(RelatoDB.getInstance(app()).getAllSentRelatos().isEmpty());
    }

    @Test
    public void aReportWithoutAPointTakesTheUsersPositionAndAFailedUploadIsShown() throws Exception {
        ((MyApplication) activity.getApplication()).getCurrentUser().updateLatLong(-23.5, -46.6);
        // Photo 1 points at a file that is never written, so its upload fails.
        Relato relato = field(relatar, "relato");
        relato.setFoto1FilePath(new File(app().getFilesDir(), "apagada.jpg").getAbsolutePath());
        type(form, R.id.editTextTitulo, "Sem ponto");
        type(form, R.id.editTextDescricao, "Na minha posição.");
        click(form, R.id.buttonEnviar);
        // The failed photo is told, and does not hold the form back.
        waitFor(() -> RelatoDB.getInstance(app()).getAllSentRelatos().size() == 1);
        assertTrue(shadowOf(app()).getShownToasts().stream()
                .anyMatch(toast -> "Não foi possivel enviar a foto 1".equals(toastText(toast))));
        assertEquals(View.GONE, form.findViewById(R.id.taskProgress).getVisibility());
        // With no tapped point, the report took the user's position.
        assertEquals(-23.5, relato.getLat(), 0);
        assertEquals(-46.6, relato.getLng(), 0);
    }

    @Test
    public void aRecreatedScreenOpensTheCameraAndALeftOneDropsTheAnswers() throws Exception {
        // The activity is recreated, so the fragment and form are fetched again from the new
        // instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        relatar = screen(activity);
        form = relatar.getView();
        // The video button still opens the camera child after recreation.
        assertTrue(openChild(R.id.imageButtonVideo) instanceof CameraFragment);
        activity.onBackPressed();

        type(form, R.id.editTextTitulo, "Deixado");
        type(form, R.id.editTextDescricao, "Saí antes da resposta.");
        // The send starts, then the menu leaves for the map before the reply arrives.
        form.findViewById(R.id.buttonEnviar).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_mapa);
        activity.getSupportFragmentManager().executePendingTransactions();
        // The send task is taken from the fragment that was left and awaited; the map must still
        // be the shown screen afterwards.
        android.os.AsyncTask<?, ?, ?> task = field(relatar, "relatoTask");
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertTrue(screen(activity) instanceof MapaFragment);
    }
}
