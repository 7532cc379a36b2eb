/*
 * Records a short voice clip for a report, or plays back one fetched from the server, depending on
 * the "record" argument. In record mode the buttons drive a MediaRecorder and a MediaPlayer that
 * share one file path, with a 15-second countdown that presses stop itself when it runs out;
 * saving stores that path on the Relato and leaves the screen. In playback mode the record
 * controls are hidden, GetRelatoAudioTask fetches the audio, and exibeAudio writes its bytes to a
 * cache file that the play button then opens. The hosting activity must implement
 * ActivityCommunicator; on detach it receives retornoPopBackStack, which is 5 only after a save.
 */
package br.com.renneto.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.Relato;
import br.com.renneto.model.User;
import br.com.renneto.presenter.ActivityCommunicator;
import br.com.renneto.presenter.OnBackPressed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioFragment extends Fragment implements OnBackPressed{

    private View view;
    private static final String LOG_TAG = "AudioRecording";
    /**
     * Static, so every instance of this fragment shares it; onCreateView sets a new timestamped
     * path each time, and exibeAudio replaces it with the cache file path in playback mode.
     */
    private static String mFileName = null;
    private ImageButton startbtn,stopbtn,playbtn,stopplay,trash,imageButtonBackAudio;
    private MediaRecorder mRecorder = null;
    private MediaPlayer   mPlayer = null;
    private ProgressBar progressBar;
    private Button salvarAudio;
    private CountDownTimer mCountDownTimer;
    private User user;

    private TextView mTextViewCountDown;
    private ActivityCommunicator activityCommunicator;

    /**
     * Recording budget of 15 s, shared by all takes until the trash button refills it.
     */
    private static final long START_TIME_IN_MILLIS = 15000;
    private GetRelatoAudioTask relatoAudioTask;


    private boolean mTimerRunning;
    /**
     * What is left of the budget; it survives stop and restart, so a second take only gets the
     * time that remains.
     */
    private long mTimeLeftInMillis = START_TIME_IN_MILLIS;

    /**
     * Reported to the activity in onDetach: 5 once the clip is saved, -1 otherwise.
     */
    private int retornoPopBackStack = -1;

    private Relato relato;
    /**
     * true means record mode; false hides the recording controls and downloads the report's audio
     * instead.
     */
    private boolean record = true;

    private File file = null;
    private String mOutputFilePath;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        view = v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.fragment_audio, container, false);
        relato = getArguments().getParcelable("relato");
        record = getArguments().getBoolean("record");
        user = ((MyApplication) getActivity().getApplication()).getCurrentUser();

        imageButtonBackAudio = view.findViewById(R.id.imageButtonBackAudio);
        startbtn = view.findViewById(R.id.imageButtonRecord);
        stopbtn = view.findViewById(R.id.imageButtonStopRecord);
        playbtn = view.findViewById(R.id.imageButtonPlay);
        stopplay = view.findViewById(R.id.imageButtonStopPlay);
        trash = view.findViewById(R.id.imageButtonTrash);
        mTextViewCountDown = view.findViewById(R.id.text_view_countdown);
        salvarAudio = view.findViewById(R.id.buttonSalvarAudio);
        progressBar = view.findViewById(R.id.progressAudio);

        // At start only record and play are enabled; stop, stop-play and delete need something to
        // act on first.
        stopbtn.setEnabled(false);
        stopplay.setEnabled(false);
        trash.setEnabled(false);

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
                java.util.Locale.getDefault()).format(new Date());

        // The name uses the current time to the second, so each opening of the screen writes a new
        // file in the public podcasts folder.
        mFileName  = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PODCASTS).getAbsolutePath();
        mFileName += "/Audio_" + timeStamp + ".3gp";

        startbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopbtn.setEnabled(true);
                startbtn.setEnabled(false);
                playbtn.setEnabled(false);
                stopplay.setEnabled(false);
                trash.setEnabled(false);
                try {
                    // The recorder is configured each time recording starts, since stop releases it.
                    mRecorder = new MediaRecorder();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // Every take on this screen goes to the same path, so a new take writes over
                    // the previous one.
                    mRecorder.setOutputFile(mFileName);
                    mRecorder.prepare();
                    mRecorder.start();

                    // The countdown resumes from mTimeLeftInMillis, not from the full 15 s.
                    startTimer();

                } catch (IOException e) {
                    // If prepare fails the recorder is not started and the timer never runs; the
                    // error text is logged, shown, and record is enabled again.
                    Log.e(LOG_TAG, e.getMessage());
                    new CustomToast().Show_Toast(getActivity(), view,
                            e.getMessage());
                    startbtn.setEnabled(true);
                }

            }
        });

        stopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopbtn.setEnabled(false);
                startbtn.setEnabled(true);
                playbtn.setEnabled(true);
                // Nothing plays yet, so there is no playback to stop.
                stopplay.setEnabled(false);
                trash.setEnabled(true);

                // Stop must come before release; the recorder is rebuilt on the next start, and
                // pausing the timer keeps the time left for the next take.
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;

                pauseTimer();
            }
        });

        playbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopbtn.setEnabled(false);
                startbtn.setEnabled(true);
                playbtn.setEnabled(false);
                stopplay.setEnabled(true);
                trash.setEnabled(true);

                // A new player for each play, released by stop-play. The end of playback doesn't
                // change the buttons, so stop-play stays enabled until pressed.
                mPlayer = new MediaPlayer();
                try {
                    if(mFileName != null){
                        mPlayer.setDataSource(mFileName);
                        mPlayer.prepare();
                        mPlayer.start();
                    }else{
                        new CustomToast().Show_Toast(getActivity(), view,
                                "Antes de reproduzir você deve gravar o áudio.");
                    }

                } catch (IOException e) {
                    Log.e(LOG_TAG, "prepare() failed");
                    // Releases the player and puts the buttons back, as the stop-play button does.
                    stopplay.callOnClick();
                    new CustomToast().Show_Toast(getActivity(), view,
                            "Não foi possivel reproduzir o audio.");
                }

            }
        });

        stopplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Only the play button enables this one, and it creates mPlayer before doing so.
                mPlayer.release();
                mPlayer = null;
                stopbtn.setEnabled(false);
                startbtn.setEnabled(true);
                playbtn.setEnabled(true);
                stopplay.setEnabled(false);
                trash.setEnabled(true);
            }
        });

        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refills the countdown and clears the save result; the file at mFileName is left
                // as is.
                resetTimer();
                retornoPopBackStack = -1;
            }
        });

        imageButtonBackAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retornoPopBackStack = -1;
                getFragmentManager().popBackStack();
            }
        });

        salvarAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a recorded clip there is nothing to store.
                if (!new File(mFileName).exists()) {
                    new CustomToast().Show_Toast(getActivity(), view,
                            "Antes de salvar você deve gravar o áudio.");
                    return;
                }
                // Marks a save so that onDetach reports 5 to the activity once this screen is
                // popped.
                retornoPopBackStack = 5;

                relato.setAudioFileName(mFileName);


                getFragmentManager().popBackStack();
            }
        });
        updateCountDownText();
        updateLayout();

        return view;
    }

    private void refreshGallery(java.io.File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        //the file you want to add to the gallery
        mediaScanIntent.setData(Uri.fromFile(file));
        view.getContext().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            activityCommunicator = (ActivityCommunicator)getActivity();

        }catch (ClassCastException cce){
            throw new ClassCastException("Erro interface ConnectionTestFragment-MainActivity");
        }

    }

    private void startTimer(){
        // Ticks once a second; onTick receives the millis left, so stopping after 6 s of a 15 s
        // budget leaves about 9000 ms for the next take.
        mCountDownTimer = new CountDownTimer(mTimeLeftInMillis, 1000) {
            @Override
            public void onTick(long l) {
                mTimeLeftInMillis = l;
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                // Pressing stop from here releases the recorder and cancels this timer just as a
                // manual stop does.
                mTimerRunning = false;
                stopbtn.callOnClick();
            }
        }.start();
        mTimerRunning = true;

    }

    private void pauseTimer(){
        mCountDownTimer.cancel();
        mTimerRunning = false;

    }

    /**
     * Trash is disabled while recording, so no timer is running when this is called; only the
     * stored time and the label change.
     */
    private void resetTimer(){
        mTimeLeftInMillis = START_TIME_IN_MILLIS;
        updateCountDownText();
    }

    private void updateLayout(){
        // Playback mode: the download starts as soon as the view is built, and the progress bar
        // stays in front until the task ends.
        if(!record) {
            startbtn.setVisibility(View.GONE);
            stopbtn.setVisibility(View.GONE);
            trash.setVisibility(View.GONE);
            salvarAudio.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();

            relatoAudioTask = new GetRelatoAudioTask();
            relatoAudioTask.execute();
        }
    }

    private void updateCountDownText(){
        // For 15000 ms this gives 0 minutes and 15 seconds, shown as 00:15; 9500 ms truncates to 9
        // s and shows 00:09.
        int minutes = (int) (mTimeLeftInMillis / 1000) / 60;
        int seconds = (int) (mTimeLeftInMillis / 1000 ) % 60;

        String timeLeftFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

        mTextViewCountDown.setText(timeLeftFormatted);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A download still running no longer reaches this screen.
        if (relatoAudioTask != null) relatoAudioTask.cancel(true);
        // Runs on every detach, whatever way the screen was left, so the activity always gets the
        // save result.
        activityCommunicator.botaoEscolhido(retornoPopBackStack);
    }

    /**
     * Turns the audio bytes held in relato into a file MediaPlayer can open, then points mFileName
     * at it so the play button uses it.
     */
    public void exibeAudio(){

        String name = relato.getId() + "-A.3gp";

        try {
            // The id-based name is only a prefix; with a null suffix File.createTempFile adds
            // random characters and .tmp, so each call makes a new file in the cache folder.
            file = File.createTempFile(
                    name,  /* prefix */
                    null,         /* suffix */
                    view.getContext().getCacheDir()      /* directory */
            );
            FileOutputStream os = new FileOutputStream(file);
            byte[] audio = relato.getAudioByte();
            // onPostExecute calls this only after getAudioRelato replied "OK", and these bytes are
            // read from the same relato object it was given.
            os.write(audio, 0, audio.length);
            os.close();

        } catch (IOException e) {
            new CustomToast().Show_Toast(getActivity(), view,
                    "Erro na exibição.");
            return;
        }

        if(file != null){
            mFileName = file.getAbsolutePath();
        }

    }


    /**
     * Fetches the report's audio off the main thread and, on success, hands over to exibeAudio on
     * the main thread.
     */
    public class GetRelatoAudioTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            String resp = AuthPreferences.serverAuthenticate.getAudioRelato(relato);
            Intent res = new Intent();

            // A null or empty reply leaves out the extra, so onPostExecute shows the failure
            // message.
            if (resp != null && !resp.isEmpty())
                res.putExtra("resp", resp);
            return res;
        }

        @Override
        protected void onPostExecute(final Intent res) {
            relatoAudioTask = null;
            progressBar.setVisibility(View.GONE);


            // Only an exact "OK" reply writes the file; on any other reply mFileName keeps the
            // path set in onCreateView.
            if ("OK".equals(res.getStringExtra("resp"))){
                exibeAudio();
            }else{
                new CustomToast().Show_Toast(getActivity(), view,
                        "Não foi possivel receber o audio.");
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the reference lets onDetach skip cancelling a task that is already finished
            // or cancelled.
            relatoAudioTask = null;
        }
    }


}
