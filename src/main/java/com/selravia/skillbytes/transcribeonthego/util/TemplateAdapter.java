/*
 * A RecyclerView adapter that lists templates from four parallel lists. Each row has view, fill
 * and favourite buttons. View and fill post a fragment transaction that adds a WebViewFragment or
 * FillContractFragment over the fragment tagged "TemplatesFragment" and hides it; fill first
 * clears a folder under the app's external Downloads directory. The favourite toggle sends an add
 * or remove request through Retrofit, and a successful reply stores the server's favourite id list
 * under "favTempIds". onBindViewHolder reads that list back to pick each row's heart, and the
 * passed Context must be an AppCompatActivity because the transactions cast it.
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

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {
    private static final String TAG = TemplateAdapter.class.getSimpleName();

    public Context context;
    private String email;

    FragmentActivity listener;

    /**
     * These lists are read by the same index, so entry i of each describes one template. The item
     * count comes from docNameList, so the other three must be at least as long.
     */
    private List<String> docIDList;
    private List<String> docNameList;
    private List<String> docDescList;
    private List<String> docDateTimeList;
    /**
     * Folder name joined under the external Downloads directory; that folder is deleted before a
     * contract form opens.
     */
    private static final String IMAGE_DIRECTORY = "/TranscribeOnTheGo";

    /**
     * Request body for the favourite calls, rebuilt on each call.
     */
    private HashMap<String, String> docMap = null;

    SharedPreferences sharedPreferences;
    /**
     * Comma separated favourite ids as last read from preferences during a bind.
     */
    String favTempIds;
    /**
     * Replaced with a new Handler on each view or fill click. Posting through it runs the
     * transaction after the click handler has returned.
     */
    private Handler mHandler;

    /**
     * Caches the row's child views once, so binds don't repeat findViewById.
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


    /**
     * Keeps the given list references as they are.
     */
    public TemplateAdapter(List<String> docIDList, List<String> docNameList, List<String> docDescList, List<String> docDateTimeList, Context context, String email) {
        this.docIDList = docIDList;
        this.docNameList = docNameList;
        this.docDescList = docDescList;
        this.docDateTimeList = docDateTimeList;
        this.context = context;
        this.email = email;
        // The keys "favTempIds" and "email" are read from this file.
        sharedPreferences = context.getSharedPreferences("PaperFreeContracts", Context.MODE_PRIVATE);
    }

    @Override
    public TemplateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.templates_recycler_view_row, parent, false);

        return new ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // For id "12" the first line reads "ID: 12 | Added Date: " followed by that row's date
        // string.
        holder.docID.setText("ID: " + docIDList.get(position) + " | Added Date: " + docDateTimeList.get(position));
        holder.docName.setText(docNameList.get(position));
        holder.docDesc.setText(docDescList.get(position));

        // Read again on every bind, so ids saved by the favourite callbacks show up the next time
        // a row binds. For example "3,12,40" splits into "3", "12" and "40"; whole ids are
        // compared, so a row with id "1" does not match "12".
        favTempIds = sharedPreferences.getString("favTempIds", null);
        // A null value means no favourites are stored yet, so every row starts with an empty
        // heart; otherwise it lists the ids comma separated. Both branches must set the drawable
        // and checked state because holders are recycled and keep the previous row's values.
        if (favTempIds != null && Arrays.asList(favTempIds.split(",")).contains(docIDList.get(position))) {
            holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.heart));
            holder.favBtn.setChecked(true);
        } else {
            holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.empty_heart));
            holder.favBtn.setChecked(false);
        }

        holder.viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "My Index Is: " + String.valueOf(position));
                // The Handler is created on the click's thread, the main thread, so the posted
                // runnable runs there too.
                mHandler = new Handler();
                Bundle args = new Bundle();
                args.putString("docID", docIDList.get(position));
                args.putString("parent", "TemplatesFragment");
                final WebViewFragment fragment = new WebViewFragment();

                fragment.setArguments(args);

                Runnable pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction fragmentTransaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

                        // The new fragment is added, not swapped in, so TemplatesFragment stays in
                        // the manager and is only hidden. The back stack entry undoes both the add
                        // and the hide when the user goes back.
                        fragmentTransaction.add(R.id.fragment_placeholder, fragment, "WebViewFragment");
                        fragmentTransaction.addToBackStack("WebViewFragment");
                        fragmentTransaction.hide(((AppCompatActivity)context).getSupportFragmentManager().findFragmentByTag("TemplatesFragment"));
                        // Unlike commit, this does not throw if the activity has already saved its
                        // state. The transaction can then be lost on restore.
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                };
                mHandler.post(pendingRunnable);
            }
        });

        holder.fillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "My Index Is: " + String.valueOf(position));
                mHandler = new Handler();
                Bundle args = new Bundle();
                args.putString("docID", docIDList.get(position));

                // Removes files left in this folder by an earlier fill before the new fill
                // fragment opens.
                deleteRecursive(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + IMAGE_DIRECTORY));

                final FillContractFragment fragment = new FillContractFragment();

                fragment.setArguments(args);

                Runnable pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction fragmentTransaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

                        fragmentTransaction.add(R.id.fragment_placeholder, fragment, "FillContractFragment");
                        fragmentTransaction.addToBackStack("FillContractFragment");
                        fragmentTransaction.hide(((AppCompatActivity)context).getSupportFragmentManager().findFragmentByTag("TemplatesFragment"));
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                };
                mHandler.post(pendingRunnable);
            }
        });

        holder.favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its checked state before onClick runs, so isChecked is the
                // state the user just chose. The heart changes at once, before the server answers.
                if (holder.favBtn.isChecked()) {
                    holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.heart));
                    addToFavoriteTemplate(docIDList.get(position));
                }
                else {
                    holder.favBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.empty_heart));
                    removeFromFavoriteTemplate(docIDList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // docNameList alone decides how many rows exist.
        return docNameList.size();
    }

    /**
     * Goes depth first because File.delete only removes empty directories, so the children must go
     * first. On a path that doesn't exist, isDirectory is false and delete just returns false.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * The email sent is the one stored in preferences under "email", not the email field passed to
     * the constructor.
     */
    private void addToFavoriteTemplate(String doc_id) {
        docMap = new HashMap<String, String>();
        docMap.put("fav_temp_id", doc_id);
        docMap.put("email", sharedPreferences.getString("email", null).toString());

        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        // The action name picks the server operation and the map supplies its parameters.
        Call<APIResponse> call = apiService.apiCallWithStringMap("addToFavoriteTemplate", docMap);

        Log.e(TAG, call.request().url().toString());

        // The request runs in the background, and Retrofit on Android delivers these callbacks on
        // the main thread, so Toasts and notifyDataSetChanged may be called directly.
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // Success needs a body whose status string is exactly "true". The server's
                // returned id list then replaces the stored one, so preferences follow the server
                // instead of a local edit.
                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(context,"Successfully added to your favorites!",Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("favTempIds", response.body().getFavTempIds());
                    // commit writes to disk before returning, so a bind right after this reads the
                    // new list.
                    editor.commit();
                    Log.d(TAG, response.body().toString());
                } else {
                    Toast.makeText(context,"Could't get data from server!",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // Nothing was saved, so the hearts are bound again from the stored favourites.
                Toast.makeText(context,"Could't get data from server!",Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Mirrors addToFavoriteTemplate and differs only in the action name and the success message.
     */
    private void removeFromFavoriteTemplate(String doc_id) {
        docMap = new HashMap<String, String>();
        docMap.put("fav_temp_id", doc_id);
        docMap.put("email", sharedPreferences.getString("email", null).toString());

        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        Call<APIResponse> call = apiService.apiCallWithStringMap("removeFromFavoriteTemplate", docMap);

        Log.e(TAG, call.request().url().toString());

        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // As with adding, the server's reply becomes the stored favourite list, which now
                // lacks this id.
                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals("true")) {
                    Toast.makeText(context,"Successfully removed from your favorites!",Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("favTempIds", response.body().getFavTempIds());
                    editor.commit();
                    Log.d(TAG, response.body().toString());
                } else {
                    Toast.makeText(context,"Could't get data from server!",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // Nothing was saved, so the hearts are bound again from the stored favourites.
                Toast.makeText(context,"Could't get data from server!",Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
            }
        });
    }
}
