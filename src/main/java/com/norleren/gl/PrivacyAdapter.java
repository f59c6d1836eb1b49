/*
 * Supplies the six fixed rows of the privacy screen and builds each one as a horizontal layout
 * with a left description cell and a right cell. Row 1 shows the user's name and phone from the
 * activity's session object beside an explanation. Rows 2 to 4 show a delete button that passes
 * the row number to the activity's runAction. Rows 5 and 6 show checkboxes bound to the analytics
 * and crash-reporting flags in UserData through the two shared listeners. Each getView call builds
 * a new view tree and does not reuse convertView.
 */
package com.norleren.gl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norleren.gl.backend.UserData;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import org.jetbrains.anko._FrameLayout;
import org.jetbrains.anko._LinearLayout;
import org.jetbrains.anko.CustomLayoutPropertiesKt;
import org.jetbrains.anko.DimensionsKt;
import org.jetbrains.anko.Sdk25PropertiesKt;
import org.jetbrains.anko.internals.AnkoInternals;
import org.jetbrains.anko.$$Anko$Factories$Sdk25ViewGroup;
import org.jetbrains.anko.$$Anko$Factories$Sdk25View;

public final class PrivacyAdapter extends BaseAdapter {
    @Deprecated
    public static final PrivacyAdapter.Companion Companion = new PrivacyAdapter.Companion();
    /**
     * The owning activity, used to look up the session object and to receive button actions.
     */
    private final PrivacyActivity activity;

    public Integer getItemAt(int index) {
        return index;
    }

    @Override
    public int getCount() {
        // Fixed row count; getView maps positions 0 to 5 onto items 1 to 6.
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = parent.getContext().getResources();
        KGL kgl = ExtensionsKt.getKglFromActivity((Activity)this.activity);
        // Rows are numbered starting from 1
        final int item = position + 1;
        String leftText;
        String rightText;
        // The switch picks the row's two strings; the default branch leaves both empty and is
        // never reached while getCount returns 6.
        switch(item) {
        case 1: {
            Object[] args = new Object[2];
            args[0] = kgl.getUser().getName();
            String phoneNumber = kgl.getUser().getPhoneNumber();
            // A null phone number is passed to the format as the text "null".
            args[1] = phoneNumber == null ? "null" : phoneNumber;
            leftText = res.getString(R.string.privacy_name_phone, args);
            rightText = res.getString(R.string.privacy_name_phone_explanation);
            break;
        }
        case 2:
            leftText = res.getString(R.string.privacy_location_history);
            rightText = res.getString(R.string.delete);
            break;
        case 3:
            leftText = res.getString(R.string.privacy_your_photo);
            rightText = res.getString(R.string.delete);
            break;
        case 4:
            leftText = res.getString(R.string.privacy_photos_in_chat);
            rightText = res.getString(R.string.delete);
            break;
        case 5:
            leftText = res.getString(R.string.privacy_anal);
            // Rows 5 and 6 need no right-hand text because their right cell is a checkbox labelled
            // separately.
            rightText = "";
            break;
        case 6:
            leftText = res.getString(R.string.privacy_crash);
            rightText = "";
            break;
        default:
            leftText = "";
            rightText = "";
        }

        Context ctx = parent.getContext();
        // The Anko factories create plain views; a theme of 0 means the context is used without a
        // theme wrapper.
        View rowView = (View) $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getLINEAR_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(ctx, 0));
        _LinearLayout row = (_LinearLayout) rowView;
        ViewManager rowManager = (ViewManager) row;
        View leftView = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rowManager), 0));
        TextView leftTextView = (TextView) leftView;
        leftTextView.setText((CharSequence) leftText);
        leftTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // 5dip of padding on every side keeps the text off the border drawn by border_white.
        int leftPadding = DimensionsKt.dip(leftTextView.getContext(), 5);
        leftTextView.setPadding(leftPadding, leftPadding, leftPadding, leftPadding);
        leftTextView.setGravity(Gravity.CENTER_VERTICAL);
        Sdk25PropertiesKt.setBackgroundResource((View) leftTextView, R.drawable.border_white);
        AnkoInternals.INSTANCE.addView(rowManager, leftView);
        // Width 0 lets the weights split the row: a left weight of 0.75 against 1.0 on the right
        // gives the left cell 0.75 / 1.75, about 43 percent.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, CustomLayoutPropertiesKt.getMatchParent());
        leftParams.weight = 0.75F;
        leftView.setLayoutParams(leftParams);
        // Only row 1 uses a plain text cell on the right; rows 2 to 6 get a bordered frame that
        // holds a button or a checkbox.
        if (item < 2) {
            View rightView = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rowManager), 0));
            TextView rightTextView = (TextView) rightView;
            rightTextView.setText((CharSequence) rightText);
            rightTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            int rightPadding = DimensionsKt.dip(rightTextView.getContext(), 5);
            rightTextView.setPadding(rightPadding, rightPadding, rightPadding, rightPadding);
            rightTextView.setGravity(Gravity.CENTER_VERTICAL);
            Sdk25PropertiesKt.setBackgroundResource((View) rightTextView, R.drawable.border_white);
            AnkoInternals.INSTANCE.addView(rowManager, rightView);
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, CustomLayoutPropertiesKt.getMatchParent());
            rightParams.weight = 1.0F;
            rightView.setLayoutParams(rightParams);
        } else {
            View containerView = (View) $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getFRAME_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rowManager), 0));
            _FrameLayout container = (_FrameLayout) containerView;
            Sdk25PropertiesKt.setBackgroundResource((View) container, R.drawable.border_white);
            ViewManager containerManager = (ViewManager) container;
            if (item < 5) {
                View buttonView = (View) $$Anko$Factories$Sdk25View.INSTANCE.getBUTTON().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(containerManager), 0));
                Button button = (Button) buttonView;
                button.setText((CharSequence) rightText);
                // item is final, so the listener captures the row number; tapping row 3's button
                // calls runAction(3).
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        activity.runAction(item);
                    }
                });
                AnkoInternals.INSTANCE.addView(containerManager, buttonView);
                FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(CustomLayoutPropertiesKt.getWrapContent(), FrameLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.gravity = Gravity.CENTER;
                // An 8dip margin on every side keeps the centered button off the frame's border.
                CustomLayoutPropertiesKt.setMargin((ViewGroup.MarginLayoutParams) buttonParams, DimensionsKt.dip(((View) container).getContext(), 8));
                buttonView.setLayoutParams(buttonParams);
            } else {
                Context boxContext = AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(containerManager), 0);
                View boxView = new AppCompatCheckBox(boxContext);
                AppCompatCheckBox box = (AppCompatCheckBox) boxView;
                // Item 5 binds analytics, item 6 crash reporting.
                if (item == 5) {
                    // setChecked runs before the listener is attached, so binding the stored value
                    // neither writes it back nor touches Firebase.
                    box.setChecked(UserData.INSTANCE.getAnalyticsEnabled());
                    box.setOnCheckedChangeListener(AnalyticsCheckedListener.INSTANCE);
                } else {
                    box.setChecked(UserData.INSTANCE.getCrashReportingEnabled());
                    box.setOnCheckedChangeListener(CrashReportCheckedListener.INSTANCE);
                }
                // The label is set here because no listener fired during binding; later toggles
                // relabel the box through the listener.
                box.setText((CharSequence)(box.isChecked() ? "Enabled" : "Disabled"));
                AnkoInternals.INSTANCE.addView(containerManager, boxView);
                FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                boxParams.gravity = Gravity.CENTER;
                boxView.setLayoutParams(boxParams);
            }
            // A container weight of 1.0 matches row 1's right text cell, so the right column lines
            // up in every row.
            AnkoInternals.INSTANCE.addView(rowManager, containerView);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, CustomLayoutPropertiesKt.getMatchParent());
            containerParams.weight = 1.0F;
            containerView.setLayoutParams(containerParams);
        }

        AnkoInternals.INSTANCE.addView(ctx, rowView);
        return rowView;
    }

    @Override
    public Object getItem(int index) {
        // Returns the boxed position itself; rows carry no separate data object.
        return this.getItemAt(index);
    }

    @Override
    public long getItemId(int index) {
        // The position serves as a stable id because the set of rows never changes.
        return (long)index;
    }

    public PrivacyAdapter(PrivacyActivity act) {
        super();
        this.activity = act;
    }

    private static final class Companion {
        private Companion() {
        }
    }
}
