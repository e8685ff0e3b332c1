/*
 * Makes the shared list screen a keyword search over "searchFilledDocuments", shown through
 * SearchAdapter. Nothing loads until the search button is pressed with a keyword entered.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.SearchAdapter;

/**
 * The user's filled documents whose name or description holds the keyword.
 */
public class SearchFragment extends ListScreenFragment {
    @Override
    protected String request() {
        return "searchFilledDocuments";
    }

    @Override
    protected RecyclerView.Adapter<?> adapterFor(APIResponse body, String email) {
        // Same argument order as ContractAdapter: date before description, then tempIDList.
        return new SearchAdapter(body.getDocIDList(), body.getDocNameList(), body.getDocDateTimeList(), body.getDocDescList(), body.getTempIDList(), getActivity());
    }

    @Override
    protected boolean searches() {
        // Makes ListScreenFragment show the keyword row and wait for a search instead of loading
        // at once.
        return true;
    }
}
