/*
 * Points the shared list screen at "getFilledDocuments", which loads as soon as the view is made,
 * and shows the reply through ContractAdapter.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.ContractAdapter;

/**
 * The user's filled documents.
 */
public class MyContractsFragment extends ListScreenFragment {
    @Override
    protected String request() {
        return "getFilledDocuments";
    }

    @Override
    protected RecyclerView.Adapter<?> adapterFor(APIResponse body, String email) {
        // The date list comes before the description here, and tempIDList is added so each row has
        // its template id.
        return new ContractAdapter(body.getDocIDList(), body.getDocNameList(), body.getDocDateTimeList(), body.getDocDescList(), body.getTempIDList(), getActivity());
    }
}
