/*
 * Shows the login screen by posting, from onCreate, a fragment transaction that puts a
 * LoginFragment into the placeholder container and onto the back stack. If that setup throws,
 * reportException posts a crash report to the server and shows a toast. The crash report holds the
 * device's manufacturer, model and SDK level plus the exception's message and stack trace. The
 * back button pops fragments only while more than one is on the stack.
 */
package com.selravia.skillbytes.transcribeonthego.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.api.APIClient;
import com.selravia.skillbytes.transcribeonthego.api.APIInterface;
import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.fragments.LoginFragment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity extends AppCompatActivity {
    private Handler mHandler;
    /**
     * Replaced with a new map on every crash report, so it only ever holds the fields of the
     * latest one.
     */
    private HashMap<String, String> excepMap = null;
    private static final String TAG = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_login);


            // The no-argument Handler binds to the current thread's looper, which is the main
            // thread inside onCreate. Posting therefore runs the transaction later from the main
            // message queue, after onCreate has returned.
            mHandler = new Handler();
            Runnable mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // update the main content by replacing fragments
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    ft.replace(R.id.fragment_placeholder, new LoginFragment(), "Login");
                    // With this first entry the back stack count is one, the floor below which
                    // onBackPressed won't pop.
                    ft.addToBackStack("Login");
                    // Unlike commit, this doesn't throw if the activity's state was saved before
                    // the posted runnable ran, but the change may then be lost when state is
                    // restored.
                    ft.commitAllowingStateLoss();
                }
            };
            mHandler.post(mPendingRunnable);
        } catch (Exception e) {
            reportException("Login Activity", e);
        }
    }

    @Override
    public void onBackPressed() {
            // super.onBackPressed is never called. With one entry left, for example only the login
            // fragment, a back press does nothing and the activity stays open.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStack();
            }
    }
    /**
     * The report is only enqueued here, so the toast shows at once, before any server answer
     * arrives.
     */
    private void reportException(String where, Exception e) {
        sendExceptionEmail(e);
        Toast.makeText(this, "Exception occured in " + where + ", Please try again", Toast.LENGTH_LONG).show();
    }

    private void sendExceptionEmail(Exception e) {
        String stackTrace;
        Writer stackRawWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackRawWriter);
        // Writes the full trace, including causes, into the StringWriter so it can be sent as one
        // string.
        e.printStackTrace(printWriter);
        stackTrace = stackRawWriter.toString();
        excepMap = new HashMap<>();
        excepMap.put("manufacturer", Build.MANUFACTURER);
        excepMap.put("model", Build.MODEL);
        excepMap.put("version", String.valueOf(Build.VERSION.SDK_INT));
        excepMap.put("message", e.getMessage());
        excepMap.put("stacktrace", stackTrace);

        Retrofit retrofit = APIClient.getClient();
        APIInterface apiInterface = retrofit.create(APIInterface.class);
        // The request name goes in the rquest query parameter, and the map is sent as the JSON
        // body through the Gson converter.
        Call<APIResponse> call = apiInterface.apiCallWithStringMap("sendExceptionEmail", excepMap);
        Log.e(TAG, call.request().url().toString());
        // enqueue returns immediately. The callbacks run later, and on Android Retrofit delivers
        // them on the main thread, so the toast below can be shown there.
        call.enqueue(new retrofit2.Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // A null body, as with an HTTP error status or an empty reply, ends the callback
                // silently.
                if (response.body() == null) {
                    return;
                }
                Log.d(TAG, response.body().toString());
                // Only an exact "true" status confirms delivery; any other value, or none, shows
                // nothing.
                if (response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(getApplicationContext(), "Successfully sent crash report ", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }
}
