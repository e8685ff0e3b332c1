/*
 * Records microphone audio into a file named after the "varID" argument, lets the user pause,
 * resume, play back and stop it, and keeps a chronometer in step with each action. One button
 * toggles recording: a null recorder field means the next tap starts a recording, and a non-null
 * one means it stops. When the "isMedical" argument is "true", the recorded seconds are checked
 * against a remaining-seconds value in shared preferences. Within that allowance the duration is
 * stored; beyond it the file is deleted and a purchase link is offered. An exception thrown while
 * the view is being wired is sent to a server as a crash report along with device details.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.api.APIClient;
import com.selravia.skillbytes.transcribeonthego.api.APIInterface;
import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.EncryptionUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Its fields are shared by all four click handlers, so their null and enabled states are what tie
 * recording, pausing, resuming and playback together.
 */
public class VoiceRecorderFragment extends Fragment {

    private Toolbar toolbar;
    private static final String TAG = VoiceRecorderFragment.class.getSimpleName();
    /**
     * This is the subfolder under the app's external Downloads directory, and both the directory
     * that gets created and the output path are built from it.
     */
    private static final String IMAGE_DIRECTORY = "/TranscribeOnTheGo";
    private Button btPause, btResume;

    /**
     * The recorder is non-null only while a recording is running or paused; the start-failure path
     * and the stop path both set it back to null.
     */
    MediaRecorder mediaRecorder;
    /**
     * The player is set when playback starts and cleared only by the stop branch, so after
     * playback ends on its own the next play/stop tap runs that stop branch.
     */
    MediaPlayer mediaPlayer;
    LinearLayout linearLayout;

    /**
     * The path stays null until the first recording starts, which is why the play handler checks
     * it before touching the file.
     */
    String AudioSavePathInDevice = null;
    private Button btRecordStop;
    private Button btPlayStop;
    private Chronometer chronometer;
    /**
     * This holds the elapsedRealtime value taken at the last pause, and resume uses it to shift
     * the chronometer base.
     */
    private long lastPause;
    /**
     * These preferences hold "medTransRemSeconds", "email", "addedBy", and one duration entry per
     * recording keyed by its varID.
     */
    SharedPreferences sharedPreferences;

    /**
     * The map is rebuilt on each crash report.
     */
    private HashMap<String, String> map = null;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voice_recorder, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The try covers only the lookups and listener registration done here; exceptions thrown
        // later inside the click handlers run after this method has returned and are not caught by
        // it.
        try
        {
        // The toolbar belongs to the host activity's layout, not to this fragment's.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Voice Recorder");
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));

        btRecordStop = getView().findViewById(R.id.btn_recordstop);
        btPause = getView().findViewById(R.id.btn_pause);
        btResume = getView().findViewById(R.id.btn_resume);
        btPlayStop = getView().findViewById(R.id.btn_playstop);
        chronometer = getView().findViewById(R.id.chronometerTimer);
        linearLayout = getView().findViewById(R.id.llVoiceRecorder);

        sharedPreferences = getActivity().getSharedPreferences("PaperFreeContracts", Context.MODE_PRIVATE);

        btRecordStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mediaRecorder == null) {
                    // For varID "42" the path ends in TranscribeOnTheGo/42.mp3, so recording again
                    // with the same varID writes to the same file.
                    AudioSavePathInDevice =
                            getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + IMAGE_DIRECTORY + "/" + getArguments().getString("varID") + ".mp3";

                    File mediaStorageDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + IMAGE_DIRECTORY);
                    if (!mediaStorageDir.exists()) {

                        mediaStorageDir.mkdirs();
                        Log.d(TAG, mediaStorageDir.toString());
                    }

                    // The path has to be assigned before this call, because MediaRecorderReady
                    // passes AudioSavePathInDevice to setOutputFile.
                    MediaRecorderReady();

                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                    } catch (RuntimeException | IOException e) {
                        // Nothing records, e.g. the microphone is busy, so the next click starts
                        // again instead of stopping.
                        e.printStackTrace();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        Toast.makeText(getContext(), "Recording couldn't start, please try again",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    btRecordStop.setEnabled(true);
                    btPause.setEnabled(true);
                    btResume.setEnabled(false);

                    // Playback stays disabled while the file is being written, and the stop branch
                    // enables it again.
                    btPlayStop.setEnabled(false);

                    // Resetting the base to now makes the display start at zero, and the stop
                    // branch later measures the duration from this same base.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();

                    Toast.makeText(getContext(), "Recording started",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Stopping finalizes the file before the medical check runs, so a recording
                    // that is over the allowance exists in full on disk until it is deleted below.
                    mediaRecorder.stop();
                    // medical recordings are only kept while remaining transcription seconds allow it
                    if(getArguments().getString("isMedical")!=null && getArguments().getString("isMedical").equals("true"))
                    {
                        // The cast applies to the millisecond difference, and the division then
                        // truncates: with a base of 100000 and now at 163500, the result is 63
                        // seconds. Because resume shifts the base, paused time is not counted.
                        int intSecondsCountTemp = (int)(SystemClock.elapsedRealtime() - chronometer.getBase())/1000;
                        // The remaining allowance is stored as a string. With "60" remaining, 63
                        // seconds goes to the delete branch, while exactly 60 seconds is still
                        // saved.
                        if(intSecondsCountTemp<=Integer.valueOf(sharedPreferences.getString("medTransRemSeconds",null)))
                        {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Only this recording's duration is written, under its varID key;
                            // medTransRemSeconds itself is not reduced here.
                            editor.putString(getArguments().getString("varID"), String.valueOf(intSecondsCountTemp));
                            // commit writes synchronously, so the value is on disk before the
                            // snackbar appears.
                            editor.commit();
                            Snackbar.make(linearLayout, "Recording saved. Press back button to go back", Snackbar.LENGTH_LONG).setAction("Back", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The Back action pops the top back-stack entry, and does
                                    // nothing at all when the stack is empty.
                                    int count = getFragmentManager().getBackStackEntryCount();

                                    if (count > 0) {
                                        Log.e(TAG, "onBackPressed: " + getFragmentManager().getBackStackEntryAt(count - 1).getName());
                                        getFragmentManager().popBackStack();
                                        // Clearing the requested orientation lets the screen that
                                        // is returned to rotate freely again.
                                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    }
                                }
                            }).show();
                        }

                        else
                        {
                            // The recording that went over the allowance is removed; if the delete
                            // fails, the success message is simply not logged.
                            File fdelete = new File(AudioSavePathInDevice);
                            if (fdelete.delete()) {
                                Log.i(TAG,"Successfully deleted file: " + fdelete.getName());
                            }


                            Snackbar.make(linearLayout, "Your remaining medical transcription seconds are consumed! ", Snackbar.LENGTH_LONG).setAction("Purchase", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The purchase page is opened only when the stored email
                                    // equals "addedBy"; every other user gets the admins-only
                                    // toast.
                                    if (sharedPreferences.getString("email", null).equals(sharedPreferences.getString("addedBy", null))) {

                                        EncryptionUtils encryptionUtils = new EncryptionUtils();
                                        String encryptedString = null;
                                        String plainString = sharedPreferences.getString("email", null);
                                        String password = "ENCRYPTION_PASSWORD_PLACEHOLDER";
                                        try {
                                            // The encrypted email becomes the id query parameter
                                            // of a checkout page, which is opened through an
                                            // ACTION_VIEW intent.
                                            encryptedString = encryptionUtils.Encrypt(plainString, password);
                                        } catch (Exception e) {
                                            Toast.makeText(getContext(), "Something wrong! Please try again.", Toast.LENGTH_LONG).show();
                                        }

                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://app.example/buy_transcription_checkout_mobile?id=" + encryptedString)
                                        );
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(getContext(), "Only admins are allowed to purchase transcription!", Toast.LENGTH_LONG).show();
                                    }

                                }
                            }).show();
                        }
                    }

                   else {
                        // Non-medical recordings are always kept, and no duration is stored for
                        // them.
                        Snackbar.make(linearLayout, "Recording saved. Press back button to go back", Snackbar.LENGTH_LONG).setAction("Back", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int count = getFragmentManager().getBackStackEntryCount();

                                if (count > 0) {
                                    Log.e(TAG, "onBackPressed: " + getFragmentManager().getBackStackEntryAt(count - 1).getName());
                                    getFragmentManager().popBackStack();
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                }
                            }
                        }).show();
                    }

                    // The chronometer is stopped only after the branches above, which have already
                    // read its base.
                    chronometer.stop();

                    // Releasing and clearing the recorder makes the next click on this button
                    // start a new recording with a newly built recorder.
                    mediaRecorder.release();
                    mediaRecorder = null;
                    // Playback becomes available only once a recording has been stopped.
                    btPlayStop.setEnabled(true);


                }
            }
        });

        btPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MediaRecorder.pause() and resume() exist only from API 24, so both handlers
                // require SDK_INT above M.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                    // A tap with no active recorder is ignored without any message.
                    if (mediaRecorder != null) {
                    mediaRecorder.pause();

                    btPause.setEnabled(false);
                    btPlayStop.setEnabled(false);
                    btResume.setEnabled(true);
                    // The pause instant is saved so that resume can add the paused span to the
                    // base.
                    lastPause = SystemClock.elapsedRealtime();
                    chronometer.stop();
                    Toast.makeText(getContext(), "Recording paused",
                            Toast.LENGTH_LONG).show();

                }
                }
                else
                {
                    Toast.makeText(getContext(), "Your device doesn't support this functioanality",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        btResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                {
                if (mediaRecorder != null) {

                mediaRecorder.resume();
                // shift the timer base by the time spent paused
                chronometer.setBase(
                        chronometer.getBase() + SystemClock.elapsedRealtime() - lastPause);

                chronometer.start();
                // Play stays disabled after resume; only stopping the recording enables it.
                btResume.setEnabled(false);
                btPause.setEnabled(true);

                 Toast.makeText(getContext(), "Recording resumed",
                 Toast.LENGTH_LONG).show();
            }
                }
                else
                {
                    Toast.makeText(getContext(), "Your device doesn't support this functionality",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        btPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starting or stopping playback disables both pause and resume, because neither
                // applies to playback.
                btPause.setEnabled(false);
                btResume.setEnabled(false);

                // A new player is created only when none exists and a recorded file is actually on
                // disk.
                if (mediaPlayer == null && AudioSavePathInDevice != null && new File(AudioSavePathInDevice).exists()) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            Toast.makeText(getContext(), "Recording finished",
                                    Toast.LENGTH_LONG).show();
                            // Completion stops the timer but keeps the player field set.
                            chronometer.stop();
                        }
                    });

                    try {
                        mediaPlayer.setDataSource(AudioSavePathInDevice);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    mediaPlayer.start();
                    // The same chronometer is reused to show playback time, starting from zero.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();

                    Toast.makeText(getContext(), "Recording playing",
                            Toast.LENGTH_LONG).show();
                } else if (mediaPlayer != null && new File(AudioSavePathInDevice).exists()) {
                    // Stopping and releasing the player, then setting it to null, lets the next
                    // tap start fresh playback.
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    chronometer.stop();

                    Toast.makeText(getContext(), "Recording stopped",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    catch (Exception ex)
        {
            // Any setup failure is routed here, which both reports it and tells the user.
            reportException("Voice Recorder",ex);
        }
    }

    /** A recorder or player still held when the screen goes is let go of here. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both objects are released but their fields are not set back to null.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * MediaRecorder requires this order: the audio source before the output format, and the output
     * format before the encoder. The caller runs prepare and start afterwards. The result is
     * MPEG-4 with AAC audio at 16000 Hz.
     */
    public void MediaRecorderReady() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(16000);
        mediaRecorder.setOutputFile(AudioSavePathInDevice);

    }

    /**
     * The toast is shown right away, without waiting for the network report to finish.
     */
    private void reportException(final String screenName, final Exception e) {

        sendExceptionEmail(e);

        Toast.makeText(getContext(), "Exception occured in " + screenName + ", Please try again", Toast.LENGTH_LONG).show();
    }

    private void sendExceptionEmail(final Exception e) {

        // The full stack trace is captured as a string through a PrintWriter that wraps a
        // StringWriter.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        final String stackTrace = result.toString();

        map = new HashMap<String, String>();
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("version", String.valueOf(Build.VERSION.SDK_INT));
        // getMessage may be null, in which case a null value is put into the map.
        map.put("message", e.getMessage());
        map.put("stacktrace", stackTrace);
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        // The action name "sendExceptionEmail" and the map are both passed to the generic
        // apiCallWithStringMap call.
        Call<APIResponse> call = apiService.apiCallWithStringMap("sendExceptionEmail", map);

        Log.e(TAG, call.request().url().toString());

        // enqueue sends the request asynchronously, and on Android Retrofit delivers these
        // callbacks on the main thread, which is what lets them show toasts.
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // Retrofit gives a null body for unsuccessful responses, and these are dropped
                // silently.
                if (response.body() == null) {
                    return;
                }
                Log.d(TAG, response.body().toString());
                // Success is signalled by the status string "true"; any other value shows nothing.
                if (response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(getContext(), "Successfully sent crash report ", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {

                // A network failure is only logged; the user has already seen the earlier toast.
                Log.e(TAG, t.toString());
            }
        });

    }


}
