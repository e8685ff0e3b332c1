/*
 * Reads its arguments to find the template and an optional filled document, then requests
 * "getTemplateVariables" and builds one widget per variable in llFields. Text variables keep their
 * EditText in textInputs under the varID. Voice variables open VoiceRecorderFragment over this
 * form, and their output is later found through recording(varID). Submit validates the text
 * fields, sends "saveFilledDocument" with parallel id, value and duration lists, uploads each
 * existing recording under the saved id, and opens WebViewFragment once every upload has answered.
 * Submit does nothing until showVariables has set varIDList.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.api.APIClient;
import com.selravia.skillbytes.transcribeonthego.api.APIInterface;
import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The form of a template's variables: a field for each text variable and a record button for each
 * voice variable. It fills a template ("docID", or "editableDocID" alone) or edits a filled
 * document ("editableDocID" of the template "editableTempID"). Submit saves the document, uploads
 * its recordings and then shows it.
 */
public class FillContractFragment extends Fragment {
    private static final String TAG = FillContractFragment.class.getSimpleName();
    /**
     * Subfolder of the app's external Downloads files directory where recordings are looked up by
     * varID.
     */
    private static final String IMAGE_DIRECTORY = "/TranscribeOnTheGo";
    private LinearLayout llFields;
    private ProgressDialog dialog;
    private SharedPreferences sharedPreferences;
    /**
     * tempID is always taken from the arguments. filledDocID stays null for a new fill. isMedical
     * comes from the variables reply and is passed on to the recorder.
     */
    private String tempID, filledDocID, isMedical;
    private List<String> varIDList, varTypeList;
    /**
     * Only text variables get an entry. saveFilledDocument and uploadRecordings read a missing
     * entry as meaning a voice variable.
     */
    private HashMap<String, EditText> textInputs = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fill_contract, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sharedPreferences = getActivity().getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE);
        llFields = view.findViewById(R.id.ll_fields);
        // A template's own view hands on its id as "editableDocID" with no "editableTempID": that
        // opens the template's fill form.
        String editableTempID = getArguments().getString("editableTempID");
        // Examples: with editableTempID 7 and editableDocID 42, document 42 of template 7 is
        // edited. With only docID 7, or only editableDocID 7, template 7 is filled fresh and
        // filledDocID stays null.
        filledDocID = editableTempID != null ? getArguments().getString("editableDocID") : null;
        // getString with a default falls back to editableDocID only when "docID" is absent or
        // null.
        tempID = editableTempID != null ? editableTempID : getArguments().getString("docID", getArguments().getString("editableDocID"));
        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFilledDocument();
            }
        });
        getTemplateVariables();
    }

    private void getTemplateVariables() {
        HashMap<String, Integer> map = new HashMap<>();
        // Integer.valueOf throws NumberFormatException if tempID is null or not numeric, before
        // any request is made.
        map.put("docID", Integer.valueOf(tempID));
        // Sent only when editing; a new fill sends the template id alone.
        if (filledDocID != null) {
            map.put("filledDocID", Integer.valueOf(filledDocID));
        }
        Call<APIResponse> call = APIClient.getClient().create(APIInterface.class).apiCallWithIntegerMap("getTemplateVariables", map);
        Log.e(TAG, call.request().url().toString());
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // The user may have left this screen before the answer came.
                if (getContext() == null) {
                    return;
                }
                if (response.body() != null && "true".equals(response.body().getStatus())) {
                    Log.d(TAG, response.body().toString());
                    showVariables(response.body());
                } else {
                    Toast.makeText(getContext(), "Could't get data from server!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Index i of varIDList, varTypeList, varNameList and varValueList must describe the same
     * variable. A shorter name or value list throws IndexOutOfBoundsException. Widgets are added
     * in list order.
     */
    private void showVariables(APIResponse body) {
        isMedical = body.getIsMedical();
        varIDList = body.getVarIDList();
        varTypeList = body.getVarTypeList();
        for (int i = 0; i < varIDList.size(); i++) {
            final String varID = varIDList.get(i);
            // Any type other than "voice", including null, gets a text field.
            if ("voice".equals(varTypeList.get(i))) {
                Button btnRecord = new Button(getContext());
                btnRecord.setText("Record " + body.getVarNameList().get(i));
                btnRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openVoiceRecorder(varID);
                    }
                });
                llFields.addView(btnRecord);
            } else {
                EditText etValue = new EditText(getContext());
                etValue.setHint(body.getVarNameList().get(i));
                // A null value leaves the field empty, since TextView treats null text as "".
                etValue.setText(body.getVarValueList().get(i));
                textInputs.put(varID, etValue);
                llFields.addView(etValue);
            }
        }
    }

    private void openVoiceRecorder(String varID) {
        Bundle bundle = new Bundle();
        bundle.putString("varID", varID);
        bundle.putString("isMedical", isMedical);
        VoiceRecorderFragment fragment = new VoiceRecorderFragment();
        fragment.setArguments(bundle);
        // The recorder's Back action unlocks the orientation again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // add plus hide, rather than replace, keeps this form and its typed values alive
        // underneath. Back pops the recorder and shows the form again.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_placeholder, fragment, "VoiceRecorderFragment")
                .addToBackStack("VoiceRecorderFragment")
                .hide(this)
                .commit();
    }

    private File recording(String varID) {
        // For example, varID 12 maps to <external files Downloads>/TranscribeOnTheGo/12.mp3.
        // saveFilledDocument and uploadRecordings both rely on this path.
        return new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + IMAGE_DIRECTORY, varID + ".mp3");
    }

    private void saveFilledDocument() {
        // The variables reply has not arrived yet, so there is nothing to save.
        if (varIDList == null) {
            return;
        }
        List<String> values = new ArrayList<>(), durations = new ArrayList<>();
        for (String varID : varIDList) {
            EditText etValue = textInputs.get(varID);
            // Only text fields are required. A voice variable with no recording still passes, with
            // an empty value.
            if (etValue != null && TextUtils.isEmpty(etValue.getText())) {
                Toast.makeText(getContext(), "All fields are required!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Trace: text variable 3 holding "Ann" gives value "Ann" and duration "0". Voice
            // variable 5 with its file and a stored "14" gives "5.mp3" and "14". Voice variable 6
            // with no file gives "" and "0".
            boolean recorded = etValue == null && recording(varID).exists();
            values.add(etValue != null ? etValue.getText().toString() : recorded ? varID + ".mp3" : "");
            // The recorder stores each recording's whole seconds under its varID.
            durations.add(recorded ? sharedPreferences.getString(varID, "0") : "0");
        }
        final String email = sharedPreferences.getString("email", null);
        HashMap<String, List<String>> map = new HashMap<>();
        // The list map carries single values as one-element lists; filledDocID goes as an empty
        // list for a new fill.
        map.put("email", Collections.singletonList(email));
        map.put("tempID", Collections.singletonList(tempID));
        map.put("filledDocID", filledDocID != null ? Collections.singletonList(filledDocID) : new ArrayList<String>());
        map.put("varIDList", varIDList);
        map.put("varValueList", values);
        map.put("varDurationList", durations);

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Saving your document, please wait.");
        dialog.show();
        Call<APIResponse> call = APIClient.getClient().create(APIInterface.class).apiCallWithListMap("saveFilledDocument", map);
        Log.e(TAG, call.request().url().toString());
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                dialog.dismiss();
                if (response.body() != null && "true".equals(response.body().getStatus())) {
                    Log.d(TAG, response.body().toString());
                    // commit writes before returning, replacing the remaining seconds stored at
                    // login with the reply's value.
                    sharedPreferences.edit().putString("medTransRemSeconds", response.body().getMedTransRemSeconds()).commit();
                    // Uploads and the view use the reply's id for the saved document, not this
                    // fragment's filledDocID.
                    uploadRecordings(response.body().getFilledDocID(), email);
                } else {
                    Toast.makeText(getContext(), "Could't save your document!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                dialog.dismiss();
                Log.e(TAG, t.toString());
            }
        });
    }

    /** Uploads each recording, then opens the saved document once every upload is answered. */
    private void uploadRecordings(final String savedDocID, String email) {
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        final List<File> files = new ArrayList<>();
        for (String varID : varIDList) {
            // Same test as in saveFilledDocument, so the files uploaded match the variables whose
            // value was sent as "<varID>.mp3".
            if (!textInputs.containsKey(varID) && recording(varID).exists()) {
                files.add(recording(varID));
            }
        }
        // A one-element array lets the anonymous callbacks count down. Retrofit on Android runs
        // the callbacks on the main thread, so each decrement happens in turn.
        final int[] pending = {files.size()};
        // With no recordings the document opens at once and the loop below does nothing.
        if (files.isEmpty()) {
            openDocument(savedDocID);
        }
        for (File file : files) {
            // For example, saved id 90 and file 5.mp3 give "90_5.mp3", sent both as the part's
            // file name and as a text field.
            String fileName = savedDocID + "_" + file.getName();
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("uploaded_file", fileName,
                    RequestBody.create(MediaType.parse("audio/mpeg"), file));
            Call<APIResponse> call = apiInterface.uploadImageWithUsername("uploadRecording", filePart,
                    RequestBody.create(MediaType.parse("text/plain"), fileName),
                    RequestBody.create(MediaType.parse("text/plain"), email));
            call.enqueue(new Callback<APIResponse>() {
                @Override
                public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                    Log.d(TAG, String.valueOf(response.body()));
                    // Success and failure both count down. With 3 files, the document opens after
                    // the third answer even if an upload failed.
                    if (--pending[0] == 0) {
                        openDocument(savedDocID);
                    }
                }

                @Override
                public void onFailure(Call<APIResponse> call, Throwable t) {
                    Log.e(TAG, t.toString());
                    // A failed upload still counts, so the form always moves on once every call
                    // has answered.
                    if (--pending[0] == 0) {
                        openDocument(savedDocID);
                    }
                }
            });
        }
    }

    private void openDocument(String savedDocID) {
        Bundle bundle = new Bundle();
        bundle.putString("filledDocID", savedDocID);
        // WebViewFragment's Edit reads the document and its template under these names.
        bundle.putString("docID", savedDocID);
        bundle.putString("tempID", tempID);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        // replace removes this form from the container, and Back from the document returns to it.
        // commitAllowingStateLoss lets the commit run from a network callback even after the
        // activity's state has been saved; the transaction may then be lost on restore.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, fragment, "WebViewFragment")
                .addToBackStack("WebViewFragment")
                .commitAllowingStateLoss();
    }
}
