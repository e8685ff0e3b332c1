/*
 * Builds the list from the public Downloads directory, keeping only names ending in ".pdf", sorted
 * by path, and hands it to DownloadsAdapter. The adapter's uris map holds the files the user has
 * marked. The Send button reads that map and starts one ACTION_SEND_MULTIPLE intent carrying all
 * marked files. Nothing is sent while the map is empty.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.util.DownloadsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the PDFs that Save put in the public Downloads folder. A long press marks a file or
 * unmarks it, and Send hands the marked files to another app.
 */
public class DownloadsFragment extends Fragment {
    private DownloadsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<File> pdfs = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable; the list then stays
        // empty rather than failing.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) {
            // File.compareTo compares pathnames and is case-sensitive on Android, so "B.pdf" sorts
            // before "a.pdf".
            Arrays.sort(files);
            for (File file : files) {
                // The suffix test is case-sensitive, so "report.PDF" is left out.
                if (file.getName().endsWith(".pdf")) {
                    pdfs.add(file);
                }
            }
        }
        adapter = new DownloadsAdapter(pdfs, getActivity());
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        Button btnSend = view.findViewById(R.id.btn_send);
        // The layout is the same fragment_list that ListScreenFragment inflates; only this screen
        // makes the send button visible.
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map's values are the content Uris of the marked files; an empty map means
                // nothing was long-pressed.
                if (adapter.uris.isEmpty()) {
                    Toast.makeText(getContext(), "Long press the files to send first!", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("application/pdf");
                // Without the read grant, the receiving app could not open the content Uris it is
                // handed.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // putParcelableArrayListExtra needs an ArrayList, so the map's values are copied
                // into one in the map's iteration order.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(adapter.uris.values()));
                startActivity(intent);
            }
        });
    }
}
