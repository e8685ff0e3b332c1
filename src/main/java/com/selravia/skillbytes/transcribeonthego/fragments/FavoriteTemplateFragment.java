/*
 * Points the shared list screen at "getFavoriteTemplates". The reply's id, name, description and
 * date lists, plus the stored email, are shown through FavoriteTemplateAdapter.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.FavoriteTemplateAdapter;

/**
 * The user's favourite templates.
 */
public class FavoriteTemplateFragment extends ListScreenFragment {
    @Override
    protected String request() {
        return "getFavoriteTemplates";
    }

    @Override
    protected RecyclerView.Adapter<?> adapterFor(APIResponse body, String email) {
        // Description comes before date here, while the filled-document adapters take the date
        // list first.
        return new FavoriteTemplateAdapter(body.getDocIDList(), body.getDocNameList(), body.getDocDescList(), body.getDocDateTimeList(), getActivity(), email);
    }
}
