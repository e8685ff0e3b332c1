/*
 * Robolectric tests that drive the app through AppTestHelper the way a user would: log in, open a
 * screen from the menu, wait for its fragment and list, then click rows and dialog buttons and
 * check toasts, WebView HTML and started intents. Several tests start from viewAdminDocument,
 * which opens the first My Contracts row in the WebView screen. The print test swaps in two
 * shadows. PrintSpooler keeps the job name and adapter in static fields. The test then writes the
 * PDF under that name itself and calls onFinish before it checks the share intent.
 */
package com.selravia.skillbytes.transcribeonthego;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.activities.MainActivity;
import com.selravia.skillbytes.transcribeonthego.fragments.WebViewFragment;
import com.selravia.skillbytes.transcribeonthego.util.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static com.selravia.skillbytes.transcribeonthego.AppTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    /** Logs in as the admin and views the seeded document 101 from My Contracts. */
    private static MainActivity viewAdminDocument() {
        // login() waits for the intent that the login starts and builds MainActivity from it.
        MainActivity main = login(ADMIN, "admin123");
        shadowOf(main).clickMenuItem(R.id.action_my_contracts);
        RecyclerView list = list(main, "MyContractsFragment");
        // Checking the name first makes sure the View click below opens the expected document
        // rather than whatever row happens to come first.
        assertEquals("Rental Agreement", text(list, 0, R.id.doc_name));
        row(list, 0).findViewById(R.id.btn_view).performClick();
        // This only waits until WebViewFragment has a view; the HTML may still be loading, so
        // callers use webViewHtml to wait for it.
        fragment(main, "WebViewFragment");
        return main;
    }

    @Test
    public void contractsListViewShowsFilledDocument() {
        String html = webViewHtml(viewAdminDocument());
        assertTrue(html.contains("between Alice Landlord (landlord) and Bob Tenant (tenant)"));
    }

    @Test
    public void searchFindsContractAndRefusesEmptyKeyword() {
        // searchAsMember also clicks Search once with the keyword empty and asserts the refusal
        // toast before it types the keyword.
        RecyclerView list = searchAsMember(R.id.action_search_contracts, "SearchFragment", "consulting");
        assertEquals(1, list.getAdapter().getItemCount());
        // Only the prefix is compared, because the row goes on with the signed date, which the
        // test doesn't fix.
        assertTrue(text(list, 0, R.id.doc_id).startsWith("ID: 102 | Signed Date: "));
    }

    @Test
    public void reloadLoadsDocumentAgain() {
        MainActivity main = viewAdminDocument();
        webViewHtml(main);
        WebView webView = main.findViewById(R.id.webview);
        // The recorded load object itself is kept, so the wait below compares by identity.
        final Object first = shadowOf(webView).getLastLoadDataWithBaseURL();
        shadowOf(main).clickMenuItem(R.id.action_reload);
        // A reload can fetch the same HTML text, so only a newly recorded object shows that a
        // second load happened.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != first);
        assertTrue(webViewHtml(main).contains("Alice Landlord"));
    }

    @Test
    public void completeDocumentOpensEditPageWithEncryptedId() throws Exception {
        MainActivity main = viewAdminDocument();
        click(main, R.id.btn_edit);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the Edit dialog leaves the app for the web edit page. The
        // positive one opens the variables form, as variablesOnly shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url.startsWith("https://app.contracts.example/edit_document?id="));
        // The id is everything after "id=", so adding 3 skips those three characters. The value is
        // URL-encoded, hence Uri.decode before decrypting.
        String id = url.substring(url.indexOf("id=") + 3);
        assertEquals("101", EncryptionUtils.Decrypt(Uri.decode(id), "ENCRYPTION_KEY_PLACEHOLDER"));
    }

    @Test
    public void downloadsSendsMarkedPdfs() throws Exception {
        // downloads() points external storage at the folder's parent and clears FileProvider's
        // cached roots, so the URIs built for sharing resolve inside this test's folder.
        File downloads = downloads();
        for (String name : new String[]{"lease1.pdf", "lease2.pdf", "notes.txt"}) {
            // All three files get the same PDF header, yet the list is expected to hold two rows,
            // so the .txt file is left out.
            Files.write(new File(downloads, name).toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        }
        MainActivity main = login(MEMBER, "member123");
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        RecyclerView list = list(main, "DownloadsFragment");
        assertEquals(2, list.getAdapter().getItemCount());
        // Send with nothing marked is refused with a toast.
        click(main, R.id.btn_send);
        assertEquals("Long press the files to send first!", ShadowToast.getTextOfLatestToast());

        // A long press on a row marks its file for sending. Both rows are marked, so the intent
        // must carry two streams.
        row(list, 0).findViewById(R.id.lldownloads).performLongClick();
        row(list, 1).findViewById(R.id.lldownloads).performLongClick();
        click(main, R.id.btn_send);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.toString().contains("lease1.pdf") && uris.toString().contains("lease2.pdf"));
    }

    @Test
    public void documentIdThatIsNotANumberSendsCrashReport() throws Exception {
        MainActivity main = login(MEMBER, "member123");
        Bundle args = new Bundle();
        args.putString("docID", "not-a-number");
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, fragment, "WebViewFragment").commit();
        // The expected toast text ends with a space, and waitForToast compares it exactly.
        waitForToast("Successfully sent crash report ");
        String reports = new String(Files.readAllBytes(Paths.get("target/stand-in-reports.txt")), StandardCharsets.UTF_8);
        // The reports file must hold the NumberFormatException message for the given string.
        assertTrue(reports.contains("For input string: \"not-a-number\""));
    }

    /** Plays the device's print system: it takes the job, and the test writes and finishes it. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * These are static so the test can reach what the shadow captured. Each print call
         * overwrites both.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            adapter = documentAdapter;
            // No PrintJob is returned; the test plays the print system by writing the file and
            // calling onFinish itself.
            return null;
        }
    }

    /** Plays the WebView's page rendering, which Robolectric lacks: the spooler writes the PDF. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // Both callbacks do nothing, so no PDF comes from the adapter.
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                                     LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                    WriteResultCallback callback) {
                }
            };
        }
    }

    /**
     * The two shadows replace PrintManager.print and WebView.createPrintDocumentAdapter for this
     * test only.
     */
    @Test
    @Config(shadows = {PrintSpooler.class, PrintableWebView.class})
    public void savePrintsPdfUnderDocumentNameAndSharesIt() throws Exception {
        MainActivity main = viewAdminDocument();
        webViewHtml(main);
        // Save asks in a dialog, and its positive button starts printing through the shadowed
        // PrintManager.
        click(main, R.id.btn_save);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Named after the contract on screen, not the list's last row.
        assertTrue(PrintSpooler.jobName.matches("Rental Agreement\\d+"));
        // The PDF is written into the Downloads folder under the job name, as a print service
        // would, before onFinish signals that printing ended.
        Files.write(new File(downloads(), PrintSpooler.jobName + ".pdf").toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        // After onFinish the app shows another dialog, and its positive button, clicked next,
        // shares the file.
        PrintSpooler.adapter.onFinish();

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI's path must end with the job name plus .pdf, which ties the share to the
        // file written above.
        assertTrue(uri.getPath().endsWith("/" + PrintSpooler.jobName + ".pdf"));
    }
}
