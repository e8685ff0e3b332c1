/*
 * Shows search results as rows of ID with signed date, name and data text, each with a view
 * button. Clicking the button posts a fragment transaction to the main thread that adds a
 * WebViewFragment over the fragment tagged "SearchFragment" and hides that fragment. The adapter
 * reads its lists only when binding and clicking. It casts the context to AppCompatActivity only
 * at click time, so a context of another kind fails only then.
 */
package com.selravia.skillbytes.transcribeonthego.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.fragments.WebViewFragment;

import java.util.List;

/**
 * Adapter for search results, built from five parallel lists where row i takes entry i from each
 * list.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    private static final String TAG = SearchAdapter.class.getSimpleName();
    public Context context;
    /**
     * Row count comes from docDateTime alone, so the other four lists must each be at least that
     * long, or binding or clicking throws IndexOutOfBoundsException.
     */
    private List<String> docIDList, docNameList, docDateTime, docDatalist, tempIDList;
    /**
     * Replaced by a new Handler on every click; the handler exists only to post the pending
     * transaction.
     */
    private Handler mHandler;

    public SearchAdapter(List<String> docIDList, List<String> docNameList, List<String> docDateTime, List<String> docDatalist, List<String> tempIDList, Context context) {
        this.docIDList = docIDList;
        this.docNameList = docNameList;
        this.docDateTime = docDateTime;
        this.docDatalist = docDatalist;
        this.tempIDList = tempIDList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contracts_recycler_view_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // For entry "42" the first line reads "ID: 42 | Signed Date: " followed by the matching
        // docDateTime entry.
        holder.docID.setText("ID: " + docIDList.get(position) + " | Signed Date: " + docDateTime.get(position));
        holder.docName.setText(docNameList.get(position));
        holder.docData.setText(docDatalist.get(position));
        // A new listener replaces the old one on every bind, so a recycled row never keeps the
        // index of a row it showed before.
        holder.viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "My Index Is: " + String.valueOf(position));
                mHandler = new Handler();
                Bundle mBundle = new Bundle();
                // docID and tempID take the same index as the row, and "parent" names the list
                // that the viewer was opened from.
                mBundle.putString("docID", docIDList.get(position));
                mBundle.putString("tempID", tempIDList.get(position));
                mBundle.putString("parent", "SearchFragment");
                final WebViewFragment fragment = new WebViewFragment();
                fragment.setArguments(mBundle);
                Runnable mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // show the document on top of the hidden search list
                        FragmentTransaction fragmentTransaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                        // Must come before add and hide so that the fade animations apply to both
                        // operations.
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        // add keeps the search fragment alive rather than replacing it, so its
                        // list and scroll position survive; addToBackStack lets Back undo both the
                        // add and the hide.
                        fragmentTransaction.add(R.id.fragment_placeholder, fragment, "WebViewFragment");
                        fragmentTransaction.addToBackStack("WebViewFragment");
                        fragmentTransaction.hide(((AppCompatActivity)context).getSupportFragmentManager().findFragmentByTag("SearchFragment"));
                        // Unlike commit, this does not throw if the activity has already saved its
                        // state, but the change may then be lost on restore.
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                };
                // The click runs on the main thread, so the new Handler binds to the main looper
                // and the transaction runs on a later pass, after the click handling has returned.
                mHandler.post(mPendingRunnable);
            }
        });
    }

    @Override
    public int getItemCount() {
        return docDateTime.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView docID, docName, docData;
        public Button viewBtn;

        public ViewHolder(View view) {
            super(view);

            docID = view.findViewById(R.id.doc_id);
            docName = view.findViewById(R.id.doc_name);
            docData = view.findViewById(R.id.doc_desc);
            viewBtn = view.findViewById(R.id.btn_view);
        }
    }
}
