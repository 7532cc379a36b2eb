/*
 * Shows reports on a Google map and lets the user open the photo, audio or video of the report
 * whose marker they tap. Once the view exists it asks for location; with permission, the last
 * known GPS and network fixes update the current user. onMapReady then turns on the my-location
 * layer, centres the camera and installs the camera idle and marker click listeners. Each camera
 * idle stores the corners of the visible region and starts a GetRelatosTask, which posts them with
 * the user's token off the UI thread. Back on the UI thread the task parses the reply into
 * listRelato and redraws every marker, rebuilding markerHashMap. Tapping a marker passes its
 * report to setRelato, which fills the texts and enables only the media buttons whose URL is set;
 * each button opens its viewer in the child container.
 */
package br.com.renneto.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.Relato;
import br.com.renneto.model.User;
import br.com.renneto.model.Utils;
import br.com.renneto.presenter.ActivityCommunicator;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getMapAsync in onCreateView registers this fragment as its own map callback.
 */
public class MapaFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Inflated root, kept so the permission checks, the location service and the toasts can reach
     * a Context. It is set in onCreateView, so requestLocationPermission cannot run before that.
     */
    private View view;
    /**
     * Null until onMapReady. The permission result handler uses this to decide whether to rerun
     * onMapReady.
     */
    private GoogleMap map;
    /**
     * The application's current user. configurarServico writes its position, habilitaMapa reads it
     * and GetRelatosTask sends its token.
     */
    private User user;
    private MapView mapView;
    /**
     * Report picked by the last marker tap. It is null until then and reset to null each time the
     * view is created, and every button listener checks it before opening a viewer.
     */
    private Relato relato;
    private TextView textViewMapaTitulo;
    private TextView textViewMapaDescricao;
    private ImageButton buttonAudio;
    private ImageButton buttonFoto1;
    private ImageButton buttonFoto2;
    private ImageButton buttonFoto3;
    private ImageButton buttonFoto4;
    private ImageButton buttonVideo;
    /**
     * Corners of the visible region from the latest camera idle. They are written on the main
     * thread and read by GetRelatosTask in the background.
     */
    LatLng nearLeft, nearRight, farLeft, farRight;
    /**
     * Reports from the last reply that parsed. They are redrawn after every request, so a null or
     * empty reply draws the previous reports again.
     */
    List<Relato> listRelato = new ArrayList<Relato>();
    /**
     * Maps each drawn marker to its report for the click listener. It is cleared together with the
     * map on each redraw, so only markers from the current pass resolve.
     */
    private HashMap<Marker, Relato> markerHashMap = new HashMap<Marker, Relato>();
    /**
     * Latest task started, cleared when it finishes or is cancelled. ObtemRelatos replaces it
     * without checking it, so each idle starts its own task.
     */
    private GetRelatosTask relatosTask;
    private ActivityCommunicator activityCommunicator;
    private boolean locationPermitted = false;
    /**
     * Kept so onDestroy can remove the same listener. It stays null until configurarServico runs,
     * and then no updates were requested.
     */
    private LocationListener locationListener;

    public MapaFragment() {
        // Required empty public constructor
    }

    public static MapaFragment newInstance(String param1, String param2) {
        return new MapaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_LOCATION_PERMISSION_CODE = 3;

    /**
     * When fine or coarse location is already held, this starts the location service and returns
     * true. Otherwise it asks for fine location only, returns false and leaves the follow-up to
     * onRequestPermissionsResult.
     */
    public boolean requestLocationPermission() {
        // Either permission is enough: the request is made only when both are missing.
        if (ActivityCompat.checkSelfPermission(view.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(view.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.

            ActivityCompat.requestPermissions(getActivity(),new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_CODE);

            return false;
        } else {
            locationPermitted = true;
            configurarServico();
        }
        return true;
    }

    /**
     * Seeds the user's position from the last known fixes and then starts periodic updates. A
     * SecurityException is only printed, so the caller gets no signal that nothing started.
     */
    public void configurarServico() {
        try {
            LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);

            // getLastKnownLocation returns null when the provider has no cached fix, and the user
            // is then left unchanged.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                user.updateLatLong(location.getLatitude(), location.getLongitude());
            }
            // Network is read after GPS, so when both providers have a fix the user keeps the
            // network one.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                user.updateLatLong(location.getLatitude(), location.getLongitude());
            }
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the network location provider.
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };
            // Both providers report every 1000 ms with no minimum distance, but the listener
            // ignores every update. Only the last-known fixes above change user. onDestroy stops
            // the updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_mapa, container, false);

        // Fetched on each view creation, so the position and token come from whoever is the
        // current user now.
        user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
        relato = null;
        // Markers belong to one map instance, so a new view starts with an empty lookup.
        markerHashMap =  new HashMap<Marker, Relato>();

        GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        mapView = view.findViewById(R.id.mapView);

        // The MapView is driven by hand. It is created with no saved state and resumed here, and
        // the lifecycle methods below pass pause, resume, low memory and destroy on to it.
        mapView.onCreate(null);
        mapView.onResume();
        // onMapReady is called back later, so map stays null until then.
        mapView.getMapAsync(this);

        textViewMapaTitulo = view.findViewById(R.id.textViewMapaTitulo);
        textViewMapaDescricao = view.findViewById(R.id.textViewMapaDescricao);

        // define os listeners dos botoes
        // audio
        buttonAudio = view.findViewById(R.id.imageButtonMapaAudio);
        // Opens AudioFragment for the chosen report with record set to false.
        buttonAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // Verifica se tem algum relato, caso contrario, avisa ao usuario para escolher um relato
                if (relato != null) {
                    // Every viewer goes into the child container through the child fragment
                    // manager. The back stack entry lets Back return to the map.
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    Fragment fragment = new AudioFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("relato", relato);
                    args.putBoolean("record", false);
                    fragment.setArguments(args);

                    fragmentTransaction.replace(R.id.child_fragment_container_Mapa, fragment);
                    fragmentTransaction.addToBackStack(Utils.Audio_Fragment);
                    fragmentTransaction.commit();
                }
                else {
                    Toast.makeText(view.getContext(), "Escolha um relato", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // fotos
        buttonFoto1 = view.findViewById(R.id.imageButtonMapaFoto1);
        buttonFoto1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Verifica se tem algum relato, caso contrario, avisa ao usuario para escolher um relato
                if (relato != null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    Fragment fragment = new PictureFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("relato", relato);
                    // numero carries the photo slot of this button, 1 here. The other photo
                    // listeners differ only in this value, 2 to 4.
                    args.putInt("numero", 1);
                    fragment.setArguments(args);
                    fragmentTransaction.replace(R.id.child_fragment_container_Mapa, fragment);
                    fragmentTransaction.addToBackStack(Utils.Picture_Fragment);
                    fragmentTransaction.commit();
                }
                else {
                    Toast.makeText(view.getContext(), "Escolha um relato", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonFoto2 = view.findViewById(R.id.imageButtonMapaFoto2);
        buttonFoto2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Verifica se tem algum relato, caso contrario, avisa ao usuario para escolher um relato
                if (relato != null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    Fragment fragment = new PictureFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("relato", relato);
                    args.putInt("numero", 2);
                    fragment.setArguments(args);

                    fragmentTransaction.replace(R.id.child_fragment_container_Mapa, fragment);
                    fragmentTransaction.addToBackStack(Utils.Picture_Fragment);
                    fragmentTransaction.commit();
                }
                else {
                    Toast.makeText(view.getContext(), "Escolha um relato", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonFoto3 = view.findViewById(R.id.imageButtonMapaFoto3);
        buttonFoto3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Verifica se tem algum relato, caso contrario, avisa ao usuario para escolher um relato
                if (relato != null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    Fragment fragment = new PictureFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("relato", relato);
                    args.putInt("numero", 3);
                    fragment.setArguments(args);

                    fragmentTransaction.replace(R.id.child_fragment_container_Mapa, fragment);
                    fragmentTransaction.addToBackStack(Utils.Picture_Fragment);
                    fragmentTransaction.commit();
                }
                else {
                    Toast.makeText(view.getContext(), "Escolha um relato", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonFoto4 = view.findViewById(R.id.imageButtonMapaFoto4);
        buttonFoto4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Verifica se tem algum relato, caso contrario, avisa ao usuario para escolher um relato
                if (relato != null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    Fragment fragment = new PictureFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("relato", relato);
                    args.putInt("numero", 4);
                    fragment.setArguments(args);

                    fragmentTransaction.replace(R.id.child_fragment_container_Mapa, fragment);
                    fragmentTransaction.addToBackStack(Utils.Picture_Fragment);
                    fragmentTransaction.commit();
                }
                else {
                    Toast.makeText(view.getContext(), "Escolha um relato", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // video
        buttonVideo = view.findViewById(R.id.imageButtonMapaVideo);
        // Same pattern as the other buttons, with the report as the only argument.
        buttonVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Verifica se tem algum relato, caso contrario, avisa ao usuario para escolher um relato
                if (relato != null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    Fragment fragment = new VideoFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("relato", relato);
                    fragment.setArguments(args);
                    fragmentTransaction.replace(R.id.child_fragment_container_Mapa, fragment);
                    fragmentTransaction.addToBackStack(Utils.Video_Fragment);

                    fragmentTransaction.commit();
                }
                else {
                    Toast.makeText(view.getContext(), "Escolha um relato", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // This must come after the listeners, because setOnClickListener makes a view clickable
        // again and would undo an earlier disable. The buttons stay greyed and inert until
        // setRelato enables those that have media.
        desabilitaBotoes();

        return view;
    }

    /**
     * Uses map, so it must only run once onMapReady has stored it.
     */
    private void habilitaMapa() {
        // Zoom 12; without a known position the camera stays.
        if (user.getLatLong() != null)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(user.getLatLong(), 12));
    }

    /**
     * Greys all six buttons with the selector colour and turns off their clicks. setRelato calls
     * it first, so a new report never keeps buttons enabled by the previous one.
     */
    private void desabilitaBotoes() {
        buttonFoto1.setClickable(false);
        buttonFoto2.setClickable(false);
        buttonFoto3.setClickable(false);
        buttonFoto4.setClickable(false);
        buttonVideo.setClickable(false);
        buttonAudio.setClickable(false);
        buttonFoto1.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
        buttonFoto2.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
        buttonFoto3.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
        buttonFoto4.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
        buttonAudio.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
        buttonVideo.setColorFilter(getResources().getColor(R.color.button_selectorcolor));
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Stored before the permission check, so a later grant can rerun this method with the same
        // map.
        this.map = map;

        // Check Location Permission
        if (ActivityCompat.checkSelfPermission(getActivity()
                , android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity()
                        , android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Without permission nothing else is set up: no idle listener is installed and no
            // reports load until onRequestPermissionsResult calls back in.
            return;
        }
        // setMyLocationEnabled needs a location permission, which the check above ensures.
        this.map.setMyLocationEnabled(true);
        this.map.getUiSettings().setMyLocationButtonEnabled(true);

        // The camera is centred on the user's stored position at zoom 12, when one is known.
        // Finishing that animation triggers the first camera idle and so the first load.
        habilitaMapa();

        // Fires once each pan, zoom or animation settles, so each resting view sends one request.
        this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Get the visible region of the map
                VisibleRegion visibleRegion = MapaFragment.this.map.getProjection().getVisibleRegion();
                MapaFragment.this.nearLeft = visibleRegion.nearLeft;
                MapaFragment.this.nearRight = visibleRegion.nearRight;
                MapaFragment.this.farLeft = visibleRegion.farLeft;
                MapaFragment.this.farRight = visibleRegion.farRight;
                // Obtem relatos visiveis na tela
                ObtemRelatos();
            }
        });

        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers are looked up by identity from the last redraw. Returning true consumes
                // the tap, so the map neither centres on the marker nor opens its info window.
                setRelato(markerHashMap.get(marker));

                return true;
            }
        });
    }

    /**
     * The report must be non-null, because its title and description are read at once. The buttons
     * are reset first and then re-enabled one by one.
     */
    public void setRelato(Relato relato) {
        desabilitaBotoes();

        this.relato = relato;

        textViewMapaTitulo.setText(this.relato.getTitulo());
        textViewMapaDescricao.setText(this.relato.getDescricao());
        // A null URL means that media is absent, and the button stays as desabilitaBotoes left it.
        // For example, a report with only foto1 and audio enables just those two buttons.
        if (this.relato.getFoto1URL() != null) {
            buttonFoto1.setColorFilter(getResources().getColor(R.color.buttonBack));
            buttonFoto1.setClickable(true);
        }
        if (this.relato.getFoto2URL() != null) {
            buttonFoto2.setColorFilter(getResources().getColor(R.color.buttonBack));
            buttonFoto2.setClickable(true);
        }
        if (this.relato.getFoto3URL() != null) {
            buttonFoto3.setColorFilter(getResources().getColor(R.color.buttonBack));
            buttonFoto3.setClickable(true);
        }
        if (this.relato.getFoto4URL() != null) {
            buttonFoto4.setColorFilter(getResources().getColor(R.color.buttonBack));
            buttonFoto4.setClickable(true);
        }
        if (this.relato.getAudioURL() != null) {
            buttonAudio.setColorFilter(getResources().getColor(R.color.buttonBack));
            buttonAudio.setClickable(true);
        }
        if (this.relato.getVideoURL() != null) {
            buttonVideo.setColorFilter(getResources().getColor(R.color.buttonBack));
            buttonVideo.setClickable(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so view is set by the time requestLocationPermission uses it.
        getActivity().setTitle("Mapa de Relatos");
        requestLocationPermission();
    }

    /**
     * Location granted after the map became ready: the service starts, and the map gets its
     * listeners and its camera on the user as onMapReady gives them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only fine location is requested, so the first entry is the one that matters. The array
        // is empty when the request is interrupted, which the length check covers.
        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Called again so that, with permission now held, it takes the granted branch and
            // starts the location service.
            requestLocationPermission();
            if (map != null) {
                // If the map is not ready yet, the callback from getMapAsync sets it up later, now
                // past the permission check.
                onMapReady(map);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A MapView hosted outside a map fragment relies on the host to pass on these lifecycle
        // events.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The location listener is removed here so it does not outlive the fragment.
        mapView.onDestroy();
        if (locationListener != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onAttach(Context context) {
        //hook up the listener
        super.onAttach(context);
        try {
            // A host activity that does not implement ActivityCommunicator fails at attach time
            // with this message.
            activityCommunicator =(ActivityCommunicator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Erro interface ConnectionTestFragment-MainActivity");
        }
    }

    // ---------------------------- Methods ---------------------------------------------------------
    public void ObtemRelatos(){
        // Inicia o servico de GetRelatos
        relatosTask = new GetRelatosTask();
        // Each call starts a new task. The task reads the corners that the idle listener set just
        // before.
        relatosTask.execute((Void) null);
    }

    /**
     * An inner class, so it can reach the corners, the user, listRelato and the map of its
     * fragment.
     */
    public class GetRelatosTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {

            // This runs off the UI thread. It reads the four corner fields, which the idle
            // listener assigns on the main thread before it starts the task.
            // The four numbers sent are the top latitude (far edge), the left longitude, the
            // bottom latitude (near edge) and the right longitude of the visible region. They form
            // a bounding box only while the map is neither rotated nor tilted. For example, a view
            // from -23.60 to -23.50 latitude and -46.70 to -46.60 longitude sends -23.50, -46.70,
            // -23.60, -46.60.
            String resposta = AuthPreferences.serverAuthenticate.sendPostGetRelatos(user.getToken(),
                    MapaFragment.this.farLeft.latitude, MapaFragment.this.nearLeft.longitude,MapaFragment.this.nearLeft.latitude, MapaFragment.this.nearRight.longitude);

            // The reply travels in an Intent extra under resp. A null or empty reply leaves the
            // extra out.
            Intent intent = new Intent();
            if((resposta != null) && (!resposta.isEmpty())) {
                intent.putExtra("resp",resposta);
            }
            return intent;
        }

        @Override
        protected void onPostExecute(final Intent intent) {
            // Runs on the main thread, so the list and the map are changed on the UI thread.
            relatosTask = null;

            // A missing extra gives null, which skips parsing and just redraws the current list.
            String response =  intent.getStringExtra("resp");
            if((response != null) && (!response.isEmpty())){
                try {
                    // aqui comecamos a tratar o JSON
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply must be an object with a relatos array. A missing key throws
                    // JSONException.
                    JSONArray jsonArray = jsonObject.getJSONArray("relatos");
                    // The reply holds the whole visible region, so it replaces the earlier list.
                    listRelato.clear();
                    JSONObject jsonRelato;
                    Relato relato;

                    for(int counter=0; counter < jsonArray.length(); counter++) {
                        // Each element is read as a string and parsed again. This works whether
                        // the element is an object or a JSON string that holds one.
                        jsonRelato = new JSONObject(jsonArray.getString(counter));
                        relato = new Relato();
                        // id, lat and lng are read as strings and then parsed, so they may arrive
                        // quoted or not.
                        relato.setId(Long.parseLong(jsonRelato.getString("id")));
                        relato.setTitulo(jsonRelato.getString("titulo"));
                        relato.setDescricao(jsonRelato.getString("descricao"));
                        relato.setLat(Double.parseDouble(jsonRelato.getString("lat")));
                        relato.setLng(Double.parseDouble(jsonRelato.getString("lng")));
                        // A JSON null read through getString comes back as the text null. Such
                        // fields stay unset, so setRelato leaves their buttons off. A missing key
                        // throws JSONException.
                        if (!"null".equals(jsonRelato.getString("foto1"))) {
                            relato.setFoto1URL(jsonRelato.getString("foto1"));
                        }
                        if (!"null".equals(jsonRelato.getString("foto2"))) {
                            relato.setFoto2URL(jsonRelato.getString("foto2"));
                        }
                        if (!"null".equals(jsonRelato.getString("foto3"))) {
                            relato.setFoto3URL(jsonRelato.getString("foto3"));
                        }
                        if (!"null".equals(jsonRelato.getString("foto4"))) {
                            relato.setFoto4URL(jsonRelato.getString("foto4"));
                        }
                        if (!"null".equals(jsonRelato.getString("video"))) {
                            relato.setVideoURL(jsonRelato.getString("video"));
                        }
                        if (!"null".equals(jsonRelato.getString("audio"))) {
                            relato.setAudioURL(jsonRelato.getString("audio"));
                        }
                        listRelato.add(relato);
                    }

                } catch (JSONException e) {
                    // On a parse error the method returns before the redraw, so the markers
                    // already on the map stay as they were.
                    return;
                }
            }

            // Clearing the map removes every marker, so all entries in listRelato are drawn again
            // on each camera idle. Marker objects from earlier passes are not reused, nor kept.
            MapaFragment.this.map.clear();
            MapaFragment.this.markerHashMap.clear();
            for(int counter=0; counter < MapaFragment.this.listRelato.size(); counter++) {
                // 2.1. Obtem cada relato da lista
                Relato relato = MapaFragment.this.listRelato.get(counter);
                // 2.2. Adiciona cada relato ao Marker
                MarkerOptions markerOpt = new MarkerOptions().position(new LatLng(relato.getLat(), relato.getLng())).title(relato.getId().toString());
                Marker marker = MapaFragment.this.map.addMarker(markerOpt);
                // 2.3. Cria uma relacao entre Marker e Relato
                MapaFragment.this.markerHashMap.put(marker,relato);
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared on cancel just as on completion, so the field does not keep a task that has
            // ended.
            relatosTask = null;
        }
    }
}
