/*
 * Lists template search results from four parallel lists, one entry per row, with view, fill and
 * favourite controls on each row. View and fill each post a fragment transaction that adds a
 * WebViewFragment or FillContractFragment over the fragment tagged "SearchTemplateFragment" and
 * hides that fragment. Favourites are kept in the "PaperFreeContracts" preferences under
 * "favTempIds" as one comma-separated string of IDs. Binding reads that string to set each heart
 * toggle. A toggle click sends an add or remove call through Retrofit, and a "true" status
 * overwrites the stored string with the server's list.
 */
package com.selravia.skillbytes.transcribeonthego.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.api.APIClient;
import com.selravia.skillbytes.transcribeonthego.api.APIInterface;
import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.fragments.FillContractFragment;
import com.selravia.skillbytes.transcribeonthego.fragments.WebViewFragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchTemplateAdapter extends RecyclerView.Adapter<SearchTemplateAdapter.ViewHolder> {

    private static final String TAG = TemplateAdapter.class.getSimpleName();

    /**
     * The four lists are indexed by the row position, and row count comes from docNameList, so the
     * other three must each be at least that long.
     */
    private List<String> docIDList, docNameList, docDescList, docDateTimeList;
    public Context context;
    FragmentActivity listener;
    private String email;
    /**
     * Rebuilt on each favourite call, so it only ever holds the parameters of the latest request.
     */
    private HashMap<String, String> docMap = null;
    private Handler mHandler;
    /**
     * Refreshed from preferences on every bind rather than cached, so a list stored by a finished
     * favourite call shows on the next bind.
     */
    String favTempIds;
    private Snackbar snackbar;

    SharedPreferences sharedPreferences;

    public SearchTemplateAdapter(List<String> docIDList, List<String> docNameList, List<String> docDescList, List<String> docDateTimeList, Context context, String email) {
        this.docIDList = docIDList;
        this.docNameList = docNameList;
        this.docDescList = docDescList;
        this.docDateTimeList = docDateTimeList;
        this.context = context;
        this.email = email;

        // Both the favourite IDs and the user's email used in favourite requests are read from
        // this preferences file.
        sharedPreferences = context.getSharedPreferences("PaperFreeContracts", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.templates_recycler_view_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.docID.setText("ID: " + docIDList.get(position) + " | Added Date: " + docDateTimeList.get(position));
        holder.docName.setText(docNameList.get(position));
        holder.docDesc.setText(docDescList.get(position));
        // For a stored "12,7,30" and row ID "7", the split gives ["12","7","30"] and the match
        // checks the heart; ID "17" does not match because whole entries are compared, not
        // substrings.
        favTempIds = sharedPreferences.getString("favTempIds", null);
        if(favTempIds!=null && Arrays.asList(favTempIds.split(",")).contains(docIDList.get(position))){
            // Both the drawable and the checked state are set, because the click handler below
            // reads isChecked to decide between add and remove.
            holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.heart));
            holder.favBtn.setChecked(true);
        } else {
            holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.empty_heart));
            holder.favBtn.setChecked(false);
        }
        holder.viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "My Index Is: " + String.valueOf(position));
                mHandler = new Handler();
                Bundle mBundle = new Bundle();
                mBundle.putString("docID", docIDList.get(position));
                // The "parent" key is set here but, unlike the fill button, no template ID key
                // beyond docID is passed.
                mBundle.putString("parent", "TemplatesFragment");
                final WebViewFragment fragment = new WebViewFragment();
                fragment.setArguments(mBundle);
                Runnable mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // show the template on top of the hidden search list
                        FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.add(R.id.fragment_placeholder, fragment, "WebViewFragment");
                        fragmentTransaction.addToBackStack("WebViewFragment");
                        fragmentTransaction.hide(((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("SearchTemplateFragment"));
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                };
                mHandler.post(mPendingRunnable);
            }
        });

        holder.fillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "My Index Is: " + String.valueOf(position));
                mHandler = new Handler();
                Bundle mBundle = new Bundle();
                // FillContractFragment gets only the template ID; it is added with its own tag and
                // back stack name so Back returns to the hidden search list.
                mBundle.putString("docID", docIDList.get(position));
                final FillContractFragment fragment = new FillContractFragment();
                fragment.setArguments(mBundle);
                Runnable mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // show the fill form on top of the hidden search list
                        FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.add(R.id.fragment_placeholder, fragment, "FillContractFragment");
                        fragmentTransaction.addToBackStack("FillContractFragment");
                        fragmentTransaction.hide(((AppCompatActivity)context).getSupportFragmentManager().findFragmentByTag("SearchTemplateFragment"));
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                };
                // Posting to the main looper delays the transaction until after this click has
                // been handled.
                mHandler.post(mPendingRunnable);
            }
        });

        holder.favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ToggleButton flips its checked state before calling the listener, so isChecked
                // here is the new state: checked means the user just marked the template as a
                // favourite.
                if(holder.favBtn.isChecked()){
                    holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.heart));
                    addToFavoriteTemplate(docIDList.get(position));
                } else {
                    holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.empty_heart));
                    removeFromFavoriteTemplate(docIDList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Item count is taken from the names list.
        return docNameList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView docID, docName, docDesc;
        public Button viewBtn, fillBtn;
        public ToggleButton favBtn;

        public ViewHolder(View view) {
            super(view);

            docID = view.findViewById(R.id.doc_id);
            docName = view.findViewById(R.id.doc_name);
            docDesc = view.findViewById(R.id.doc_desc);
            viewBtn = view.findViewById(R.id.btn_view);
            fillBtn = view.findViewById(R.id.btn_fill);
            favBtn = view.findViewById(R.id.btn_fav);
        }
    }

    /**
     * Sends the template ID and stored email to the "addToFavoriteTemplate" endpoint without
     * waiting, and the result arrives later on the callback. The heart has already been switched
     * on before the call, so the UI changes first.
     */
    private void addToFavoriteTemplate(final String docId) {
        docMap = new HashMap<>();
        docMap.put("fav_temp_id", docId);
        // The email comes from preferences, not from the email passed to the constructor.
        docMap.put("email", sharedPreferences.getString("email", null).toString());

        final Call<APIResponse> call = APIClient.getClient().create(APIInterface.class).apiCallWithStringMap("addToFavoriteTemplate", docMap);
        // Logs the full request URL, including the query built from docMap, at error level.
        Log.e(TAG, call.request().url().toString());

        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // Success requires a body whose status is exactly the string "true"; any other
                // status, a null body or a null status all show the error toast and store nothing.
                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(context, "Successfully added to your favorites!", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The server's whole favourite list replaces the stored one instead of
                    // appending to it; commit writes at once, so the next bind sees the new list.
                    editor.putString("favTempIds", response.body().getFavTempIds()).commit();
                    Log.d(TAG, response.body().toString());
                } else {
                    Toast.makeText(context, "Could't get data from server!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // Nothing was saved, so the toggles are bound again from the stored favourites.
                Toast.makeText(context, "Could't get data from server!", Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Mirrors addToFavoriteTemplate against the "removeFromFavoriteTemplate" endpoint; here the
     * heart has already been switched off before the request is sent.
     */
    private void removeFromFavoriteTemplate(final String docId) {
        docMap = new HashMap<>();
        docMap.put("fav_temp_id", docId);
        docMap.put("email", sharedPreferences.getString("email", null).toString());

        final Call<APIResponse> call = APIClient.getClient().create(APIInterface.class).apiCallWithStringMap("removeFromFavoriteTemplate", docMap);
        Log.e(TAG, call.request().url().toString());

        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(context, "Successfully removed from your favorites!", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The returned list no longer holds this ID, so on the next bind the split and
                    // match in onBindViewHolder leave the heart empty.
                    editor.putString("favTempIds", response.body().getFavTempIds()).commit();
                    Log.d(TAG, response.body().toString());
                } else {
                    Toast.makeText(context, "Could't get data from server!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // Nothing was saved, so the toggles are bound again from the stored favourites.
                Toast.makeText(context, "Could't get data from server!", Toast.LENGTH_LONG).show();
                // Rebinding every row resets each toggle from the string in preferences, which
                // this failed call never changed.
                notifyDataSetChanged();
            }
        });
    }
}
