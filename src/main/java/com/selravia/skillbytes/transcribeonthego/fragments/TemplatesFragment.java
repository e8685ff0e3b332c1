/*
 * Supplies ListScreenFragment with the "getTemplates" request name and, for that request's answer,
 * a TemplateAdapter built from the answer's ID, name, description and date lists, the host
 * activity and the given email.
 */
package com.selravia.skillbytes.transcribeonthego.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.api.APIResponse;
import com.selravia.skillbytes.transcribeonthego.util.TemplateAdapter;

/**
 * All templates, MainActivity's first screen.
 */
public class TemplatesFragment extends ListScreenFragment {
    @Override
    protected String request() {
        return "getTemplates";
    }

    @Override
    protected RecyclerView.Adapter<?> adapterFor(APIResponse body, String email) {
        return new TemplateAdapter(body.getDocIDList(), body.getDocNameList(), body.getDocDescList(), body.getDocDateTimeList(), getActivity(), email);
    }
}
