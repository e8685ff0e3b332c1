/*
 * Shows favorite templates as rows, each with view, fill and heart buttons, backed by four
 * parallel lists read at the same index and counted by docNameList. View and fill each post a
 * fragment transaction that adds a WebViewFragment or a FillContractFragment over the hidden
 * fragment tagged FavoriteTemplateFragment; fill first clears old files from a download subfolder.
 * Toggling the heart sends an add or remove request through Retrofit, and each success stores the
 * server's favorite ids in preferences. A confirmed removal also drops the row from all four
 * lists, and a failed one redraws the rows.
 */
package com.selravia.skillbytes.transcribeonthego.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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

import java.io.File;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoriteTemplateAdapter extends RecyclerView.Adapter<FavoriteTemplateAdapter.ViewHolder> {
    private static final String TAG = FavoriteTemplateAdapter.class.getSimpleName();
    SharedPreferences sharedPreferences;
    public Context context;
    FragmentActivity listener;
    private List<String> docNameList;
    private List<String> docDateTimeList;
    private List<String> docIDList;
    private List<String> docDescList;
    /**
     * Read only by deleteRecursive, to keep files whose names contain it.
     */
    private String email;
    /**
     * Request body for the latest favorite call; a new map is built for each call.
     */
    private HashMap<String, String> docMap = null;
    private Snackbar snackbar;
    String favTempIds;
    private Handler mHandler;
    /**
     * Subfolder of the app's external Downloads directory that is cleared before a fill form
     * opens.
     */
    private static final String IMAGE_DIRECTORY = "/RoomingHouseServices";

    /**
     * Keeps the caller's lists by reference, so the removals in removeFromFavoriteTemplate also
     * shrink the caller's lists.
     */
    public FavoriteTemplateAdapter(List<String> docIDList, List<String> docNameList, List<String> docDescList,
                                   List<String> docDateTimeList, Context context, String email) {
        this.docIDList = docIDList;
        this.docNameList = docNameList;
        this.docDescList = docDescList;
        this.docDateTimeList = docDateTimeList;
        this.context = context;
        this.email = email;
        sharedPreferences = context.getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE);
    }

    @Override
    public FavoriteTemplateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_templates_recycler_view_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FavoriteTemplateAdapter.ViewHolder holder, final int position) {
        // For id "7" and date "d" the label reads "ID: 7 | Added Date: d".
        holder.docID.setText("ID: " + docIDList.get(position) + " | Added Date: " + docDateTimeList.get(position));
        holder.docName.setText(docNameList.get(position));
        holder.docDesc.setText(docDescList.get(position));
        favTempIds = sharedPreferences.getString("favTempIds", null);

        // Every bound row starts checked with a filled heart, which also resets a recycled holder
        // that an earlier tap left unchecked.
        holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.heart));
        holder.favBtn.setChecked(true);

        holder.viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "My Index Is: " + String.valueOf(position));
                mHandler = new Handler();
                Bundle bundle = new Bundle();
                bundle.putString("docID", docIDList.get(position));
                // The parent value names the favorites screen, while the hidden fragment below is
                // looked up by the tag FavoriteTemplateFragment.
                bundle.putString("parent", "TemplatesFragment");
                final WebViewFragment fragment = new WebViewFragment();
                fragment.setArguments(bundle);
                Runnable mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // show the web view on top of the hidden favorites list
                        FragmentTransaction fragmentTransaction =
                                ((AppCompatActivity) context).
                                        getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        fragmentTransaction.add(R.id.fragment_placeholder, fragment, "WebViewFragment");
                        fragmentTransaction.addToBackStack("WebViewFragment");
                        // Popping the back stack undoes this hide together with the add.
                        fragmentTransaction.hide(((AppCompatActivity) context).
                                getSupportFragmentManager().findFragmentByTag("FavoriteTemplateFragment"));
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                };
                // The handler is made on the main thread, so the transaction runs on a later
                // main-looper pass instead of inside the click.
                mHandler.post(mPendingRunnable);
            }
        });

        holder.fillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "My Index Is: " + String.valueOf(position));
                mHandler = new Handler();
                Bundle bundle = new Bundle();
                bundle.putString("docID", docIDList.get(position));
                bundle.putString("tempName", docNameList.get(position));
                final FillContractFragment fragment = new FillContractFragment();
                fragment.setArguments(bundle);
                // Cleared on the click itself, before the transaction is posted, so the old files
                // are gone before the form is added.
                File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) +
                        File.separator + IMAGE_DIRECTORY);
                deleteRecursive(directory);
                Runnable mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // show the fill form on top of the hidden favorites list
                        FragmentTransaction fragmentTransaction =
                                ((AppCompatActivity) context).
                                        getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        fragmentTransaction.add(R.id.fragment_placeholder, fragment, "FillContractFragment");
                        fragmentTransaction.addToBackStack("FillContractFragment");
                        fragmentTransaction.hide(((AppCompatActivity) context).
                                getSupportFragmentManager().findFragmentByTag("FavoriteTemplateFragment"));
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                };
                mHandler.post(mPendingRunnable);
            }
        });

        holder.favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its checked state before calling the click listener, so
                // checked here means the tap has just marked the template as a favorite.
                if (holder.favBtn.isChecked()) {
                    holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.heart));
                    // CALL FOR FAVORITE TEMPLATE
                    addToFavoriteTemplate(docIDList.get(position));
                } else {
                    holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.empty_heart));
                    // CALL FOR REMOVE FAVORITE TEMPLATE
                    removeFromFavoriteTemplate(docIDList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Only docNameList is measured; the other three lists are read at the same indexes.
        return docNameList.size();
    }

    // Deletes all files below the given path except those whose name contains the user's email
    void deleteRecursive(File fileOrDirectory) {
        // Recurses into children first; directories are never deleted themselves, because only
        // entries that are files get removed.
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            // An empty or unreadable directory gives nothing to recurse into.
            if (children == null || children.length == 0) {
            } else {
                File[] files = fileOrDirectory.listFiles();
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        // With email "x", a file named "x_1.pdf" stays and "1.pdf" is deleted.
        if (fileOrDirectory.isFile() && !fileOrDirectory.getName().contains(email))
            fileOrDirectory.delete();
    }


    /**
     * Posts the template id and the stored email to the addToFavoriteTemplate endpoint. On success
     * it stores the returned favorite ids; otherwise it shows a toast. A failed call is only
     * logged, so the heart stays filled.
     */
    private void addToFavoriteTemplate(String fav_temp_id) {
        docMap = new HashMap<>();
        docMap.put("fav_temp_id", fav_temp_id);
        docMap.put("email", sharedPreferences.getString("email", null).toString());

        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Call<APIResponse> call = apiInterface.apiCallWithStringMap("addToFavoriteTemplate", docMap);
        Log.e(TAG, call.request().url().toString());
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, where toasts and adapter refreshes belong.
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // Success requires a body whose status is the string "true"; any other response
                // takes the error branch.
                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(context, "Successfully added to your favorites!",
                            Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("favTempIds", response.body().getFavTempIds());
                    // The server's id string replaces the stored favTempIds as a whole.
                    editor.commit();
                    Log.d(TAG, response.body().toString());
                } else {
                    Toast.makeText(context, "Could't get data from server!",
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
     * Sends the same fields as the add to the removeFromFavoriteTemplate endpoint; the id is final
     * because the callback finds the row by it.
     */
    private void removeFromFavoriteTemplate(final String fav_temp_id) {
        docMap = new HashMap<>();
        docMap.put("fav_temp_id", fav_temp_id);
        docMap.put("email", sharedPreferences.getString("email", null).toString());

        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Call<APIResponse> call = apiInterface.apiCallWithStringMap("removeFromFavoriteTemplate", docMap);
        Log.e(TAG, call.request().url().toString());
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(context, "Successfully removed from your favorites!",
                            Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("favTempIds", response.body().getFavTempIds());
                    editor.commit();
                    // Found by id, as an earlier removal may have moved the row.
                    int pos = docIDList.indexOf(fav_temp_id);
                    // The same index is removed from all four lists so they stay aligned row by
                    // row.
                    docIDList.remove(pos);
                    docDateTimeList.remove(pos);
                    docNameList.remove(pos);
                    docDescList.remove(pos);
                    // Refreshes every row because each row after the removed one shifts up by one
                    // position.
                    notifyDataSetChanged();
                    Log.d(TAG, response.body().toString());
                } else {
                    Toast.makeText(context, "Could't get data from server!",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // The favourite is kept, so its row is bound again with a filled heart.
                Toast.makeText(context, "Could't get data from server!",
                        Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds one row's views; favBtn is a ToggleButton, so its checked state carries the favorite
     * choice between taps.
     */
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
}
