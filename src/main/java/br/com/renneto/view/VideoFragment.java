/*
 * Shows one report's video: onCreateView reads the report from its arguments, shows a spinner and
 * starts a background download, and when the server answers "OK" the video bytes held by that same
 * report object are written to a cache file and played. The on-screen back button and the system
 * back both pop the fragment back stack. onAttach requires the hosting activity to implement
 * ActivityCommunicator, and onDetach cancels any download still running and sends -1 to that
 * activity. relatoVideoTask is non-null only while a download runs, because the task clears it
 * both when it ends and when it is cancelled.
 */
package br.com.renneto.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.Relato;
import br.com.renneto.presenter.ActivityCommunicator;
import br.com.renneto.presenter.OnBackPressed;

/**
 * Downloads a report's video and plays it. On detach the activity receives -1.
 */
public class VideoFragment extends Fragment implements OnBackPressed {

    private View view;
    private VideoView videoViewRelato;
    private ProgressBar progressBar;
    private Relato relato;
    private GetRelatoVideoTask relatoVideoTask;
    private ActivityCommunicator activityCommunicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video, container, false);
        // The arguments must hold a Parcelable under the key "relato"; getArguments() is null for
        // a fragment created without arguments, and this line would then throw.
        relato = getArguments().getParcelable("relato");

        videoViewRelato = view.findViewById(R.id.videoViewRelato);
        progressBar = view.findViewById(R.id.progressVideo);
        view.findViewById(R.id.imageButtonBackVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        // Without bringToFront the VideoView could be drawn over the spinner while the download
        // runs.
        progressBar.bringToFront();
        relatoVideoTask = new GetRelatoVideoTask();
        // doInBackground runs off the main thread; onPostExecute and onCancelled come back on the
        // main thread, so they may touch the views.
        relatoVideoTask.execute();
        return view;
    }

    /**
     * Writes the downloaded bytes to a cache file and plays it.
     */
    public void exibeVideo() {
        try {
            // createTempFile adds a unique part between prefix and suffix, so each call makes a
            // new file and never overwrites. For example, report 7 gives "7-V" plus digits plus
            // ".mp4". The prefix must be at least three characters, and "7-V" is exactly three.
            File file = File.createTempFile(relato.getId() + "-V", ".mp4", view.getContext().getCacheDir());
            FileOutputStream os = new FileOutputStream(file);
            os.write(relato.getVideoByte());
            os.close();
            videoViewRelato.setVideoPath(file.getAbsolutePath());
            videoViewRelato.start();
        } catch (IOException e) {
            // Only an IOException from creating or writing the file reaches this toast.
            new CustomToast().Show_Toast(getActivity(), view, "Erro na exibição.");
        }
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host activity that does not implement the interface fails as soon as it attaches,
            // rather than later at onDetach.
            activityCommunicator = (ActivityCommunicator) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException("Erro interface ConnectionTestFragment-MainActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A download still running no longer reaches this screen.
        if (relatoVideoTask != null) relatoVideoTask.cancel(true);
        // Runs on every detach, including after either back path has popped this screen.
        activityCommunicator.botaoEscolhido(-1);
    }

    public class GetRelatoVideoTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            // The call receives the report itself, so the video bytes that exibeVideo writes are
            // expected on that object, not in the returned string.
            String resp = AuthPreferences.serverAuthenticate.getVideoRelato(relato);
            Intent res = new Intent();
            // A null or empty answer leaves the extra absent, so getStringExtra later gives null
            // and the failure toast shows.
            if (resp != null && !resp.isEmpty())
                res.putExtra("resp", resp);
            return res;
        }

        @Override
        protected void onPostExecute(final Intent res) {
            // Clearing the field first means a later onDetach finds no task and does not cancel
            // one that has already finished.
            relatoVideoTask = null;
            progressBar.setVisibility(View.GONE);
            // Writing the constant first keeps the comparison null-proof when the extra is absent.
            if ("OK".equals(res.getStringExtra("resp"))) {
                exibeVideo();
            } else {
                new CustomToast().Show_Toast(getActivity(), view, "Não foi possivel receber o vídeo.");
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(true), AsyncTask calls this instead of onPostExecute, so a detached
            // screen is never updated.
            relatoVideoTask = null;
        }
    }
}
