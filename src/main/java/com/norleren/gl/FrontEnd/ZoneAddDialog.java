package com.norleren.gl.FrontEnd;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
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

import org.b.a.ag;
import org.b.a.ai;
import org.b.a.p;
import org.b.a.r;
import org.b.a.u;

/**
 * Prompt whose button puts MainActivity into add-zone mode and then closes the dialog.
 */
public final class ZoneAddDialog extends DialogFragment {

	public LinearLayout buildLayout(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		Context context = getActivity();
		View root = (View) org.b.a.a_2.a_5.a().invoke(org.b.a.b.a_2.a.a(context, R.style.KidGeoLoc_Theme));
		ag rootLayout = (ag) root;
		rootLayout.setBackground(new CirclesDrawable(r.a(rootLayout.getContext(), 16)));
		// Gravity 1 is CENTER_HORIZONTAL, which centres the 300 by 300 content block.
		rootLayout.setGravity(1);
		ViewManager rootManager = rootLayout;
		View content = (View) org.b.a.c_2.a_5.d().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
		ai contentLayout = (ai) content;

		ViewManager titleManager = contentLayout;
		View title = (View) org.b.a.b_2.a_5.h().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(titleManager), 0));
		TextView titleView = (TextView) title;
		// 17 is CENTER.
		titleView.setGravity(17);
		u.c(titleView, R.string.text_time_to_add_zone);
		titleView.setTextSize(18.0F);
		org.b.a.b.a_2.a.a(titleManager, title);
		// -2 is WRAP_CONTENT for both width and height.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
		p.c((ViewGroup.MarginLayoutParams) layoutParams, r.a(contentLayout.getContext(), 32));
		title.setLayoutParams(layoutParams);

		ViewManager buttonManager = contentLayout;
		Context buttonContext = org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(buttonManager), 0);
		View buttonView = new AppCompatButton(buttonContext);
		final AppCompatButton btn = (AppCompatButton) buttonView;
		u.c((TextView) btn, R.string.word_add);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				Activity current = getActivity();
				// Any other host activity gets no mode change, but the dialog still dismisses.
				MainActivity activity = current instanceof MainActivity ? (MainActivity) current : null;
				if (activity != null) {
					MainActivityHelper.setAddZoneMode(activity, true);
				}

				dismiss();
			}
		});
		u.b((View) btn, R.drawable.guide_button_background);
		org.b.a.b.a_2.a.a(buttonManager, buttonView);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(-2, -2);
		buttonParams.bottomMargin = r.a(contentLayout.getContext(), 16);
		// 14 is CENTER_HORIZONTAL and 12 is ALIGN_PARENT_BOTTOM, so the button sits centred at the
		// bottom of the content, r.a(context, 16) above its edge.
		buttonParams.addRule(14);
		buttonParams.addRule(12);
		buttonView.setLayoutParams(buttonParams);

		org.b.a.b.a_2.a.a(rootManager, content);
		int width = r.a(rootLayout.getContext(), 300);
		int height = r.a(rootLayout.getContext(), 300);
		content.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		org.b.a.b.a_2.a.a(context, root);
		return (LinearLayout) root;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 2 is STYLE_NO_FRAME. setStyle has to come before super.onCreateDialog, which creates the
		// dialog with the theme set here.
		int style = 2;
		setStyle(style, R.style.DialogTransparent);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return this.buildLayout(inflater, container, savedInstanceState);
	}
}
