/*
 * Shows one of a Relato's four photos full screen. The Relato and the photo number come from the
 * arguments under "relato" and "numero". Creating the view shows a progress bar and starts
 * GetRelatoFotoTask, which asks the server for that photo. On "OK", setPicture decodes the bytes
 * the Relato then holds, caches the bitmap on it and displays it rotated to match the screen. A
 * failed request, an undecodable photo, the back button or a number outside 1 to 4 all pop this
 * screen off the back stack.
 */
package br.com.renneto.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.Relato;
import br.com.renneto.model.User;

public class PictureFragment extends Fragment {

    private User user;
    private View view;
    private GetRelatoFotoTask relatoFotoTask;
    private Relato relato;
    private ImageView  picturePreview;
    private ImageButton imageButtonBackPicture;
    private  ProgressBar progressBar;
    /**
     * Photo slot from 1 to 4; setPicture matches only these values.
     */
    private  int numeroFoto;
    /**
     * Stays null unless setPicture's switch matches, and null makes setPicture close the screen.
     */
    private  Bitmap bitmap  = null;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_picture, container, false);
        user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
        // The arguments bundle must be present. getInt gives 0 when "numero" is absent, which
        // matches no case in setPicture, so the screen closes after the download.
        relato = getArguments().getParcelable("relato");
        numeroFoto = getArguments().getInt("numero");
        picturePreview       = view.findViewById(R.id.picturePreview);
        progressBar         = view.findViewById(R.id.progressPicture);
        imageButtonBackPicture  = view.findViewById(R.id.imageButtonBackPicture);
        imageButtonBackPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        // The bar stays visible, above the preview, until setPicture shows a bitmap.
        progressBar.bringToFront();

        relatoFotoTask = new GetRelatoFotoTask();
        relatoFotoTask.execute(numeroFoto);

        return  view;
    }

    /**
     * Returns a copy turned 90 degrees clockwise, built pixel by pixel into a height-by-width
     * bitmap. For a 4x2 source, the top-right pixel (3,0) lands at (1,3), the bottom-right of the
     * 2x4 result.
     */
    private Bitmap rotateBitmap(Bitmap bitmap) {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap rotated = Bitmap.createBitmap(height, width, bitmap.getConfig());

        for (int x = height - 1; x >= 0; x--)
            for (int y = 0; y < width; y++)
                rotated.setPixel(height - x - 1, y, bitmap.getPixel(y, x));

        return rotated;
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A download still running no longer reaches this screen.
        if (relatoFotoTask != null) relatoFotoTask.cancel(true);
    }

    /**
     * Must run after a successful GetRelatoFotoTask, since it decodes the bytes the server call
     * left on relato.
     */
    public void setPicture() {
        switch (numeroFoto){
            case 1:
                byte[] foto1Byte = relato.getFoto1Byte();
                bitmap = BitmapFactory.decodeByteArray(foto1Byte, 0, foto1Byte.length);
                // Caching the decoded bitmap on relato lets other code holding this Relato reuse
                // it.
                relato.setFoto1Bitmap(bitmap);
                break;
            case 2:
                byte[] foto2Byte = relato.getFoto2Byte();
                bitmap = BitmapFactory.decodeByteArray(foto2Byte, 0, foto2Byte.length);
                relato.setFoto2Bitmap(bitmap);
                break;
            case 3:
                byte[] foto3Byte = relato.getFoto3Byte();
                bitmap = BitmapFactory.decodeByteArray(foto3Byte, 0, foto3Byte.length);
                relato.setFoto3Bitmap(bitmap);
                break;
            case 4:
                byte[] foto4Byte = relato.getFoto4Byte();
                bitmap = BitmapFactory.decodeByteArray(foto4Byte, 0, foto4Byte.length);
                relato.setFoto4Bitmap(bitmap);
                break;

        }
        // Null here means decodeByteArray could not read the bytes or no case matched; either way
        // the viewer closes.
        if (bitmap != null) {
            picturePreview.setImageBitmap(bitmap);
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            picturePreview.setRotation(ORIENTATIONS.get(rotation));
            progressBar.setVisibility(View.GONE);
        }else{
            getFragmentManager().popBackStack();
        }
    }

    public class GetRelatoFotoTask extends AsyncTask<Integer, Void, Intent> {

        @Override
        protected Intent doInBackground(Integer... params) {
            // params[0] is numeroFoto, so the server is asked for the same slot that setPicture
            // later reads.
            String resp = AuthPreferences.serverAuthenticate.getFotoRelato(relato, params[0]);
            Intent intent       = new Intent();
            // An empty reply is treated like no reply: resp stays unset, so onPostExecute closes
            // the screen.
            if (resp != null && !resp.isEmpty() ) {
                intent.putExtra("resp", resp);
            }
            return intent;
        }

        @Override
        protected void onPostExecute(Intent data) {
            relatoFotoTask = null;
            String resp        = data.getStringExtra("resp") ;
            if ("OK".equals(resp)) {
               setPicture();
            }else{
                getFragmentManager().popBackStack();
            }
        }

        @Override
        protected void onCancelled() {
            relatoFotoTask = null;
        }
    }




}
