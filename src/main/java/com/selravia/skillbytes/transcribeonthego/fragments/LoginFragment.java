/*
 * Checks that both fields are filled, shows a progress dialog and sends "login" with the typed
 * email and password. On a "true" reply it copies four profile fields from the reply into shared
 * preferences, which later screens read, then starts MainActivity. Any other reply, or a network
 * failure, dismisses the dialog and shows a toast, leaving the form as it was. The email later
 * requests send is the one from the reply.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.activities.MainActivity;
import com.selravia.skillbytes.transcribeonthego.api.APIClient;
import com.selravia.skillbytes.transcribeonthego.api.APIInterface;
import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.Config;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Email and password form. A successful "login" stores the user's profile in the
 * "PaperFreeContracts" preferences and starts MainActivity.
 */
public class LoginFragment extends Fragment {
    private EditText etEmail, etPassword;
    private Button btnLogin;
    /**
     * Replaced on each click, so only the current field values are sent.
     */
    private HashMap<String, String> map = null;
    private static final String TAG = LoginFragment.class.getSimpleName();
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etEmail = view.findViewById(R.id.et_email);
        etPassword = view.findViewById(R.id.et_password);
        btnLogin = view.findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only emptiness is checked: whitespace passes and the email's format is not
                // tested.
                if (TextUtils.isEmpty(etEmail.getText()) || TextUtils.isEmpty(etPassword.getText())) {
                    Toast.makeText(getContext(), "Email and password are required!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is shown before the request and dismissed in both callbacks.
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage("Logging in, please wait.");
                dialog.show();
                map = new HashMap<>();
                // Values are sent as typed, without trimming.
                map.put("email", etEmail.getText().toString());
                map.put("password", etPassword.getText().toString());

                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<APIResponse> call = apiInterface.apiCallWithStringMap("login", map);
                Log.e(TAG, call.request().url().toString());
                call.enqueue(new Callback<APIResponse>() {
                    @Override
                    public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                        dialog.dismiss();
                        if (response.body() != null && "true".equals(response.body().getStatus())) {
                            Log.d(TAG, response.body().toString());
                            SharedPreferences.Editor editor = getActivity()
                                    .getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE).edit();
                            // Stored from the reply rather than the typed field, so later requests
                            // send the server's form of the address.
                            editor.putString("email", response.body().getEmail());
                            editor.putString("addedBy", response.body().getAddedBy());
                            // FillContractFragment overwrites this value after each save.
                            editor.putString("medTransRemSeconds", response.body().getMedTransRemSeconds());
                            editor.putString("favTempIds", response.body().getFavTempIds());
                            // commit writes before returning, so MainActivity's screens can read
                            // the values as soon as they start.
                            editor.commit();
                            // Nothing here finishes the host activity, so it stays in the task
                            // beneath MainActivity.
                            startActivity(new Intent(getActivity(), MainActivity.class));
                        } else {
                            Toast.makeText(getContext(), "Login failed, please check your email and password!", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        dialog.dismiss();
                        Log.e(TAG, t.toString());
                        // Unlike the rejected-login toast, this one asks for a retry, since no
                        // answer arrived.
                        Toast.makeText(getContext(), "Login failed, please try again!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
