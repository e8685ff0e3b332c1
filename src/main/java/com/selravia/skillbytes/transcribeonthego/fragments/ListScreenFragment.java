/*
 * Serves as the base for list screens: a subclass names the request and builds the adapter.
 * onViewCreated sets up the shared list layout and either loads at once or waits for the search
 * button. load sends the stored email, plus any keyword, under request(). On a "true" reply it
 * sets the adapter from adapterFor, passing the same email. Each load replaces the adapter, so a
 * new search replaces the earlier results instead of adding to them.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.api.APIClient;
import com.selravia.skillbytes.transcribeonthego.api.APIInterface;
import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.Config;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A list screen filled from one request sent with the stored email. The search screens add a
 * keyword field, and send the request only when it is filled.
 */
public abstract class ListScreenFragment extends Fragment {
    private static final String TAG = ListScreenFragment.class.getSimpleName();
    protected RecyclerView recyclerView;
    /**
     * Rebuilt on every load, so a keyword from an earlier search never carries over.
     */
    private HashMap<String, String> map = null;

    /** The request that fills this list. */
    protected abstract String request();

    /** The adapter that shows the answer's lists. */
    protected abstract RecyclerView.Adapter<?> adapterFor(APIResponse body, String email);

    /** True for the screens that search by keyword. */
    protected boolean searches() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Non-search screens load each time the view is created, including when the screen comes
        // back from the back stack.
        if (!searches()) {
            load(null);
            return;
        }
        final EditText etKeyword = view.findViewById(R.id.et_keyword);
        // The keyword row is made visible only for screens that search.
        view.findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty checks length only, so a keyword of spaces is still sent.
                if (TextUtils.isEmpty(etKeyword.getText())) {
                    Toast.makeText(getContext(), "Please enter a keyword!", Toast.LENGTH_SHORT).show();
                } else {
                    load(etKeyword.getText().toString());
                }
            }
        });
    }

    private void load(String keyword) {
        // Read on every load, so the email stored at the latest login is used.
        final String email = getActivity().getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE)
                .getString("email", null);
        map = new HashMap<>();
        map.put("email", email);
        if (keyword != null) {
            map.put("keyword", keyword);
        }
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Call<APIResponse> call = apiInterface.apiCallWithStringMap(request(), map);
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
                    // Any earlier adapter is dropped. The email is the same one sent with the
                    // request.
                    recyclerView.setAdapter(adapterFor(response.body(), email));
                } else {
                    Toast.makeText(getContext(), "Could't get data from server!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // A network failure is only logged; the list keeps whatever it showed before.
                Log.e(TAG, t.toString());
            }
        });
    }
}
