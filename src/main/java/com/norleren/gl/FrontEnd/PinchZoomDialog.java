/*
 * Shows a frameless, transparent hint dialog at the right edge of the screen. A RelativeLayout
 * holds a pinch-to-zoom image aligned right, with a centred hint text under it whose width comes
 * from getMinScreenSize. A tap anywhere on the layout closes the dialog.
 */
package com.norleren.gl.FrontEnd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import org.jetbrains.anko._RelativeLayout;
import org.jetbrains.anko.internals.AnkoInternals;
import org.jetbrains.anko.$$Anko$Factories$Sdk25ViewGroup;
import org.jetbrains.anko.$$Anko$Factories$Sdk25View;

public final class PinchZoomDialog extends DialogFragment {

	public RelativeLayout buildLayout(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		Context context = getActivity();
		_RelativeLayout rootLayout = $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getRELATIVE_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(context, 0));

		ViewManager imageManager = rootLayout;
		View image = (View) $$Anko$Factories$Sdk25View.INSTANCE.getIMAGE_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(imageManager), 0));
		ImageView imageView = (ImageView) image;
		// The id 105 is what the hint's BELOW rule points to, so both places have to use the same
		// value.
		imageView.setId(105);
		imageView.setImageResource(R.drawable.im_pinch_to_zoom);
		AnkoInternals.INSTANCE.addView(imageManager, image);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		image.setLayoutParams(layoutParams);

		ViewManager hintManager = rootLayout;
		View hint = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(hintManager), 0));
		TextView textV = (TextView) hint;
		textV.setTextSize(20.0F);
		textV.setGravity(Gravity.CENTER);
		textV.setText(R.string.hint_pinch_to_change_size);
		AnkoInternals.INSTANCE.addView(hintManager, hint);
		Activity act = getActivity();
		// The hint spans the smaller screen size and is anchored under the image.
		int hintWidth = ExtensionsKt.getMinScreenSize(act);
		RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(hintWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		hintParams.addRule(RelativeLayout.BELOW, 105);
		hint.setLayoutParams(hintParams);

		// A tap anywhere on the root, image or hint included, closes the dialog.
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				dismiss();
			}
		});
		AnkoInternals.INSTANCE.addView(context, rootLayout);
		return rootLayout;
	}

	@Override
	@SuppressLint(value = {"RtlHardcoded"})
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style is set before super creates the dialog, so the new window is frameless and
		// transparent.
		setStyle(STYLE_NO_FRAME, R.style.DialogTransparent);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// RIGHT rather than END keeps the hint on the physical right even in right-to-left
		// layouts, which is the lint warning that the annotation suppresses.
		dialog.getWindow().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return this.buildLayout(inflater, container, savedInstanceState);
	}
}
