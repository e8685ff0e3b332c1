/*
 * Makes the shared list screen a keyword search over "searchTemplates". The reply is shown through
 * SearchTemplateAdapter with the stored email, in the same argument order as the favourites list.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.SearchTemplateAdapter;

/**
 * Templates whose name or description holds the keyword.
 */
public class SearchTemplateFragment extends ListScreenFragment {
    @Override
    protected String request() {
        return "searchTemplates";
    }

    @Override
    protected RecyclerView.Adapter<?> adapterFor(APIResponse body, String email) {
        return new SearchTemplateAdapter(body.getDocIDList(), body.getDocNameList(), body.getDocDescList(), body.getDocDateTimeList(), getActivity(), email);
    }

    @Override
    protected boolean searches() {
        // Makes ListScreenFragment show the keyword row and send the request only after a
        // non-empty keyword is entered.
        return true;
    }
}
