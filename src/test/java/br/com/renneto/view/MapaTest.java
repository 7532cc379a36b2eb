/*
 * Drives the map of reports in Robolectric. A signed-in user is given a fixed GPS fix and sends
 * one report with a photo, an audio clip and a video through the server client. The test then
 * opens the map and checks that the report loads once, that tapping its marker fills the detail
 * panel, and that each media child screen fetches the uploaded bytes. A second case opens the map
 * with no location permission: it checks that fine location is requested and nothing loads, and
 * that a later grant loads the reports. sendReport needs the signed-in user's token and runs
 * before the map is opened or granted, so the report is already on the server when the load
 * starts.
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

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.ParseComServerAuthenticate;
import br.com.renneto.model.Relato;

/** The map of reports, and a report's photo, audio and video. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {

    /**
     * Fixed user position; the report is placed 0.002 degrees from it on both axes, at -23.548,
     * -46.628.
     */
    private static final double LAT = -23.55, LNG = -46.63;
    /**
     * Set by each test before openMap or sendReport reads it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        br.com.renneto.TestSupport.setUp();
    }

    /**
     * Writes the bytes to a file of that name in the app's files directory, replacing any earlier
     * contents, and returns it; an empty array yields an empty file.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(app().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** A report near the user, sent with a photo, an audio clip and a video. */
    private String sendReport(String token) throws Exception {
        // The client is read from the static field on AuthPreferences, so uploads go through the
        // same instance the app uses.
        ParseComServerAuthenticate server = AuthPreferences.serverAuthenticate;
        Relato relato = new Relato();
        relato.setTitulo("Poste apagado");
        relato.setDescricao("Rua escura à noite.");
        relato.setLat(LAT + 0.002);
        relato.setLng(LNG + 0.002);
        // The "idrelato" string from the server's JSON reply is the key for every upload below; a
        // non-numeric id makes parseLong throw and fails the test.
        String id = new JSONObject(server.sendPostRelato(token, relato)).getString("idrelato");
        relato.setId(Long.parseLong(id));
        // A small 8x8 red bitmap is enough to produce a real PNG for the photo upload.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // file() only creates or empties foto.png; the compressed PNG is then streamed into it and
        // closed before the upload reads the path.
        FileOutputStream png = new FileOutputStream(file("foto.png", new byte[0]));
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        // Sent as photo slot 1 only, which is why the map later shows Foto1 clickable and Foto2
        // not.
        assertEquals("OK", server.sendPostFotoRelato(token, id, new File(app().getFilesDir(), "foto.png").getPath(), 1));
        // Audio and video hold short marker bytes, compared byte for byte after download.
        relato.setAudioFileName(file("clip.3gp", "audio-clip".getBytes()).getPath());
        assertEquals("OK", server.sendPostAudioRelato(token, relato));
        relato.setVideoFileName(file("clip.mp4", "video-clip".getBytes()).getPath());
        assertEquals("OK", server.sendPostVideoRelato(token, relato));
        return id;
    }

    /**
     * The menu click only queues a fragment transaction; executing pending transactions makes
     * screen(activity) return the map rather than the previous screen.
     */
    private Fragment openMap() {
        shadowOf(activity).clickMenuItem(R.id.menu_mapa);
        activity.getSupportFragmentManager().executePendingTransactions();
        return screen(activity);
    }

    /**
     * Clicks a media button on the map view and returns whatever fragment now sits in the map's
     * child container.
     */
    private Fragment openMedia(Fragment mapa, int button) {
        click(mapa.getView(), button);
        return child(mapa, R.id.child_fragment_container_Mapa);
    }

    /**
     * Returns the bytes of the first cache file whose name starts with the prefix, or null when
     * none matches; the prefix must be unique because listFiles gives no fixed order.
     */
    private static byte[] cached(String prefix) throws Exception {
        for (File file : app().getCacheDir().listFiles()) {
            if (file.getName().startsWith(prefix)) {
                return Files.readAllBytes(file.toPath());
            }
        }
        return null;
    }

    /**
     * Its shadow is used both to plant the last known fix and to inspect the registered update
     * listeners.
     */
    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Must run before the map opens or before the permission answer, so the map finds a position
     * when it asks.
     */
    private static void placeUser() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Done when the map's relatosTask field is cleared and markerHashMap holds at least one
     * marker; reflection failures become AssertionError so a missing field fails the test.
     */
    private static void waitForLoad(Fragment mapa) {
        waitFor(() -> {
            try {
                return field(mapa, "relatosTask") == null && !((Map<?, ?>) field(mapa, "markerHashMap")).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void showsTheReportsAroundTheUserAndPlaysTheirMedia() throws Exception {
        // Permissions and the GPS fix are in place before the activity starts.
        grantAllPermissions();
        placeUser();
        // nanoTime makes a fresh account email on each run.
        activity = startSignedIn("mapa" + System.nanoTime() + "@example.com");
        String id = sendReport(((MyApplication) activity.getApplication()).getCurrentUser().getToken());

        Fragment mapa = openMap();
        // Exact match (delta 0): the current user took the planted fix.
        assertEquals(LAT, ((MyApplication) activity.getApplication()).getCurrentUser().getLatLong().latitude, 0);
        waitForLoad(mapa);
        // The map object is read by reflection to move the camera and project the marker.
        GoogleMap map = field(mapa, "map");
        // The camera stops again over the same region: the same reports, once each.
        int shown = ((List<?>) field(mapa, "listRelato")).size();
        // Moving the camera back over the same region at zoom 12 triggers another load.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 12));
        waitForLoad(mapa);
        // Equal counts show the second load neither duplicated list entries nor markers.
        assertEquals(shown, ((List<?>) field(mapa, "listRelato")).size());
        assertEquals(shown, ((Map<?, ?>) field(mapa, "markerHashMap")).size());
        // The report's position is projected to screen pixels so the tap lands on its marker.
        Point marker = map.getProjection().toScreenLocation(new LatLng(LAT + 0.002, LNG + 0.002));
        View view = mapa.getView();
        tap(view.findViewById(R.id.mapView), marker.x, marker.y);
        assertEquals("Poste apagado", ((TextView) view.findViewById(R.id.textViewMapaTitulo)).getText().toString());
        assertEquals("Rua escura à noite.", ((TextView) view.findViewById(R.id.textViewMapaDescricao)).getText().toString());
        // Only photo 1 was uploaded, so Foto2 stays unclickable while audio and video are
        // available.
        assertTrue(view.findViewById(R.id.imageButtonMapaFoto1).isClickable());
        assertFalse(view.findViewById(R.id.imageButtonMapaFoto2).isClickable());
        assertTrue(view.findViewById(R.id.imageButtonMapaAudio).isClickable());
        assertTrue(view.findViewById(R.id.imageButtonMapaVideo).isClickable());

        // Back before the photo arrives.
        mapa.getView().findViewById(R.id.imageButtonMapaFoto1).performClick();
        // The child's download task is taken before going back, so the test can await it after the
        // child is removed.
        Fragment left = child(mapa, R.id.child_fragment_container_Mapa);
        AsyncTask<?, ?, ?> download = field(left, "relatoFotoTask");
        left.getView().findViewById(R.id.imageButtonBackPicture).performClick();
        assertNull(child(mapa, R.id.child_fragment_container_Mapa));
        // The download completes with no photo child shown; reopening afterwards must still work.
        waitFor(() -> download.getStatus() == AsyncTask.Status.FINISHED);
        // The reopened photo screen is ready once its preview has a drawable.
        Fragment picture = openMedia(mapa, R.id.imageButtonMapaFoto1);
        ImageView preview = picture.getView().findViewById(R.id.picturePreview);
        waitFor(() -> preview.getDrawable() != null);
        click(picture.getView(), R.id.imageButtonBackPicture);

        Fragment audio = openMedia(mapa, R.id.imageButtonMapaAudio);
        // The record button is hidden when audio is only played from the map.
        assertEquals(View.GONE, audio.getView().findViewById(R.id.imageButtonRecord).getVisibility());
        waitFor(() -> audio.getView().findViewById(R.id.progressAudio).getVisibility() == View.GONE);
        // The downloaded clip is cached as id plus "-A.3gp", e.g. "42-A.3gp" for id 42.
        assertArrayEquals("audio-clip".getBytes(), cached(id + "-A.3gp"));
        // Back closes the audio child so the video button can open its own child.
        activity.onBackPressed();

        Fragment video = openMedia(mapa, R.id.imageButtonMapaVideo);
        VideoView player = video.getView().findViewById(R.id.videoViewRelato);
        // The player's path is set only after the download; the file there must hold the uploaded
        // bytes.
        waitFor(() -> shadowOf(player).getVideoPath() != null);
        assertArrayEquals("video-clip".getBytes(), Files.readAllBytes(new File(shadowOf(player).getVideoPath()).toPath()));

        // Leaving the map stops the location updates.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // Switching to the report screen must remove every location listener the map registered.
        shadowOf(activity).clickMenuItem(R.id.menu_relatar);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutLocationTheMapAsksForItAndLoadsNothing() throws Exception {
        // No permissions are granted here, so the map has to ask for location.
        activity = startSignedIn("semlocal" + System.nanoTime() + "@example.com");
        Fragment mapa = openMap();
        waitFor(() -> true);
        // Fine location is the only permission in the last request.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(((Map<?, ?>) field(mapa, "markerHashMap")).isEmpty());
        // The map object exists even though nothing was loaded.
        assertNotNull(field(mapa, "map"));

        // Location granted afterwards: the reports around the user come.
        grantAllPermissions();
        placeUser();
        sendReport(((MyApplication) activity.getApplication()).getCurrentUser().getToken());
        // The grant is passed to the activity with the map's request code; together with the fix
        // and the new report, this must fill the markers.
        activity.onRequestPermissionsResult(MapaFragment.REQUEST_LOCATION_PERMISSION_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForLoad(mapa);
    }
}
