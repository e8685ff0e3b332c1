/*
 * Shows a document's HTML, fetched from the backend, in a WebView and lets the user save it as a
 * PDF through the print framework, share that PDF, edit the document or request a transcription.
 * onViewCreated finds the views, wires the key, download and button listeners, then calls
 * loadWebView. loadWebView opens the shared progress dialog msgdialog and picks one of two fetch
 * methods from the "parent" argument. Each fetch callback configures the WebView, loads the
 * returned HTML and installs a WebViewClient that closes msgdialog once the page shows or fails.
 * Saving starts a print job through PrintDocumentAdapterWrapper, whose onFinish offers to share a
 * Downloads PDF named after jobName, so jobName must be set by the save flow first.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Relies on the fragment arguments "docID", "tempID", "filledDocID" and "parent". It also finds
 * its views through the host activity, so the activity must hold this layout's ids.
 */
public class WebViewFragment extends Fragment {
    /**
     * Looked up with getActivity().findViewById, so it resolves against the whole activity
     * hierarchy, which includes this fragment's inflated layout.
     */
    WebView webView;
    private Button btnSave, btnEdit;
    /**
     * jobName is built in the save dialog as the stored "documentName" (or "pfc" when none is
     * stored) followed by the current millisecond count. The same name becomes the print job name
     * and, with ".pdf" added, the file name that getPDFFile looks for.
     */
    private String jobName, htmlData;
    private Toolbar toolbar;
    /**
     * builder is reused by the save dialog and by the share prompt in
     * PrintDocumentAdapterWrapper.onFinish; chooser is not assigned anywhere in this class.
     */
    AlertDialog.Builder builder, chooser;
    private Snackbar snackbar;
    private ScrollView scrollView;
    /**
     * Rebuilt on each request and holds the single "docID" entry as an Integer, so the id string
     * must parse as a number.
     */
    private HashMap<String, Integer> map = null;
    private final String TAG = WebViewFragment.class.getSimpleName();
    private AlertDialog alertDialog;
    /**
     * Each PrintJob started from the save dialog is appended here.
     */
    private List<Object> printJobs = new ArrayList<>();
    /**
     * Set by walkdir when a matching PDF is found, and reset to false after a share intent is
     * started.
     */
    private boolean isDocFound = false;
    /**
     * Holds the content URI of the PDF to share. walkdir, aSyncTask and the share prompt in
     * onFinish all write it.
     */
    private Uri uri;
    /**
     * Progress dialog for the share lookups. It is separate from msgdialog, which covers document
     * fetches.
     */
    private ProgressDialog pd;
    EncryptionUtils encryptionUtils;
    /**
     * Device details and the stack trace sent by sendExceptionEmail; replaced on every report.
     */
    private HashMap<String, String> excepMap = null;
    /**
     * Holds the host activity between onAttach and onDetach.
     */
    FragmentActivity listener;
    /**
     * FileProvider.getUriForFile needs this authority to match a provider declared in the app
     * manifest, otherwise it throws IllegalArgumentException.
     */
    private static final String FILE_PROVIDER = "com.selravia.skillbytes.transcribeonthego.fileprovider";
    /**
     * Created in the edit dialog's "Variables Only" handler and used to post the fragment swap.
     */
    private Handler mHandler;
    /**
     * Created in loadWebView and dismissed by the WebViewClient callbacks, the fetch failure paths
     * and the transcription callbacks. It must exist before any of those run.
     */
    private ProgressDialog msgdialog;
    /**
     * Preferences file that supplies "documentName" for job names and "emailSubject"/"emailBody"
     * for the share intent.
     */
    SharedPreferences sharedPreferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to FragmentActivity, so an Activity of any other type would make this
        // cast throw ClassCastException.
        if (context instanceof Activity) {
            listener = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the framework never calls onPrepareOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every setup step runs inside one try. Any exception here dismisses msgdialog if it was
        // already created, then goes to reportException, which both toasts and posts a crash
        // report.
        try {
            encryptionUtils = new EncryptionUtils();
            sharedPreferences = getActivity().getSharedPreferences("PaperFreeContracts", Context.MODE_PRIVATE);
            webView = getActivity().findViewById(R.id.webview);
            toolbar = getActivity().findViewById(R.id.toolbar);
            btnSave = getActivity().findViewById(R.id.btn_save);
            btnEdit = getActivity().findViewById(R.id.btn_edit);
            scrollView = getActivity().findViewById(R.id.scroll_view);

            // On a back key press, steps back through the WebView's page history while there is
            // any. Returning false otherwise lets the activity handle back as usual.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        WebView webView = (WebView) v;

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                    return true;
                                }
                                break;
                        }
                    }
                    return false;
                }
            });

            // Downloads started inside the page are not fetched here. The URL goes to whatever app
            // handles ACTION_VIEW, and startActivity throws ActivityNotFoundException if none
            // does.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

            toolbar.setTitle("Document View");
            // The save flow is "ok" in this dialog, then the system print UI, then
            // PrintDocumentAdapterWrapper.onFinish's share prompt. The user is told to keep the
            // default name so the later lookup by jobName can find the file.
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(true);
                    builder.setIcon(R.drawable.info);
                    builder.setTitle("Info");
                    builder.setMessage("Save this document into Downloads Folder of your phone. Don't rename the file!");
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            // Example: with "documentName" set to "Lease" and a clock reading of
                            // 1234 ms, jobName becomes "Lease1234" and the expected file is
                            // Downloads/Lease1234.pdf.
                            jobName = sharedPreferences.getString("documentName", "pfc") + System.currentTimeMillis();
                            PrintManager printManager = (PrintManager) getActivity()
                                    .getSystemService(Context.PRINT_SERVICE);
                            // Wraps the WebView's own print adapter so printing works as before,
                            // but a share prompt follows when the print flow ends.
                            PrintDocumentAdapter printAdapter = new PrintDocumentAdapterWrapper(
                                    webView.createPrintDocumentAdapter(jobName));
                            PrintJob printJob = printManager.print(jobName, printAdapter,
                                    new PrintAttributes.Builder().build());
                            printJobs.add(printJob);
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            });

            // Offers two update paths: "Variables Only" edits inside the app, and "Complete
            // Document" opens the web app in a browser.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Alert Dialog with Partial saving or Submit finished document
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("Update Document");
                    dialog.setMessage("How do you want to update your document?");
                    dialog.setPositiveButton("Variables Only", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Posting through the Handler runs the transaction after this click
                            // callback returns, not from inside it.
                            mHandler = new Handler();
                            Bundle bundle = new Bundle();
                            // Moves the ids over under the keys FillContractFragment reads.
                            // getArguments() must be non-null here or this line throws
                            // NullPointerException.
                            bundle.putString("editableDocID", getArguments().getString("docID"));
                            bundle.putString("editableTempID", getArguments().getString("tempID"));
                            final FillContractFragment fragment = new FillContractFragment();
                            fragment.setArguments(bundle);

                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    FragmentTransaction fragmentTransaction =
                                            getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.setCustomAnimations(
                                            android.R.anim.fade_in, android.R.anim.fade_out);
                                    // The transaction swaps in FillContractFragment and is saved
                                    // under "WebViewFragment" so back returns here. hide() needs a
                                    // fragment added under the tag "WebViewFragment", otherwise
                                    // findFragmentByTag returns null.
                                    fragmentTransaction.replace(R.id.fragment_placeholder, fragment, "FillContractFragment");
                                    fragmentTransaction.addToBackStack("WebViewFragment");
                                    fragmentTransaction.hide(getActivity().getSupportFragmentManager()
                                            .findFragmentByTag("WebViewFragment"));
                                    // commitAllowingStateLoss commits even after the activity has
                                    // saved its state, but that transaction is then not restored
                                    // if the activity is recreated.
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            };
                            mHandler.post(runnable);
                        }
                    });
                    //this will send doc to web app for finishing up
                    dialog.setNegativeButton("Complete Document", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The doc id is encrypted before it goes into the browser URL. If
                            // encryption throws, the user gets a toast and no browser is opened.
                            String encryptedDocID = null;
                            try {
                                encryptedDocID = EncryptionUtils.Encrypt(getArguments().getString("docID"),
                                        "ENCRYPTION_KEY_PLACEHOLDER");
                            } catch (Exception e) {
                                Toast.makeText(getContext(), "Something wrong! Please try again.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Intent updateIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://app.contracts.example/edit_document?id=" + encryptedDocID));
                            startActivity(updateIntent);
                        }
                    });
                    dialog.show();
                }
            });

            // Runs last so the buttons and key handlers are in place before any document arrives.
            loadWebView();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (msgdialog != null) {
                msgdialog.dismiss();
            }
            reportException("Web View", ex);
        }
    }

    /**
     * Each call, on first load, from the reload menu item or after a successful transcription,
     * creates a new msgdialog. The fetch callbacks then dismiss it.
     */
    private void loadWebView() {
        msgdialog = new ProgressDialog(getActivity());
        msgdialog.setMessage("Fetching document data, please wait.");
        msgdialog.show();

        // Only the exact "parent" value "TemplatesFragment" fetches template data. Missing
        // arguments, a missing "parent" or any other value take the filled-document path.
        if (getArguments() != null && getArguments().get("parent") != null &&
                getArguments().get("parent").equals("TemplatesFragment")) {
            requestGetDocTempAPI();
        } else {
            requestGetFilledDocAPI();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fetches template HTML for "docID" from "getDocumentData". Integer.valueOf throws
     * NumberFormatException if the id is not numeric.
     */
    private void requestGetDocTempAPI() {
        map = new HashMap<>();
        map.put("docID", Integer.valueOf(getArguments().getString("docID")));

        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Call<APIResponse> call = apiInterface.apiCallWithIntegerMap("getDocumentData", map);
        Log.e(TAG, call.request().url().toString());
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(@NonNull Call<APIResponse> call, Response<APIResponse> response) {
                // Both the body and its doc data must be present. A body with null doc data is
                // treated like a failed response.
                if (response.body() != null && response.body().getDocData() != null) {
                    Log.d(TAG, response.body().toString());
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    htmlData = response.body().getDocData();
                    // The HTML string is loaded directly with empty base and history URLs, so
                    // nothing is fetched from a document address.
                    webView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");

                    /*Below code sets the Webview client manually*/
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageCommitVisible(WebView view, String url) {
                            msgdialog.dismiss();
                        }

                        @Override
                        public void onReceivedError(WebView view,
                                                    WebResourceRequest request,
                                                    WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            Log.e(TAG, error.toString());
                            msgdialog.dismiss();
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // Any page whose URL contains "mp3", for example "/audio/note.mp3",
                            // hides both buttons. Only a later filled-document load shows Edit
                            // again; nothing in this class shows Save again.
                            if (url.contains("mp3")) {
                                btnEdit.setVisibility(View.GONE);
                                btnSave.setVisibility(View.GONE);
                            }
                            super.onPageStarted(view, url, favicon);
                        }
                    });
                } else {
                    // Covers both a missing body and missing doc data. The progress dialog is
                    // closed and a toast is shown.
                    msgdialog.dismiss();
                    Toast.makeText(getContext(), "Could't get data from server!", Toast.LENGTH_LONG).show();
                }
            }

            // Network or parse failures only close the dialog and log; the user sees no message.
            @Override
            public void onFailure(@NonNull Call<APIResponse> call, Throwable t) {
                msgdialog.dismiss();
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Uses "docID" when present, otherwise "filledDocID". Both go to "getFilledDocumentData" under
     * the key "docID". When neither argument is set, no request is made.
     */
    private void requestGetFilledDocAPI() {
        map = new HashMap<>();
        if (getArguments().getString("docID") != null) {
            map.put("docID", Integer.valueOf(getArguments().getString("docID")));
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<APIResponse> call = apiInterface.apiCallWithIntegerMap("getFilledDocumentData", map);
            Log.e(TAG, call.request().url().toString());
            call.enqueue(new Callback<APIResponse>() {
                @Override
                public void onResponse(@NonNull Call<APIResponse> call, Response<APIResponse> response) {
                    if (response.body() != null && response.body().getDocData() != null) {
                        // Edit is shown only for filled documents, never from the template path.
                        btnEdit.setVisibility(View.VISIBLE);
                        Log.d(TAG, response.body().toString());
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setDisplayZoomControls(false);
                        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        webView.getSettings().setDomStorageEnabled(true);
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        webView.getSettings().setLoadsImagesAutomatically(true);
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        htmlData = response.body().getDocData();
                        webView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");

                        /*Below code sets the Webview client manually*/
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageCommitVisible(WebView view, String url) {
                                msgdialog.dismiss();
                            }

                            @Override
                            public void onReceivedError(WebView view,
                                                        WebResourceRequest request,
                                                        WebResourceError error) {
                                super.onReceivedError(view, request, error);
                                Log.e(TAG, error.toString());
                                msgdialog.dismiss();
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                if (url.contains("mp3")) {
                                    btnEdit.setVisibility(View.GONE);
                                    btnSave.setVisibility(View.GONE);
                                }
                                super.onPageStarted(view, url, favicon);
                            }
                        });
                    } else {
                        msgdialog.dismiss();
                        Toast.makeText(getContext(), "Could't get data from server!", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<APIResponse> call, Throwable t) {
                    msgdialog.dismiss();
                    Log.e(TAG, t.toString());
                }
            });
        } else if (getArguments().getString("filledDocID") != null) {
            map.put("docID", Integer.valueOf(getArguments().getString("filledDocID")));
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<APIResponse> call = apiInterface.apiCallWithIntegerMap("getFilledDocumentData", map);
            Log.e(TAG, call.request().url().toString());
            call.enqueue(new Callback<APIResponse>() {
                @Override
                public void onResponse(@NonNull Call<APIResponse> call, Response<APIResponse> response) {
                    if (response.body() != null && response.body().getDocData() != null) {
                        btnEdit.setVisibility(View.VISIBLE);
                        Log.d(TAG, response.body().toString());
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setDisplayZoomControls(false);
                        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        webView.getSettings().setDomStorageEnabled(true);
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        webView.getSettings().setLoadsImagesAutomatically(true);
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        htmlData = response.body().getDocData();
                        webView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");

                        /*Below code sets the Webview client manually*/
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageCommitVisible(WebView view, String url) {
                                msgdialog.dismiss();
                            }

                            @Override
                            public void onReceivedError(WebView view,
                                                        WebResourceRequest request,
                                                        WebResourceError error) {
                                super.onReceivedError(view, request, error);
                                Log.e(TAG, error.toString());
                                msgdialog.dismiss();
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                if (url.contains("mp3")) {
                                    btnEdit.setVisibility(View.GONE);
                                    btnSave.setVisibility(View.GONE);
                                }
                                super.onPageStarted(view, url, favicon);
                            }
                        });
                    } else {
                        msgdialog.dismiss();
                        Toast.makeText(getContext(), "Could't get data from server!", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<APIResponse> call, Throwable t) {
                    msgdialog.dismiss();
                    Log.e(TAG, t.toString());
                }
            });
        }
    }

    /**
     * Asks "getMedicalTranscription" for the same id the filled-document fetch would use. The
     * status "true" reloads the document, "not ready" asks the user to retry later, and anything
     * else, including a missing body, reports failure. The callbacks dismiss msgdialog, so
     * loadWebView must have created it earlier.
     */
    private void getMedicalTranscription() {
        map = new HashMap<>();
        if (getArguments().getString("docID") != null) {
            map.put("docID", Integer.valueOf(getArguments().getString("docID")));
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<APIResponse> call = apiInterface.apiCallWithIntegerMap("getMedicalTranscription", map);
            Log.e(TAG, call.request().url().toString());
            call.enqueue(new Callback<APIResponse>() {
                @Override
                public void onResponse(@NonNull Call<APIResponse> call,
                                       @NonNull Response<APIResponse> response) {
                    if (response.body() != null && response.body().getStatus() != null &&
                            response.body().getStatus().equals("true")) {
                        msgdialog.dismiss();
                        Toast.makeText(getContext(), "Successfully updated transcription!",
                                Toast.LENGTH_LONG).show();
                        // Reopens msgdialog and fetches the document again so the updated
                        // transcription shows.
                        loadWebView();
                    } else if (response.body() != null && response.body().getStatus() != null &&
                            response.body().getStatus().equals("not ready")) {
                        msgdialog.dismiss();
                        Toast.makeText(getContext(), "Transcription is not ready yet, please try again later!",
                                Toast.LENGTH_LONG).show();
                    } else {
                        msgdialog.dismiss();
                        Toast.makeText(getContext(), "Transcription has failed, please try again later!",
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<APIResponse> call, Throwable t) {
                    msgdialog.dismiss();
                    Log.e(TAG, t.toString());
                }
            });
        } else if (getArguments().getString("filledDocID") != null) {
            map.put("docID", Integer.valueOf(getArguments().getString("filledDocID")));
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<APIResponse> call = apiInterface.apiCallWithIntegerMap("getMedicalTranscription", map);
            Log.e(TAG, call.request().url().toString());
            call.enqueue(new Callback<APIResponse>() {
                @Override
                public void onResponse(@NonNull Call<APIResponse> call,
                                       @NonNull Response<APIResponse> response) {
                    if (response.body() != null && response.body().getStatus() != null &&
                            response.body().getStatus().equals("true")) {
                        msgdialog.dismiss();
                        Toast.makeText(getContext(), "Successfully updated transcription!",
                                Toast.LENGTH_LONG).show();
                        loadWebView();
                    } else if (response.body() != null && response.body().getStatus() != null &&
                            response.body().getStatus().equals("not ready")) {
                        msgdialog.dismiss();
                        Toast.makeText(getContext(), "Transcription is not ready yet, please try again later!",
                                Toast.LENGTH_LONG).show();
                    } else {
                        msgdialog.dismiss();
                        Toast.makeText(getContext(), "Transcription has failed, please try again later!",
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<APIResponse> call, Throwable t) {
                    msgdialog.dismiss();
                    Log.e(TAG, t.toString());
                }
            });
        }
    }

    /**
     * Searches dir and its subdirectories depth-first for a file named exactly docName + ".pdf".
     * For example, docName "Lease1234" matches "Lease1234.pdf" but not "lease1234.pdf". A match
     * sets isDocFound and uri.
     */
    public void walkdir(File dir, String docName) {
        File listFile[] = dir.listFiles();
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    Log.e(TAG, "Searching...");
                    walkdir(listFile[i], docName);
                } else {
                    //check file extension
                    if (listFile[i].getName().endsWith(".pdf")) {
                        //check file name matches opened document name
                        if (listFile[i].getName().equals(docName + ".pdf")) {
                            isDocFound = true;
                            uri = FileProvider.getUriForFile(
                                    getContext(),
                                    FILE_PROVIDER,
                                    listFile[i]);
                            // This break only ends the loop at the current directory level, so
                            // parent levels keep scanning, and a later match overwrites uri.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a blocking progress dialog, builds a content URI for getPDFFile off the main thread,
     * then on the main thread either starts a PDF share intent or explains that the file must be
     * saved in Downloads.
     */
    private void aSyncTask(final String docName) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                pd = ProgressDialog.show(
                        getContext(),
                        "Please wait!",
                        "Getting your document info...",
                        true,
                        false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // getUriForFile maps the path to a content URI; exceptions are caught and
                    // logged, leaving uri as it was before.
                    uri = FileProvider.getUriForFile(
                            getContext(),
                            FILE_PROVIDER,
                            getPDFFile());

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                pd.dismiss();
                if (uri != null) {
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SEND);
                    emailIntent.setType("application/pdf");
                    // Grants the receiving app read access to the content URI.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(emailIntent);
                    isDocFound = false;
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                dialogInterface.dismiss();
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Couldn't Share!")
                            .setMessage("Please save your file in Downloads folder.")
                            .setPositiveButton("Ok", dialogClickListener)
                            .setCancelable(false).show();
                }
            }
        }.execute();
    }

    /**
     * Gives the path Downloads/<jobName>.pdf in public external storage and creates the Downloads
     * directory if missing. For example, jobName "Lease1234" gives .../Download/Lease1234.pdf; a
     * null jobName gives "null.pdf".
     */
    private File getPDFFile() throws IOException {
        String pdfFileName = jobName + ".pdf";
        File outputFilename = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString());
        if (!outputFilename.exists()) {
            outputFilename.mkdirs();
            Log.d(TAG, outputFilename.toString());
        }
        return new File(outputFilename, pdfFileName);
    }

    /**
     * The fun label only goes into the user-facing toast, not the report.
     */
    private void reportException(String fun, Exception e) {
        sendExceptionEmail(e);
        Toast.makeText(getContext(), "Exception occurred in " + fun + ", Please try again", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the device maker, model, SDK level, exception message and full stack trace to
     * "sendExceptionEmail". A toast confirms delivery only when the reply status is "true".
     */
    private void sendExceptionEmail(Exception e) {
        final StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));

        String strError = errors.toString();
        excepMap = new HashMap<>();
        excepMap.put("manufacturer", Build.MANUFACTURER);
        excepMap.put("model", Build.MODEL);
        excepMap.put("version", String.valueOf(Build.VERSION.SDK_INT));
        // getMessage() can be null, in which case the map stores a null value under "message".
        excepMap.put("message", e.getMessage());
        excepMap.put("stacktrace", strError);
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Call<APIResponse> call = apiInterface.apiCallWithStringMap("sendExceptionEmail", excepMap);
        Log.e(TAG, call.request().url().toString());
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                if (response.body() == null) {
                    return;
                }
                Log.d(TAG, response.body().toString());
                if (response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(
                            getContext(),
                            "Successfully sent crash report ",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Sends a file through a chooser. A null location shows an "Attachment Error" toast instead,
     * and no intent is started.
     */
    private void sendEmailAlert(Uri fileLocation, String subject, String body) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        if (fileLocation == null) {
            Toast.makeText(getContext(), "Attachment Error", Toast.LENGTH_SHORT).show();
        } else {
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileLocation);
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Either item may be absent from the current menu, hence the null checks before making
        // them visible.
        MenuItem reload = menu.findItem(R.id.action_reload);
        MenuItem transcribe = menu.findItem(R.id.action_get_transcription);

        if (reload != null) {
            reload.setVisible(true);
        }

        if (transcribe != null) {
            transcribe.setVisible(true);
        }
    }

    /**
     * Reload refetches the document and the transcription item requests a transcription. The super
     * result is returned in every case, so both items also pass through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reload:
                loadWebView();
                break;
            case R.id.action_get_transcription:
                getMedicalTranscription();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes layout and writing straight to the WebView's print adapter and changes only onFinish.
     */
    public class PrintDocumentAdapterWrapper extends PrintDocumentAdapter {
        private final PrintDocumentAdapter delegate;

        public PrintDocumentAdapterWrapper(PrintDocumentAdapter delegate) {
            this.delegate = delegate;
        }

        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            this.delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
        }

        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            this.delegate.onWrite(pages, destination, cancellationSignal, callback);
        }

        /**
         * The print framework calls onFinish when the print flow ends. After the delegate
         * finishes, the user is asked whether to share the saved PDF.
         */
        public void onFinish() {
            this.delegate.onFinish();
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialogInterface.dismiss();
                            pd = ProgressDialog.show(
                                    getContext(),
                                    "Please wait!",
                                    "Getting your document info...",
                                    true,
                                    false);
                            // This runs on the main thread, and getPDFFile may create the
                            // Downloads directory. Only a PDF saved under the job's name is
                            // shared, never one from an earlier share.
                            uri = null;
                            try {
                                // A URI is made only when the expected file exists, so a cancelled
                                // or renamed save leads to the Snackbar hint below.
                                if (getPDFFile().exists()) {
                                    uri = FileProvider.getUriForFile(
                                            getContext(),
                                            FILE_PROVIDER,
                                            getPDFFile());
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                            // The lookup above runs synchronously, so the progress dialog only
                            // flashes before the result is handled.
                            pd.dismiss();
                            if (uri != null) {
                                Intent emailIntent = new Intent();
                                emailIntent.setAction(Intent.ACTION_SEND);
                                emailIntent.setType("application/pdf");
                                // Subject and body come from preferences. When a key is missing,
                                // the extra is null.
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        sharedPreferences.getString("emailSubject", null));
                                emailIntent.putExtra(Intent.EXTRA_TEXT,
                                        sharedPreferences.getString("emailBody", null));
                                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(emailIntent);
                                isDocFound = false;
                            } else {
                                // The hint Snackbar is anchored to scrollView, so that view must
                                // exist in the activity layout.
                                snackbar = Snackbar.make(scrollView,
                                        "Please save your file in Downloads Folder", Snackbar.LENGTH_LONG)
                                        .setAction("Ok", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                snackbar.dismiss();
                                            }
                                        });
                                snackbar.show();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            dialogInterface.dismiss();
                            break;
                    }
                }
            };
            // Cancelable is off, so the prompt closes only through "Yes" or "No".
            builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Do you want to share this document(must saved first)?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .setCancelable(false).show();
        }
    }
}
