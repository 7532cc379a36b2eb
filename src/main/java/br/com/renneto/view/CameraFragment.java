/*
 * Lets the user record a video with the device's camera app, copies the result into a temp file
 * under the app's files directory, previews it and, on save, stores the path on the report passed
 * as the "relato" argument. The save button stays disabled until a copy succeeds.
 * retornoPopBackStack carries the only outcome: it starts at -1 and becomes 6 only on save.
 * onDetach reports it to the activity, which forwards it to the report screen when that screen is
 * shown.
 */
package br.com.renneto.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import br.com.renneto.R;
import br.com.renneto.model.Relato;
import br.com.renneto.presenter.ActivityCommunicator;
import br.com.renneto.presenter.OnBackPressed;

/**
 * Records a video through the camera app and keeps it in a file of the app's. On detach the
 * activity receives 6 if the video was saved on the report, or -1 otherwise.
 */
public class CameraFragment extends Fragment implements OnBackPressed {

    /**
     * Checked in onActivityResult so that results of other requests are ignored.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 2;
    private View view;
    private VideoView videoViewPreview;
    private Button buttonSalvarVideo;
    private Relato relato;
    private String videoPath;
    private ActivityCommunicator activityCommunicator;
    private int retornoPopBackStack = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_camera, container, false);
        relato = getArguments().getParcelable("relato");

        videoViewPreview = view.findViewById(R.id.videoViewPreview);
        buttonSalvarVideo = view.findViewById(R.id.buttonSalvarVideo);
        buttonSalvarVideo.setEnabled(false);
        view.findViewById(R.id.imageButtonGravarVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO_CAPTURE);
            }
        });
        buttonSalvarVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relato.setVideoFileName(videoPath);
                // Set before popping, because onDetach runs as the pop removes this screen and
                // reports this value.
                retornoPopBackStack = 6;
                getFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.imageButtonBackCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept at -1 so that leaving this way reports that nothing was saved.
                retornoPopBackStack = -1;
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /**
     * Copies the video that the camera app recorded into a file of the app's and previews it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures, other request codes and results without data are ignored, leaving
        // any earlier video and the button state untouched.
        if (requestCode != REQUEST_VIDEO_CAPTURE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try {
            // createTempFile adds a unique number, as in Video_1234.mp4, so each recording gets
            // its own file.
            File file = File.createTempFile("Video_", ".mp4", view.getContext().getFilesDir());
            // The camera app answers with a content URI; its bytes are copied in 8 KiB steps into
            // the app's own file.
            InputStream in = view.getContext().getContentResolver().openInputStream(data.getData());
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            videoPath = file.getAbsolutePath();
        } catch (IOException e) {
            // On failure videoPath keeps its last value, and the preview and button are left
            // unchanged.
            new CustomToast().Show_Toast(getActivity(), view, "Não foi possível salvar o vídeo.");
            return;
        }
        videoViewPreview.setVideoPath(videoPath);
        videoViewPreview.start();
        buttonSalvarVideo.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // The outcome stays as it is, -1 unless a save already ran.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ActivityCommunicator; otherwise attaching fails
            // with this new message.
            activityCommunicator = (ActivityCommunicator) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException("Erro interface ConnectionTestFragment-MainActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs once as the screen leaves, after a save, the back button or the back key, so the
        // activity learns the outcome only here.
        activityCommunicator.botaoEscolhido(retornoPopBackStack);
    }
}
