/*
 * Builds and sends one field report: the user types a title and description, taps the map to place
 * it, and can attach up to four photos, one audio and one video through child fragments that share
 * the same Relato object. The send button validates the form and posts the report on a background
 * task, and the server's reply must carry an id before any media upload starts, since each upload
 * uses that id. Each media task clears its own field when it finishes and reports through
 * activityCommunicator. verificaTasks saves the report locally and resets the form once all six
 * task fields are null.
 */
package br.com.renneto.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.Relato;
import br.com.renneto.model.RelatoDB;
import br.com.renneto.model.User;
import br.com.renneto.model.Utils;
import br.com.renneto.presenter.ActivityCommunicator;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RelatarFragment extends Fragment
        implements OnMapReadyCallback{

    /**
     * Request codes given to requestPermissions; onRequestPermissionsResult switches on these
     * values to choose which granted or denied message to show.
     */
    public static final int REQUEST_AUDIO_PERMISSION_CODE = 1;
    public static final int REQUEST_VIDEO_PERMISSION_CODE = 2;
    public static final int REQUEST_LOCATION_PERMISSION_CODE = 3;
    public static final int REQUEST_READSTORAGE_PERMISSION_CODE = 4;
    public static final int REQUEST_WRITESTORAGE_PERMISSION_CODE = 5;
    /**
     * Kept so the permission checks and the Toast helper can reach a Context, and so CustomToast
     * can anchor on it; it is set in onCreateView.
     */
    private View view;
    private EditText editTextTitulo;
    private EditText editTextDescricao;
    private User user;
    /**
     * The report being built. Child fragments receive it in their argument bundle, the send and
     * upload tasks read it, and verificaTasks replaces it with a fresh Relato after a finished
     * send.
     */
    private Relato relato;
    private GoogleMap map;
    private MapView mapView;
    private ProgressBar taskProgress;
    private ImageButton buttonFoto1;
    private ImageButton buttonFoto2;
    private ImageButton buttonFoto3;
    private ImageButton buttonFoto4;
    private ImageButton buttonVideo;
    private ImageButton buttonAudio;
    /**
     * Each upload task field is non-null from when its task starts until its onPostExecute clears
     * it; verificaTasks treats six null media fields as every upload done.
     */
    private SendRelatoTask relatoTask;
    private SendRelatoFotoTask relatoFoto1Task;
    private SendRelatoFotoTask relatoFoto2Task;
    private SendRelatoFotoTask relatoFoto3Task;
    private SendRelatoFotoTask relatoFoto4Task;
    private SendRelatoAudioTask relatoAudioTask;
    private SendRelatoVideoTask relatoVideoTask;
    /**
     * Coordinates of the last map tap; 0 for both means no tap yet, and checkData then falls back
     * to the user's stored location.
     */
    private double latitude;
    private double longitude;
    /**
     * Starts at 1, gains one for each button recolored by refreshLayout, and goes back to 1 when
     * the form is reset.
     */
    private int contLoading;

    private ActivityCommunicator activityCommunicator;

    public static RelatarFragment newInstance() {
        return new RelatarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the Maps SDK before onCreateView builds the MapView, so map classes such as
        // CameraUpdateFactory can be used.
        MapsInitializer.initialize(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        // The whole view setup is wrapped, so any exception here only shows a toast; view is then
        // returned as far as it was built, or null if inflating failed.
        try {
            view =  inflater.inflate(R.layout.fragment_relatar, container,
                    false);

            // Each new view starts with an empty report, no chosen location, and the loading
            // counter at 1.
            relato = new Relato();
            user = ((MyApplication)getActivity().getApplication()).getCurrentUser();
            longitude =0;
            latitude =0;
            contLoading = 1;

            // Keeps the soft keyboard hidden while this screen opens, so it does not cover the map
            // and buttons.
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());

            mapView = view.findViewById(R.id.mapViewRelatar);
            // MapView needs its host's lifecycle calls forwarded by hand; passing null means no
            // saved map state is restored, and getMapAsync later calls onMapReady on this
            // fragment.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);

            editTextTitulo = view.findViewById(R.id.editTextTitulo);

            editTextDescricao = view.findViewById(R.id.editTextDescricao);

            taskProgress = view.findViewById(R.id.taskProgress);

            buttonAudio = view.findViewById(R.id.imageButtonAudio);
            // Storage permissions are checked first and audio permission second; only when both
            // pass is AudioFragment opened in record mode with the shared report. addToBackStack
            // lets the back button return to the form.
            buttonAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(permissaoLeituraGravacao()) {
                        if (requestAudioPermissions()) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            AudioFragment audioFragment = new AudioFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("relato", relato);
                            bundle.putBoolean("record", true);
                            audioFragment.setArguments(bundle);
                            ft.replace(R.id.child_fragment_container_Relatar, audioFragment);
                            ft.addToBackStack(Utils.Audio_Fragment);
                            ft.commit();
                        } else {
                            Toast.makeText(getActivity(), "Permissão de áudio negada!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            buttonFoto1 = view.findViewById(R.id.imageButtonFoto1);
            // The "numero" argument, 1 here, tells FotoFragment which of the report's four photo
            // slots to fill. The other photo buttons differ only in this number.
            buttonFoto1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(permissaoLeituraGravacao()) {
                        if (requestCameraPermission()) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            FotoFragment fotoFragment = new FotoFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("relato", relato);
                            bundle.putInt("numero", 1);
                            bundle.putBoolean("fotoRelato", true);
                            fotoFragment.setArguments(bundle);
                            ft.replace(R.id.child_fragment_container_Relatar, fotoFragment);
                            ft.addToBackStack(Utils.Foto_Fragment);
                            ft.commit();
                        } else {
                            Toast.makeText(getActivity(), "Permissão de câmera negada!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            buttonFoto2 = view.findViewById(R.id.imageButtonFoto2);
            // Same flow as the first photo button, for slot 2.
            buttonFoto2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(permissaoLeituraGravacao()) {
                        if (requestCameraPermission()) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            FotoFragment fotoFragment = new FotoFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("relato", relato);
                            bundle.putInt("numero", 2);
                            bundle.putBoolean("fotoRelato", true);
                            fotoFragment.setArguments(bundle);
                            ft.replace(R.id.child_fragment_container_Relatar, fotoFragment);
                            ft.addToBackStack(Utils.Foto_Fragment);
                            ft.commit();
                        } else {
                            Toast.makeText(getActivity(), "Permissão de câmera negada!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            buttonFoto3 = view.findViewById(R.id.imageButtonFoto3);
            // Same flow as the first photo button, for slot 3.
            buttonFoto3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(permissaoLeituraGravacao()) {
                        if (requestCameraPermission()) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            FotoFragment fotoFragment = new FotoFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("relato", relato);
                            bundle.putInt("numero", 3);
                            bundle.putBoolean("fotoRelato", true);
                            fotoFragment.setArguments(bundle);
                            ft.replace(R.id.child_fragment_container_Relatar, fotoFragment);
                            ft.addToBackStack(Utils.Foto_Fragment);
                            ft.commit();
                        } else {
                            Toast.makeText(getActivity(), "Permissão de câmera negada!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            buttonFoto4 = view.findViewById(R.id.imageButtonFoto4);
            // Same flow as the first photo button, for slot 4.
            buttonFoto4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(permissaoLeituraGravacao()) {
                        if (requestCameraPermission()) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            FotoFragment fotoFragment = new FotoFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("relato", relato);
                            bundle.putInt("numero", 4);
                            bundle.putBoolean("fotoRelato", true);
                            fotoFragment.setArguments(bundle);
                            ft.replace(R.id.child_fragment_container_Relatar, fotoFragment);
                            ft.addToBackStack(Utils.Foto_Fragment);
                            ft.commit();
                        } else {
                            Toast.makeText(getActivity(), "Permissão de câmera negada!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            buttonVideo = view.findViewById(R.id.imageButtonVideo);
            // Video capture needs the same storage and camera permissions as the photos, and opens
            // CameraFragment with the shared report.
            buttonVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(permissaoLeituraGravacao()) {
                        if (requestCameraPermission()) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            // Turns on loading vector drawables from resources before
                            // CameraFragment is created, so its vector images can be inflated.
                            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
                            CameraFragment cameraFragment = new CameraFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("relato", relato);
                            cameraFragment.setArguments(bundle);

                            ft.replace(R.id.child_fragment_container_Relatar, cameraFragment);
                            ft.addToBackStack(Utils.Camera_Fragment);
                            ft.commit();
                        } else {
                            Toast.makeText(getActivity(), "Permissão de câmera negada!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            Button btnEnviar = view.findViewById(R.id.buttonEnviar);
            // checkData copies the fields into relato and stops on an empty title or description;
            // only then is the progress bar shown on top and the report posted.
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkData()) {
                        taskProgress.setVisibility(View.VISIBLE);
                        taskProgress.bringToFront();
                        relatoTask = new SendRelatoTask();
                        relatoTask.execute((Void) null);
                    }
                }
            });

        }catch (Exception erro){
            Toast("Erro no envio.");
        }

        return view;
    }

    /**
     * Short-circuits: write permission is checked or requested only when read permission is
     * already granted, so a missing read permission shows only the read toast.
     */
    public boolean permissaoLeituraGravacao(){
        return requestReadStoragePermissions() && requestWriteStoragePermissions();
    }

    /**
     * requestPermissions only starts the system dialog, so the second check reflects the state
     * before the user answers. On a first tap it returns false, and the button must be tapped
     * again after granting. The request uses the video code, so the result is reported with the
     * video message.
     */
    public boolean requestCameraPermission() {
        if(ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_VIDEO_PERMISSION_CODE);
        }
        return ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same check, request and recheck as the camera, for RECORD_AUDIO under the audio request
     * code.
     */
    public boolean requestAudioPermissions() {
        if(ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION_CODE);
        }
        return  ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same pattern for reading storage, plus a toast whenever the permission is still missing
     * after the request.
     */
    public boolean requestReadStoragePermissions(){
        if(ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READSTORAGE_PERMISSION_CODE);
        }
        if(ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(getActivity(), "Requer permissão de leitura.", Toast.LENGTH_LONG).show();
            return false;
        }else{
            return true;
        }
    }

    /**
     * Same pattern for writing storage, with its own toast.
     */
    public boolean requestWriteStoragePermissions(){
        if(ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITESTORAGE_PERMISSION_CODE);
        }
        if(ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(getActivity(), "Requer permissão de gravação.", Toast.LENGTH_LONG).show();
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSION_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permissão garantida!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Permissão de audio negada!", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_VIDEO_PERMISSION_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permissão garantida!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Permissão de vídeo negada!", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_READSTORAGE_PERMISSION_CODE:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permissão garantida!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Permissão de leitura negada!", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_WRITESTORAGE_PERMISSION_CODE:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permissão garantida!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Permissão de gravação negada!", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Returns false on the first empty field, so a missing title stops the check before the
     * description is read. Fields that pass are copied into relato.
     */
    public boolean checkData(){
        if(editTextTitulo.getText().toString().isEmpty()) {
            Toast("Esqueceu do título?");
            return false;
        }else{
            relato.setTitulo(editTextTitulo.getText().toString());
        }
        if(editTextDescricao.getText().toString().isEmpty()){
            Toast("Esqueceu da descrição?");
            return false;
        }else{
            relato.setDescricao(editTextDescricao.getText().toString());
        }
        // A tap at (-23.5, -46.6) is used as is. A tap exactly on the equator or the prime
        // meridian gives a 0 value and falls back to the stored location; if that is null too, the
        // report is sent as 0, 0.
        if(latitude == 0 || longitude == 0){
            LatLng latlng = user.getLatLong();
            if(latlng != null){
                relato.setLat(latlng.latitude);
                relato.setLng(latlng.longitude);
            }else {
                relato.setLat(latitude);
                relato.setLng(longitude);
            }
        }else{
            relato.setLat(latitude);
            relato.setLng(longitude);
        }
        return true;
    }

    /**
     * Uses view's context rather than getActivity(), so it works only once view has been inflated.
     */
    private final void Toast(String text){
        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMapReady(GoogleMap mgoogleMap) {
        map = mgoogleMap;

        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);

        // Zoom level 12 centres the camera on the user's stored location, when one is known.
        if (user.getLatLong() != null)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(user.getLatLong(), 12));

        // Clearing the map before adding the marker keeps at most one marker, the latest tap,
        // which matches the coordinates kept in the fields.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                LatLng novoLatLong = new LatLng(latLng.latitude, latLng.longitude);
                MarkerOptions markerOptions = new MarkerOptions().position(novoLatLong).title("Novo Relato");
                map.clear();
                map.addMarker(markerOptions);
                latitude = latLng.latitude;
                longitude = latLng.longitude;
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Relatar");
        // Asks for storage permissions as soon as the form appears, so the first media button tap
        // is less likely to be the one that triggers the dialogs.
        permissaoLeituraGravacao();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ActivityCommunicator; the upload tasks report their
            // completion through it.
            activityCommunicator = (ActivityCommunicator) getActivity();
        }catch (ClassCastException e){
            // The cast failure is thrown again with a descriptive message, so attaching to any
            // other activity fails straight away.
            throw new ClassCastException("Erro interface ConnectionTestFragment-MainActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView does not follow the fragment lifecycle by itself, so resume, pause, destroy and
        // low-memory events are passed on by hand.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With cancel(false) a running task is not interrupted, but AsyncTask then calls
        // onCancelled instead of onPostExecute. Because every onCancelled here is empty, no toast,
        // field change or communicator call happens after destruction.
        mapView.onDestroy();
        // Uploads still running finish, but their answers no longer reach this screen.
        for (AsyncTask task : new AsyncTask[]{relatoTask, relatoFoto1Task, relatoFoto2Task,
                relatoFoto3Task, relatoFoto4Task, relatoAudioTask, relatoVideoTask}) {
            if (task != null) task.cancel(false);
        }
        // Empties the shared report so data from this screen is not carried over.
        relato.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * The argument is not read; the result depends only on whether all six media task fields are
     * null. If two photos were attached, the first finishing task still sees the other field set
     * and nothing happens; once both fields are null, a further call resets the form.
     */
    public void verificaTasks(int i){
        boolean isRequired = true;
        if(relatoFoto1Task == null && relatoFoto2Task == null && relatoFoto3Task == null
                && relatoFoto4Task == null && relatoAudioTask == null && relatoVideoTask == null){
            isRequired = false;
        }
        // All uploads finished: keep the sent report, then reset the form for a new report
        if (!isRequired){
            // Stamps the send time as local year-month-day hours:minutes:seconds before the report
            // is stored in the sent list.
            relato.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            RelatoDB.getInstance(getContext()).addSentRelato(relato);
            Toast("Relato enviado!");
            editTextTitulo.setText("");
            editTextDescricao.setText("");
            // Removes the marker, and the coordinate reset below makes the next report start with
            // no chosen location.
            map.clear();
            // Each media button's tint goes back to the normal selector color; refreshLayout tints
            // a button with buttonBack.
            buttonFoto1.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
            buttonFoto2.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
            buttonFoto3.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
            buttonFoto4.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
            buttonAudio.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
            buttonVideo.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
            // Replaces the report rather than clearing it, so the sent copy stored above keeps its
            // data.
            relato = new Relato();
            latitude = 0;
            longitude = 0;
            contLoading = 1;
            taskProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Slot numbers follow the upload tasks: 1 to 4 are the photos, 5 the audio and 6 the video.
     * Any other value changes nothing, not even the counter.
     */
    public void refreshLayout(int i){
        switch (i){
            case 1:
                buttonFoto1.setColorFilter(getResources().getColor(R.color.buttonBack));
                contLoading++;
                break;
            case 2:
                buttonFoto2.setColorFilter(getResources().getColor(R.color.buttonBack));
                contLoading++;
                break;
            case 3:
                buttonFoto3.setColorFilter(getResources().getColor(R.color.buttonBack));
                contLoading++;
                break;
            case 4:
                buttonFoto4.setColorFilter(getResources().getColor(R.color.buttonBack));
                contLoading++;
                break;
            case 5:
                buttonAudio.setColorFilter(getResources().getColor(R.color.buttonBack));
                contLoading++;
                break;
            case 6:
                buttonVideo.setColorFilter(getResources().getColor(R.color.buttonBack));
                contLoading++;
                break;
        }
    }

    public void enviarMidias(){
        // Nulls every media field first, so verificaTasks counts only the uploads started in this
        // round.
        relatoFoto1Task = null;
        relatoFoto2Task = null;
        relatoFoto3Task = null;
        relatoFoto4Task = null;
        relatoAudioTask = null;
        relatoVideoTask = null;
        // Each upload starts in its own try, so an error while starting one still lets the rest
        // start. A task starts only for a slot whose file path is set. execute() queues them on
        // AsyncTask's default serial executor, so they run one after another.
        try {
            if (relato.getFoto1FilePath() != null) {
                relatoFoto1Task = new SendRelatoFotoTask();
                relatoFoto1Task.execute(1);
            }
        }catch (Exception e){
            Toast("Erro no envio foto1.");
        }
        try {
            if (relato.getFoto2FilePath() != null) {
                relatoFoto2Task = new SendRelatoFotoTask();
                relatoFoto2Task.execute(2);
            }
        }catch (Exception e){
            Toast("Erro no envio foto2.");
        }
        try {
            if (relato.getFoto3FilePath() != null) {
                relatoFoto3Task = new SendRelatoFotoTask();
                relatoFoto3Task.execute(3);
            }
        }catch (Exception e){
            Toast("Erro no envio foto3.");
        }
        try {
            if (relato.getFoto4FilePath() != null) {
                relatoFoto4Task = new SendRelatoFotoTask();
                relatoFoto4Task.execute(4);
            }
        }catch (Exception e){
            Toast("Erro no envio foto4.");
        }
        try{
            if (relato.getAudioFilePath() != null){
                relatoAudioTask = new SendRelatoAudioTask();
                relatoAudioTask.execute();
            }
        }catch (Exception e){
            Toast("Erro no envio audio.");
        }
        try{
            if (relato.getVideoFilePath() != null){
                relatoVideoTask = new SendRelatoVideoTask();
                relatoVideoTask.execute();
            }
        }catch (Exception e){
            Toast("Erro no envio video.");
        }

        // With no media attached, every field is still null here, so this call saves and resets
        // the form at once.
        verificaTasks(0);

    }

    /**
     * The first step of a send. It must finish with a server id before any media task runs,
     * because every media upload reads relato's id.
     */
    public class SendRelatoTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            // Runs off the UI thread with the current user's token; only a non-empty reply is put
            // in the Intent, so a null or empty reply reaches onPostExecute as a missing extra.
            String resp = AuthPreferences.serverAuthenticate.sendPostRelato(user.getToken(), relato);

            Intent data = new Intent();

            if (resp != null && (!resp.isEmpty())){
                data.putExtra("resp", resp);
            }

            return data;
        }

        @Override
        protected void onPostExecute(Intent data) {
            // A reply such as {"idrelato":"42"} sets the report id to 42 and starts the media
            // uploads. A reply without "idrelato" makes getString throw, which hides the progress
            // bar and leaves the form filled for another try.
            String idRelato = null;
            String respJSON = data.getStringExtra("resp");
            try {
                // An empty reply leaves respJSON null, which counts as a reply without an id.
                if (respJSON == null) throw new JSONException("Resposta vazia");
                JSONObject obj = new JSONObject(respJSON);

                idRelato = obj.getString("idrelato");
            } catch (JSONException e) {
                Toast("Erro no envio.");
                taskProgress.setVisibility(View.GONE);
                return;
            }

            relato.setId(Long.parseLong(idRelato));

            // Cleared only after success; enviarMidias then takes over the upload flow.
            relatoTask = null;
            enviarMidias();
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * One instance uploads one photo; the slot number passed to execute picks which file path is
     * sent.
     */
    public class SendRelatoFotoTask extends AsyncTask<Integer, Void, Intent> {

        @Override
        protected Intent doInBackground(Integer... params) {
            String resp = "";
            // A number outside 1 to 4 sends nothing and leaves resp empty, so no "resp" extra is
            // added and onPostExecute shows the failure toast.
            Integer imageNumber = params[0];

            switch (imageNumber){
                case 1:
                    resp = AuthPreferences.serverAuthenticate.sendPostFotoRelato(user.getToken(), relato.getId().toString(), relato.getFoto1FilePath(), imageNumber);
                    break;
                case 2:
                    resp = AuthPreferences.serverAuthenticate.sendPostFotoRelato(user.getToken(), relato.getId().toString(), relato.getFoto2FilePath(), imageNumber);
                    break;
                case 3:
                    resp = AuthPreferences.serverAuthenticate.sendPostFotoRelato(user.getToken(), relato.getId().toString(), relato.getFoto3FilePath(), imageNumber);
                    break;
                case 4:
                    resp = AuthPreferences.serverAuthenticate.sendPostFotoRelato(user.getToken(), relato.getId().toString(), relato.getFoto4FilePath(), imageNumber);
                    break;
                default:break;
            }

            Intent data = new Intent();

            if (resp != null && (!resp.isEmpty())){
                data.putExtra("resp", resp);
            }
            // numFoto is added whatever the response, so the photo's task field is always cleared.
            data.putExtra("numFoto", imageNumber);

            return data;
        }

        @Override
        protected void onPostExecute(Intent data) {
            String respFoto = data.getStringExtra("resp");
            int numFoto = data.getIntExtra("numFoto", 0);

            switch (numFoto) {
                case 1:
                    relatoFoto1Task = null;
                    break;
                case 2:
                    relatoFoto2Task = null;
                    break;
                case 3:
                    relatoFoto3Task = null;
                    break;
                case 4:
                    relatoFoto4Task = null;
                    break;
                default:break;
            }

            // Only the exact reply "OK" counts as success; any other text, or a missing reply,
            // shows the failure toast with the photo's slot number.
            if("OK".equals(respFoto)){
                activityCommunicator.verificaTasks(numFoto);
            }else{
                CustomToast customToast = new CustomToast();
                customToast.Show_Toast(getActivity(), view,
                        "Não foi possivel enviar a foto "+String.valueOf(numFoto));
                activityCommunicator.verificaTasks(numFoto);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Uploads the report's audio as a whole Relato, using the user's token.
     */
    public class SendRelatoAudioTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            String resp = AuthPreferences.serverAuthenticate.sendPostAudioRelato(user.getToken(), relato);

            Intent data = new Intent();

            if (resp != null && (!resp.isEmpty())){
                data.putExtra("resp", resp);
            }

            return data;
        }

        @Override
        protected void onPostExecute(Intent data) {
            // Unlike the photo task, only an "OK" reply clears relatoAudioTask and calls the
            // communicator. On any other reply the field stays set and the failure toast is shown.
            String resp = data.getStringExtra("resp");

            if("OK".equals(resp)){
                relatoAudioTask = null;
                activityCommunicator.verificaTasks(5);
            }else {
                CustomToast customToast = new CustomToast();
                customToast.Show_Toast(getActivity(), view,
                        "Não foi possivel enviar o audio.");
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Uploads the report's video the same way the audio task uploads audio.
     */
    public class SendRelatoVideoTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            String resp = AuthPreferences.serverAuthenticate.sendPostVideoRelato(user.getToken(), relato);
            Intent data = new Intent();

            if (resp != null && (!resp.isEmpty())){
                data.putExtra("resp", resp);
            }

            return data;
        }

        @Override
        protected void onPostExecute(Intent data) {
            // Only an "OK" reply clears relatoVideoTask and reports slot 6. On failure the field
            // stays set, which keeps verificaTasks from resetting the form.
            String resp = data.getStringExtra("resp");

            if ("OK".equals(resp)){
                relatoVideoTask = null;
                activityCommunicator.verificaTasks(6);
            }else {
                CustomToast customToast = new CustomToast();
                customToast.Show_Toast(getActivity(), view,
                        "Não foi possivel enviar o video.");
            }

        }

        @Override
        protected void onCancelled() {

        }
    }

}
