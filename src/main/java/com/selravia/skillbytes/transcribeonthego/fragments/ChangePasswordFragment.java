/*
 * Lets a signed-in user change their password. After the view is created, the button is wired to
 * validate three fields. If they pass, it posts the stored email with the old and new passwords as
 * a changePassword request. A progress dialog covers the request and is dismissed on every path: a
 * failed check, a reply or a network failure. An exception while wiring the view is sent as a
 * crash report through sendExceptionEmail.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.api.APIClient;
import com.selravia.skillbytes.transcribeonthego.api.APIInterface;
import com.selravia.skillbytes.transcribeonthego.api.APIResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChangePasswordFragment extends Fragment {
    private Handler mHandler;
    /**
     * Current password, new password, and the repeat of the new password, bound in onViewCreated.
     */
    private EditText etNewPassword, etPasswordAgain, etOldPassword;
    private Button btnChangePassword;
    FragmentActivity listener;
    /**
     * Shared by the change request and sendExceptionEmail. Each of them replaces it with a new map
     * before filling it.
     */
    private HashMap<String, String> map = null;
    private static final String TAG = ChangePasswordFragment.class.getSimpleName();
    /**
     * Replaced on every click, so callbacks dismiss the dialog of the most recent click.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            mHandler = new Handler();

            // getView() returns the view passed to this method, since onCreateView has already
            // returned it.
            etOldPassword = getView().findViewById(R.id.currentPassword);
            etNewPassword = getView().findViewById(R.id.newPassword);
            etPasswordAgain = getView().findViewById(R.id.newPasswordAgain);
            btnChangePassword = getView().findViewById(R.id.btn_changePassword);

            btnChangePassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Displaying a progress dialog
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage("Changing your password, please wait.");
                    dialog.show();
                    // The dialog is shown before validation, so every early exit must dismiss it.
                    // TextUtils.isEmpty treats an empty field as missing; a field of only spaces
                    // passes.
                    if (TextUtils.isEmpty(etOldPassword.getText()) || TextUtils.isEmpty(etNewPassword.getText()) || TextUtils.isEmpty(etPasswordAgain.getText())) {
                        dialog.dismiss();
                        Toast.makeText(getContext(), "All password fields are required!", Toast.LENGTH_SHORT).show();
                    } else if (!(etNewPassword.getText().toString().equals(etPasswordAgain.getText().toString()))) {
                        dialog.dismiss();
                        Toast.makeText(getContext(), "Password doesn't match!", Toast.LENGTH_SHORT).show();
                    } else {
// Create a hashmap to fill the password change details for POST request
                        map = new HashMap<>();

                        // The email is read from the app's private preferences. If it was never
                        // stored, getString returns null and the request carries a null email.
                        SharedPreferences pref = getActivity().getSharedPreferences("PaperFreeContracts", Context.MODE_PRIVATE);

                        map.put("email", pref.getString("email", null));
                        map.put("oldPassword", etOldPassword.getText().toString());
                        map.put("newPassword", etNewPassword.getText().toString());
                        Retrofit retrofit = APIClient.getClient();
                        APIInterface apiInterface = retrofit.create(APIInterface.class);

// Calling the API
                        Call<APIResponse> call = apiInterface.apiCallWithStringMap("changePassword", map);
                        Log.e(TAG, call.request().url().toString());
                        // The request runs in the background; the button can be pressed again
                        // meanwhile, starting another request and dialog.
                        call.enqueue(new Callback<APIResponse>() {
                            @Override
                            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                                // Dismissed before the context check, so the dialog closes even if
                                // the user has already left the screen.
                                dialog.dismiss();
                                // The user may have left this screen before the answer came.
                                if (getContext() == null) {
                                    return;
                                }
                                // String.valueOf is used because the body may be null here, where
                                // calling toString would throw.
                                Log.d(TAG, String.valueOf(response.body()));
                                // Report whether the password was changed. An error status has no body.
                                if (response.body() == null) {
                                    Toast.makeText(getContext(), "Couldn't change your password, please try again!", Toast.LENGTH_LONG).show();
                                } else if (response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                                    Toast.makeText(getContext(), "Successfully changed your password!", Toast.LENGTH_LONG).show();
                                } else {
                                    // Every non-"true" status, including a missing one, is
                                    // reported as a wrong current password.
                                    Toast.makeText(getContext(), "Current password is wrong!", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<APIResponse> call, Throwable t) {
                                dialog.dismiss();
                                Log.e(TAG, t.toString());
                                // Skips the toast once the fragment is detached and has no
                                // context.
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), "Couldn't change your password, please try again!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }
            });

        } catch (Exception e) {
            // Only failures while wiring the view land here; exceptions inside the click handler
            // or callbacks are not caught by this block.
            reportException("Change Password", e);
        }

    }

    /**
     * The toast shows at once, while the crash report is still on its way.
     */
    private void reportException(String where, Exception e) {
        sendExceptionEmail(e);
        Toast.makeText(getContext(), "Exception occured in " + where + ", Please try again", Toast.LENGTH_LONG).show();
    }

    private void sendExceptionEmail(Exception e) {
        String stackTrace;
        Writer stackRawWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackRawWriter);
        e.printStackTrace(printWriter);
        stackTrace = stackRawWriter.toString();
        // Overwrites any change-password map still held in the shared field.
        map = new HashMap<>();
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("version", String.valueOf(Build.VERSION.SDK_INT));
        map.put("message", e.getMessage());
        map.put("stacktrace", stackTrace);

        Retrofit retrofit = APIClient.getClient();
        APIInterface apiInterface = retrofit.create(APIInterface.class);
        // Uses the same endpoint as the password change, with the rquest value
        // "sendExceptionEmail".
        Call<APIResponse> call = apiInterface.apiCallWithStringMap("sendExceptionEmail", map);
        Log.e(TAG, call.request().url().toString());
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // A null body, from an error status or an empty reply, is ignored without any
                // message.
                if (response.body() == null) {
                    return;
                }
                Log.d(TAG, response.body().toString());
                if (response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(getContext(), "Successfully sent crash report ", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }
}
