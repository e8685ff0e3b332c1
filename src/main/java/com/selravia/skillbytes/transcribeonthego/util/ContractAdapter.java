/*
 * Shows signed documents from parallel lists as RecyclerView rows, and opens a WebViewFragment
 * when a row's view button is tapped. The five lists are read at the same index for each row, and
 * docDateTime alone sets the row count, so every list needs at least that many entries. On a tap,
 * the document name is written to shared preferences first. A posted runnable then adds the web
 * view, hides the fragment tagged MyContractsFragment and pushes both changes onto the back stack.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.fragments.WebViewFragment;

import java.util.List;

public class ContractAdapter extends RecyclerView.Adapter<ContractAdapter.ViewHolder> {

    private static final String TAG = ContractAdapter.class.getSimpleName();
    SharedPreferences sharedPreferences;
    public Context context;
    private Handler mHandler;
    private List<String> docDateTime;
    private List<String> docNameList;
    private List<String> docIDList;
    private List<String> docDatalist;
    private List<String> tempIDList;

    /**
     * Keeps the caller's lists by reference, so changes the caller makes to them appear in rows
     * bound later; also opens the preferences file named in Config.
     */
    public ContractAdapter(List<String> docIDList, List<String> docNameList, List<String> docDateTime,
                           List<String> docDatalist, List<String> tempIDList, Context context) {
        this.docIDList = docIDList;
        this.docNameList = docNameList;
        this.docDateTime = docDateTime;
        this.docDatalist = docDatalist;
        this.tempIDList = tempIDList;
        this.context = context;
        sharedPreferences = context.getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE);
    }

    @Override
    public ContractAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contracts_recycler_view_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContractAdapter.ViewHolder holder, final int position) {
        // For id "42" and date "d" the label reads "ID: 42 | Signed Date: d".
        holder.docID.setText("ID: " + docIDList.get(position) + " | Signed Date: " + docDateTime.get(position));
        holder.docName.setText(docNameList.get(position));
        holder.docData.setText(docDatalist.get(position));

        // The listener captures the position at bind time and is replaced whenever a recycled
        // holder is bound again.
        holder.viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "My Index Is: " + String.valueOf(position));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("documentName", docNameList.get(position));
                // commit writes synchronously, unlike apply, so the name is stored before the
                // fragment is queued.
                editor.commit();
                mHandler = new Handler();
                Bundle bundle = new Bundle();
                bundle.putString("docID", docIDList.get(position));
                bundle.putString("tempID", tempIDList.get(position));
                // This value matches the tag of the fragment hidden in the transaction below.
                bundle.putString("parent", "MyContractsFragment");
                final WebViewFragment fragment = new WebViewFragment();
                fragment.setArguments(bundle);
                Runnable mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // show the web view on top of the hidden contracts list
                        FragmentTransaction fragmentTransaction =
                                ((AppCompatActivity) context).
                                        getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        fragmentTransaction.add(R.id.fragment_placeholder, fragment, "WebViewFragment");
                        fragmentTransaction.addToBackStack("WebViewFragment");
                        // Popping the back stack undoes this hide together with the add, so the
                        // list shows again.
                        fragmentTransaction.hide(((AppCompatActivity) context).
                                getSupportFragmentManager().findFragmentByTag("MyContractsFragment"));
                        // Allows the commit even after the activity has saved its state, but the
                        // change can then be lost if the activity is restored.
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                };
                // The handler is created on the main thread inside the click, so the transaction
                // runs on a later pass of the main looper instead of inside the click callback.
                mHandler.post(mPendingRunnable);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Only docDateTime is measured; the other lists are read at the same indexes during
        // binding.
        return docDateTime.size();
    }

    /**
     * Looks up a row's views once per inflated layout so each bind only sets text and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView docID, docData, docName;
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
