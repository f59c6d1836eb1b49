/*
 * Shows a dialog with a four-column grid of round image cells. The first cell is a gallery button,
 * and after it comes one cell per drawable from a resource array that is chosen by the user's
 * role. onCreateView reads that array into resource ids and builds a frame holding a fixed-size
 * RecyclerView. It then passes the ids and the click listener to PlaceholderAdapter, and
 * SpacingDecoration spaces the cells. setClickListener must be called before the view is created,
 * because the listener is copied into the adapter at that point. A click handler tells cells apart
 * by their tag: -1 for the gallery button, otherwise an index into the id array.
 */
package com.norleren.gl.FrontEnd;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norleren.gl.drawable.CirclesDrawable;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import org.jetbrains.anko._FrameLayout;
import org.jetbrains.anko.DimensionsKt;
import org.jetbrains.anko.Sdk25PropertiesKt;
import org.jetbrains.anko.internals.AnkoInternals;
import org.jetbrains.anko.$$Anko$Factories$Sdk25ViewGroup;
import org.jetbrains.anko.recyclerview.v7.$$Anko$Factories$RecyclerviewV7ViewGroup;
import org.jetbrains.anko.recyclerview.v7._RecyclerView;

public final class PlaceholderPickerFragment extends DialogFragment {
    /**
     * Handed to the adapter in onCreateView, so setting it after that point has no effect on the
     * grid.
     */
    private View.OnClickListener clickListener;

    public final void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent background, so the default dialog background does not show around the list.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When getRole() returns true the kids array is read, otherwise the parents array.
        TypedArray array = getResources().obtainTypedArray(ExtensionsKt.getKglFromFragment(this).getUser().getRole() ? R.array.kids_placeholders : R.array.parents_placeholders);
        int[] placeholders = new int[array.length()];
        for (int i = 0, len = placeholders.length; i < len; i++) {
            // An entry that is not a resource reference yields 0, and that 0 is later passed to
            // setImageResource for its cell.
            placeholders[i] = array.getResourceId(i, 0);
        }
        // The ids are copied out first, because a TypedArray must not be read after recycle().
        array.recycle();

        Context ctx = this.getActivity();
        View root = (View) $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getFRAME_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(ctx, 0));
        _FrameLayout owner = (_FrameLayout) root;
        ViewManager ownerManager = owner;
        // The list is created in a context themed with ScrollbarRecyclerView, so that style
        // applies to it.
        View listView = (View) $$Anko$Factories$RecyclerviewV7ViewGroup.INSTANCE.getRECYCLER_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(ownerManager), R.style.ScrollbarRecyclerView));
        _RecyclerView list = (_RecyclerView) listView;
        Context listCtx = this.getActivity();
        // Four columns; the first-row test in SpacingDecoration relies on this same count.
        list.setLayoutManager(new GridLayoutManager(listCtx, 4));
        list.setBackground(new CirclesDrawable(DimensionsKt.dip(list.getContext(), 16)));
        list.setHasFixedSize(true);
        PlaceholderAdapter adapter = new PlaceholderAdapter(placeholders);
        // Must happen before setAdapter, because onCreateViewHolder attaches the listener only to
        // views it creates; a null listener leaves clicks without effect.
        adapter.setClickListener(clickListener);
        list.setAdapter(adapter);
        list.addItemDecoration(new SpacingDecoration(DimensionsKt.dip(list.getContext(), 6)));
        int padding = DimensionsKt.dip(list.getContext(), 8);
        list.setPadding(padding, padding, padding, padding);
        AnkoInternals.INSTANCE.addView(ownerManager, listView);
        // The list gets a fixed size of 316 by 350 dip inside the frame, and cells beyond that
        // area scroll.
        listView.setLayoutParams(new FrameLayout.LayoutParams(DimensionsKt.dip(owner.getContext(), 316), DimensionsKt.dip(owner.getContext(), 350)));
        AnkoInternals.INSTANCE.addView(ctx, root);
        return root;
    }

    // private classes

    private static final class PlaceholderAdapter extends RecyclerView.Adapter<PlaceholderAdapter.PlaceholderHolder> {
        /**
         * Read in onCreateViewHolder, so a later change does not reach cells already built.
         */
        private View.OnClickListener clickListener;
        private final int[] ids;

        public PlaceholderAdapter(int[] idsArray) {
            this.ids = idsArray;
        }

        public final void setClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        // the first item is the gallery button, the placeholders follow it
        @Override
        public int getItemCount() {
            // With n placeholder ids there are n + 1 cells; for example, 7 ids give positions 0 to
            // 7.
            return ids.length + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The gallery cell has its own view type because holders are only reused within one
            // type, so its extra padding never carries over to a placeholder cell.
            return position == 0 ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(PlaceholderHolder holder, int position) {
            // Position p above 0 shows ids[p - 1]; for example, position 5 shows ids[4] and gets
            // tag 4.
            Sdk25PropertiesKt.setImageResource(holder.getButton(), position == 0 ? R.drawable.ic_gallery_color : ids[position - 1]);
            if (position == 0) {
                int padding = DimensionsKt.dip(holder.getButton().getContext(), 16);
                holder.getButton().setPadding(padding, padding, padding, padding);
            }
            int size = DimensionsKt.dip(holder.getButton().getContext(), 64);
            // Each cell is a 64 dip square, so four columns need 256 dip plus spacing and padding
            // inside the 316 dip list.
            holder.getButton().setLayoutParams(new RecyclerView.LayoutParams(size, size));
            // the gallery button gets -1, a placeholder its index in ids
            holder.getButton().setTag(position - 1);
        }

        @Override
        public PlaceholderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            ImageView view = new ImageView(context);
            view.setOnClickListener(clickListener);
            Sdk25PropertiesKt.setBackgroundResource(view, R.drawable.circle_white);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new PlaceholderHolder(view);
        }

        private static final class PlaceholderHolder extends RecyclerView.ViewHolder {
            private final ImageView button;

            public PlaceholderHolder(ImageView btn) {
                super(btn);
                this.button = btn;
            }

            public final ImageView getButton() {
                return this.button;
            }
        }
    }

    /**
     * Holds the offset in pixels, already converted from dip by the caller.
     */
    private static final class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Left, right and bottom offsets apply to every cell, so two neighbouring columns end
            // up 2 * spacing apart, while the rows are separated by the single bottom offset plus
            // the top offset of the next row only in row one.
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            // The first row of the 4-column grid (adapter positions 0 to 3) also gets a top offset.
            if (parent.getChildAdapterPosition(view) < 4) {
                outRect.top = spacing;
            }
        }
    }

}
