/*
 * Shows a frameless, transparent dialog that prompts the user to add a zone. A root column with
 * the circles background centres a 300 by 300dip RelativeLayout holding a title near the top and
 * an add button at the bottom. Tapping the button turns on zone editing when the host activity is
 * a MainActivity, then closes the dialog in either case.
 */
package com.norleren.gl.FrontEnd;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norleren.gl.MainActivity;
import com.norleren.gl.drawable.CirclesDrawable;

import gl.kid.alert.R;

import org.jetbrains.anko._LinearLayout;
import org.jetbrains.anko._RelativeLayout;
import org.jetbrains.anko.CustomLayoutPropertiesKt;
import org.jetbrains.anko.DimensionsKt;
import org.jetbrains.anko.Sdk25PropertiesKt;
import org.jetbrains.anko.internals.AnkoInternals;
import org.jetbrains.anko.$$Anko$Factories$CustomViews;
import org.jetbrains.anko.$$Anko$Factories$Sdk25ViewGroup;
import org.jetbrains.anko.$$Anko$Factories$Sdk25View;

public final class ZoneAddDialog extends DialogFragment {

	public LinearLayout buildLayout(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// The hosting activity serves as the context for every view built below.
		Context context = getActivity();
		_LinearLayout rootLayout = $$Anko$Factories$CustomViews.INSTANCE.getVERTICAL_LAYOUT_FACTORY().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(context, R.style.CirclesOverlay));
		rootLayout.setBackground(new CirclesDrawable(DimensionsKt.dip(rootLayout.getContext(), 16)));
		// Centres the 300 by 300 content block.
		rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		ViewManager rootManager = rootLayout;
		// A RelativeLayout is used so the button can be pinned to the bottom while the title stays
		// at the top.
		_RelativeLayout contentLayout = $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getRELATIVE_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));

		ViewManager titleManager = contentLayout;
		View title = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(titleManager), 0));
		TextView titleView = (TextView) title;
		titleView.setGravity(Gravity.CENTER);
		Sdk25PropertiesKt.setTextResource(titleView, R.string.text_time_to_add_zone);
		titleView.setTextSize(18.0F);
		AnkoInternals.INSTANCE.addView(titleManager, title);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The 32dip margin applies on all four sides, which keeps the title inset from the edges
		// of the content block.
		CustomLayoutPropertiesKt.setMargin(layoutParams, DimensionsKt.dip(contentLayout.getContext(), 32));
		title.setLayoutParams(layoutParams);

		ViewManager buttonManager = contentLayout;
		Context buttonContext = AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(buttonManager), 0);
		View buttonView = new AppCompatButton(buttonContext);
		final AppCompatButton btn = (AppCompatButton) buttonView;
		Sdk25PropertiesKt.setTextResource(btn, R.string.word_add);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				Activity current = getActivity();
				// Any other host leaves editing untouched.
				MainActivity activity = current instanceof MainActivity ? (MainActivity) current : null;
				if (activity != null) {
					ZoneFormKt.setZoneEditing(activity, true);
				}

				// Dismisses whether or not zone editing was turned on.
				dismiss();
			}
		});
		Sdk25PropertiesKt.setBackgroundResource(btn, R.drawable.guide_button_background);
		AnkoInternals.INSTANCE.addView(buttonManager, buttonView);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.bottomMargin = DimensionsKt.dip(contentLayout.getContext(), 16);
		// The button sits centred at the bottom of the content, dip(16) above its edge.
		buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonView.setLayoutParams(buttonParams);

		AnkoInternals.INSTANCE.addView(rootManager, contentLayout);
		// Both sizes are converted from dip to pixels, so at a density of 2 the block is 600 by
		// 600 pixels.
		int width = DimensionsKt.dip(rootLayout.getContext(), 300);
		int height = DimensionsKt.dip(rootLayout.getContext(), 300);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		AnkoInternals.INSTANCE.addView(context, rootLayout);
		return rootLayout;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setStyle has to come before super.onCreateDialog, which creates the dialog with the theme
		// set here.
		setStyle(STYLE_NO_FRAME, R.style.DialogTransparent);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The whole tree comes from buildLayout, with no XML layout involved.
		return this.buildLayout(inflater, container, savedInstanceState);
	}
}
