/*
 * Lists files by name and lets a long press toggle each one into a selection that is held as
 * FileProvider content URIs. The selection lives in two maps keyed by row position: uris holds the
 * picked URIs, and filenames holds names that binding derives from them. Binding colors a row dark
 * when its name is among the selected names, so rows recycled during scrolling keep their
 * highlight. updateList swaps in a new file list and empties both maps.
 */
package com.selravia.skillbytes.transcribeonthego.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {
    private static final String TAG = DownloadsAdapter.class.getSimpleName();
    /**
     * Authority handed to FileProvider; it has to match a provider authority declared for the app,
     * or getUriForFile throws.
     */
    private static final String FILE_PROVIDER = "com.selravia.skillbytes.transcribeonthego.fileprovider";
    SharedPreferences sharedPreferences;
    public Context context;
    /**
     * Selected file URIs by row position; both maps are public, so callers can read the current
     * picks.
     */
    public HashMap<Integer, Uri> uris = new HashMap<Integer, Uri>();
    public HashMap<Integer, String> filenames = new HashMap<Integer, String>();
    private List<File> listFiles;
    private Handler mHandler;

    public DownloadsAdapter(List<File> listFiles, Context context) {
        this.listFiles = listFiles;
        this.context = context;
        sharedPreferences = context.getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE);
    }

    @Override
    public DownloadsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_pdf_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DownloadsAdapter.ViewHolder holder, final int position) {
        holder.docName.setText(listFiles.get(position).getName());
        holder.lldownloads.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // Uses the holder's current adapter position rather than the captured one, in case
                // rows moved after binding.
                onItemClick(v, holder.getAdapterPosition());
                return true;
            }
        });
        // For a selected position, the name is the last segment of the URI path, and it is stored
        // so the check below can match it against the row's text.
        if (uris.get(position) != null) {
            File selectedFile = new File(uris.get(position).getPath());
            filenames.put(position, selectedFile.getName());
        }
        // The match is by name across every selected entry, not by this position, so any row whose
        // name equals a selected name is drawn dark.
        if (filenames.containsValue(holder.docName.getText())) {
            holder.docName.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        } else {
            holder.docName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }

    }

    @Override
    public int getItemCount() {
        return listFiles.size();
    }

    /**
     * Toggles one file: if its URI is not yet selected, it is stored under this position and the
     * row turns dark; otherwise the position's URI and name are removed and the row turns light.
     * The view is the long-pressed row, so doc_name is found inside it.
     */
    public void onItemClick(View view, int position) {
        Log.e("TAG", "You clicked cell position " + position);
        TextView docName = view.findViewById(R.id.doc_name);
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER, listFiles.get(position));
        if (!uris.containsValue(uri)) {
            docName.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            uris.put(position, uri);
        } else {
            docName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            uris.remove(position);
            filenames.remove(position);
        }
    }

    public void updateList(List<File> list) {
        listFiles = list;
        // The selection is keyed by position, so it can't follow the files into a new list.
        uris.clear();
        filenames.clear();
        // Rebinds every row, so the highlight colors reset along with the emptied selection.
        notifyDataSetChanged();
    }

    /**
     * Caches the name label and the layout that carries the long-press listener set in
     * onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        public TextView docName;
        public LinearLayout lldownloads;

        public ViewHolder(View view) {
            super(view);
            docName = view.findViewById(R.id.doc_name);
            lldownloads = view.findViewById(R.id.lldownloads);
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
}
