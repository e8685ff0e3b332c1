/*
 * Robolectric tests for filling a template's variables and recording its audio notes. fillForm
 * opens a template row's form and waits for its fields. record opens the recorder from the Notes
 * field and writes the recording file itself, because there is no microphone. It then advances the
 * main looper's clock by the requested seconds and stops. The recording tests check the seconds
 * allowance kept in shared preferences: a recording within it stays and is later transcribed,
 * while one over it is deleted and offers a purchase that only admins get. The BusyMicrophone
 * shadow makes MediaRecorder.start throw, covering a recorder that can't start.
 */
package com.selravia.skillbytes.transcribeonthego;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.activities.MainActivity;
import com.selravia.skillbytes.transcribeonthego.fragments.VoiceRecorderFragment;
import com.selravia.skillbytes.transcribeonthego.util.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.selravia.skillbytes.transcribeonthego.AppTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FillContractTest {
    /**
     * Both are 1: the consultation template is the second row of Templates, and its Notes
     * recording is the second field of its form.
     */
    private static final int PATIENT_CONSULTATION = 1, NOTES_RECORDING = 1;

    /** Opens the fill form of the template in this row and waits for its variables. */
    private static LinearLayout fillForm(MainActivity main, int row) {
        // No menu click is needed, since Templates is MainActivity's first screen; list waits for
        // its adapter.
        row(list(main, "TemplatesFragment"), row).findViewById(R.id.btn_fill).performClick();
        final LinearLayout fields = fragment(main, "FillContractFragment").getView().findViewById(R.id.ll_fields);
        // This waits for any field rather than a count, since each template has its own number of
        // variables.
        waitFor(() -> fields.getChildCount() > 0);
        return fields;
    }

    /**
     * Each field is a TextView child of the form, in the order of the template's variables.
     */
    private static void setField(LinearLayout fields, int index, String value) {
        ((TextView) fields.getChildAt(index)).setText(value);
    }

    /** Opens the recorder of the consultation's Notes and records for the given seconds. */
    private static File record(MainActivity main, LinearLayout fields, int seconds) throws Exception {
        // Clicking the Notes field opens the recorder screen instead of taking typed text.
        fields.getChildAt(NOTES_RECORDING).performClick();
        fragment(main, "VoiceRecorderFragment");
        // The recorder screen must lock the orientation and show a readable toolbar title, with a
        // contrast of 4.5 or more.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, main.getRequestedOrientation());
        assertTrue(titleContrast(main) >= 4.5);
        // The first click starts recording; the second, after the clock moves, stops it.
        click(main, R.id.btn_recordstop);
        // Robolectric has no microphone: the test writes the recording as it would.
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TranscribeOnTheGo/22.mp3");
        // These are 1234 zero bytes, and that size shows up in the transcript that the first
        // recording test checks. The file is written before the stop, so the stop has a file to
        // keep or delete.
        Files.write(file.toPath(), new byte[1234]);
        // idleFor moves the main looper's clock forward, so the recording measures exactly these
        // seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        click(main, R.id.btn_recordstop);
        shadowOf(getMainLooper()).idle();
        return file;
    }

    /** The recorder that the recorder screen holds. */
    private static MediaRecorder recorder(MainActivity main) throws Exception {
        // The field is read by reflection once the recorder fragment is on screen. It is null when
        // the start failed.
        Field field = VoiceRecorderFragment.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(fragment(main, "VoiceRecorderFragment"));
    }

    /** Plays a microphone that another app holds: the recorder can't start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    private static void clickSnackbarAction(MainActivity main) {
        // The snackbar's action button uses Material's id, not the app's.
        click(main, com.google.android.material.R.id.snackbar_action);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void typedValuesAreSavedAndShownAndEmptyFieldIsRefused() {
        MainActivity main = login(MEMBER, "member123");
        LinearLayout fields = fillForm(main, 0);
        // The first template has three variables. Leaving the third empty must block submission.
        assertEquals(3, fields.getChildCount());
        setField(fields, 0, "Frank Owner");
        setField(fields, 1, "Grace Renter");
        click(main, R.id.btn_submit);
        assertEquals("All fields are required!", ShadowToast.getTextOfLatestToast());

        setField(fields, 2, "750 EUR");
        click(main, R.id.btn_submit);
        fragment(main, "WebViewFragment");
        // The typed values take the variables' places in the rendered contract.
        assertTrue(webViewHtml(main).contains("between Frank Owner (landlord) and Grace Renter (tenant) for a monthly rent of 750 EUR"));
    }

    @Test
    public void variablesOnlyEditsTheSameDocument() {
        // From a contract search result, whose template id reaches the form.
        RecyclerView list = searchAsMember(R.id.action_search_contracts, "SearchFragment", "consulting");
        // The list's context is the activity that searchAsMember logged into.
        MainActivity main = (MainActivity) list.getContext();
        row(list, 0).findViewById(R.id.btn_view).performClick();
        fragment(main, "WebViewFragment");
        // The form has two variables, and the first is prefilled from the document's saved value.
        LinearLayout fields = variablesOnly(main, 2);
        assertEquals("Carol Client", ((TextView) fields.getChildAt(0)).getText().toString());
        setField(fields, 1, "Erin Provider");
        click(main, R.id.btn_submit);
        fragment(main, "WebViewFragment");
        // The HTML is polled, since the new text may arrive after the fragment shows.
        waitFor(() -> webViewHtml(main).contains("Erin Provider provides consulting services to Carol Client"));

        // The change is in document 102 itself, which My Contracts opens for editing again.
        shadowOf(main).clickMenuItem(R.id.action_my_contracts);
        list = list(main, "MyContractsFragment");
        assertTrue(text(list, 0, R.id.doc_id).startsWith("ID: 102 | Signed Date: "));
        row(list, 0).findViewById(R.id.btn_view).performClick();
        fragment(main, "WebViewFragment");
        fields = variablesOnly(main, 2);
        // The edited value is what document 102's form now holds, so the edit went into the same
        // document, not a new one.
        assertEquals("Erin Provider", ((TextView) fields.getChildAt(1)).getText().toString());
    }

    @Test
    public void recordingWithinAllowanceIsUploadedAndTranscribed() throws Exception {
        MainActivity main = login(ADMIN, "admin123");
        // The allowance is read first, so the deduction can be checked exactly afterwards.
        int allowance = Integer.parseInt(prefs(main).getString("medTransRemSeconds", null));
        LinearLayout fields = fillForm(main, PATIENT_CONSULTATION);
        File recording = record(main, fields, 12);
        assertTrue(recording.exists());
        // The length is stored under the recording's name, here "12" under "22".
        assertEquals("12", prefs(main).getString("22", null));
        clickSnackbarAction(main);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());

        setField(fields, 0, "Henry Patient");
        click(main, R.id.btn_submit);
        fragment(main, "WebViewFragment");
        String html = webViewHtml(main);
        // The recording is linked as recordings/<digits>_22.mp3.
        assertTrue(html.matches("(?s).*<a href=\"recordings/\\d+_22\\.mp3\">.*"));
        // For example, an allowance of 300 becomes 288 after this 12-second recording.
        assertEquals(String.valueOf(allowance - 12), prefs(main).getString("medTransRemSeconds", null));

        shadowOf(main).clickMenuItem(R.id.action_get_transcription);
        waitForToast("Successfully updated transcription!");
        // The transcript names the uploaded file and its 1234 bytes, the size that record wrote.
        waitFor(() -> webViewHtml(main).matches("(?s).*Notes: Transcript of \\d+_22\\.mp3 \\(1234 bytes of audio\\).*"));
    }

    @Test
    public void transcriptionIsNotReadyWithoutRecording() {
        MainActivity main = login(MEMBER, "member123");
        LinearLayout fields = fillForm(main, PATIENT_CONSULTATION);
        setField(fields, 0, "Ivy Patient");
        click(main, R.id.btn_submit);
        fragment(main, "WebViewFragment");
        webViewHtml(main);
        shadowOf(main).clickMenuItem(R.id.action_get_transcription);
        waitForToast("Transcription is not ready yet, please try again later!");
    }

    @Test
    public void recordingOverAllowanceIsDeletedAndPurchaseIsForAdminsOnly() throws Exception {
        MainActivity member = login(MEMBER, "member123");
        // The member's allowance is 30 seconds, as LoginTest shows, so 31 is one over and the file
        // must be gone.
        assertFalse(record(member, fillForm(member, PATIENT_CONSULTATION), 31).exists());
        clickSnackbarAction(member);
        // For a member, the snackbar action refuses the purchase.
        assertEquals("Only admins are allowed to purchase transcription!", ShadowToast.getTextOfLatestToast());

        MainActivity admin = login(ADMIN, "admin123");
        // 100000 seconds is over the admin's allowance here. The action then opens a purchase page
        // whose id is the admin's email, encrypted.
        assertFalse(record(admin, fillForm(admin, PATIENT_CONSULTATION), 100000).exists());
        clickSnackbarAction(admin);
        String url = shadowOf(admin).getNextStartedActivity().getDataString();
        assertTrue(url.startsWith("https://app.example/buy_transcription_checkout_mobile?id="));
        // Unlike the edit link in ContractsTest, this id is decrypted without Uri.decode.
        assertEquals(ADMIN, EncryptionUtils.Decrypt(url.substring(url.indexOf("id=") + 3), "ENCRYPTION_PASSWORD_PLACEHOLDER"));
    }

    @Test
    public void pauseAndResumeKeepTheCountAndRecordingPlays() throws Exception {
        MainActivity main = login(ADMIN, "admin123");
        fillForm(main, PATIENT_CONSULTATION).getChildAt(NOTES_RECORDING).performClick();
        fragment(main, "VoiceRecorderFragment");
        Chronometer timer = main.findViewById(R.id.chronometerTimer);
        click(main, R.id.btn_recordstop);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(main, R.id.btn_pause);
        // This is the count shown at the pause, in milliseconds.
        long count = SystemClock.elapsedRealtime() - timer.getBase();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(main, R.id.btn_resume);
        // After three more seconds paused, resume must show the same count within 100 ms, so
        // paused time isn't counted.
        assertEquals(count, SystemClock.elapsedRealtime() - timer.getBase(), 100);

        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TranscribeOnTheGo/22.mp3");
        // The file is written here so that the stop and the player have something to find.
        Files.write(file.toPath(), new byte[10]);
        MediaRecorder recorder = recorder(main);
        click(main, R.id.btn_recordstop);
        // Stopping releases the recorder that was fetched before the click.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // Robolectric's player stands in for the device's: it is told how long the file plays.
        String path = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "/TranscribeOnTheGo/22.mp3";
        // This tells Robolectric's player the file lasts 5000 ms with no preparation delay, so
        // play can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        click(main, R.id.btn_playstop);
        assertEquals("Recording playing", ShadowToast.getTextOfLatestToast());
        click(main, R.id.btn_playstop);
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());

        // Leaving the screen while recording lets the recorder go.
        click(main, R.id.btn_recordstop);
        // The recorder is fetched again after the restart, since the stop released the previous
        // one.
        recorder = recorder(main);
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(getMainLooper()).idle();
        // A back press while recording must release the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recorderThatCannotStartSaysSoAndRecordsNothing() throws Exception {
        MainActivity main = login(ADMIN, "admin123");
        fillForm(main, PATIENT_CONSULTATION).getChildAt(NOTES_RECORDING).performClick();
        fragment(main, "VoiceRecorderFragment");
        // The shadow makes start fail. The app must show a toast, keep no recorder and leave pause
        // disabled.
        click(main, R.id.btn_recordstop);
        assertEquals("Recording couldn't start, please try again", ShadowToast.getTextOfLatestToast());
        assertNull(recorder(main));
        assertFalse(main.findViewById(R.id.btn_pause).isEnabled());
    }
}
