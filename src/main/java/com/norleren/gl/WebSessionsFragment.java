/*
 * Shows a list of web sessions with spacing in place of divider lines, backed by a
 * ClientListAdapter that starts with an empty list and is released when the view is destroyed.
 */
package com.norleren.gl;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.jetbrains.anko.DimensionsKt;

public final class WebSessionsFragment extends ListFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = this.getListView();
        // A null divider with a 16dip height leaves a 16dip empty gap between items; the 64dip
        // header and 16dip footer pad the top and bottom of the list.
        listView.setDivider((Drawable)null);
        listView.setDividerHeight(DimensionsKt.dip(listView.getContext(), 16));
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        Context context = (Context)this.getActivity();
        View header = new View(context);
        header.setMinimumHeight(DimensionsKt.dip(header.getContext(), 64));
        listView.addHeaderView(header);
        context = (Context)this.getActivity();
        View footer = new View(context);
        footer.setMinimumHeight(DimensionsKt.dip(footer.getContext(), 16));
        listView.addFooterView(footer);
        this.setListAdapter((ListAdapter)(new ClientListAdapter((Context)this.getActivity(), new java.util.ArrayList<>())));
    }

    /**
     * The adapter is released before super tears down the view.
     */
    @Override
    public void onDestroyView() {
        ((ClientListAdapter)this.getListAdapter()).release();
        super.onDestroyView();
    }
}
