/*
 * Shows a rating dialog: a coloured header with a title above a body holding four smiley buttons,
 * a hidden feedback input and a hidden OK button. createLayout builds the whole view tree in code
 * and keeps the title, the button row, the input and the OK button in fields, which stay null
 * until onCreateView runs. The two top ratings dismiss the dialog and open the store page for
 * gl.kid.alert. The two lower ratings store the rating and switch the body to the feedback form,
 * swapping the title and focusing the input. OK dismisses the dialog.
 */
package com.norleren.gl.FrontEnd;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.Unit;

import com.norleren.gl.session.ExtensionsKt;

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

public final class RatingDialogFragment extends DialogFragment {
    /**
     * Set only by showFeedbackForm, to 3 or 2 depending on which button was pressed.
     */
    private int rating;
    /**
     * These four view references are filled in by createLayout, which is why showFeedbackForm
     * null-checks each one.
     */
    private EditText feedbackInput;
    private TextView submitButton;
    private LinearLayout buttonRow;
    private TextView titleText;

    /**
     * Dismisses before starting the VIEW intent, so the dialog is gone whether or not the store
     * opens; without an app for market: URIs the ActivityNotFoundException is swallowed and
     * nothing else happens.
     */
    private void openMarketPage() {
        dismiss();
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=gl.kid.alert")));
        } catch (ActivityNotFoundException e) {
            // no store app on this device
        }
    }

    /**
     * Switches the body from the button row to the feedback form in place, without building new
     * views.
     */
    private void showFeedbackForm(int rating) {
        this.rating = rating;
        LinearLayout row = this.buttonRow;
        if (row != null) {
            // The button row gives up its space to the input and the OK button, which both start
            // out GONE.
            row.setVisibility(View.GONE);
        }
        EditText input = this.feedbackInput;
        if (input != null) {
            input.setVisibility(View.VISIBLE);
        }
        TextView submit = this.submitButton;
        if (submit != null) {
            submit.setVisibility(View.VISIBLE);
        }
        TextView title = this.titleText;
        if (title != null) {
            Sdk25PropertiesKt.setTextResource(title, R.string.tell_us);
        }
        EditText inputToFocus = this.feedbackInput;
        if (inputToFocus != null) {
            // performClick runs the click callback that createLayout attached to the input, which
            // is FocusEditTextAction, so the input takes focus and the keyboard opens.
            inputToFocus.performClick();
        }
    }

    /**
     * Static bridges that let the anonymous click callbacks in createLayout reach the private
     * methods.
     */
    public static final void openStore(RatingDialogFragment fragment) {
        fragment.openMarketPage();
    }

    public static final void showFeedback(RatingDialogFragment fragment, int rating) {
        fragment.showFeedbackForm(rating);
    }

    /**
     * Builds the root vertical layout containing the header (a RelativeLayout with the title) and
     * the body (a vertical layout with the button row, then the input, then OK), and stores the
     * views that showFeedbackForm later toggles.
     */
    public LinearLayout createLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = this.getActivity();
        _LinearLayout rootLayout = $$Anko$Factories$CustomViews.INSTANCE.getVERTICAL_LAYOUT_FACTORY().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(ctx, 0));
        rootLayout.setGravity(Gravity.CENTER);
        ViewManager rootManager = rootLayout;

        // header with the title
        View header = (View) $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getRELATIVE_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        _RelativeLayout headerLayout = (_RelativeLayout) header;
        ViewManager headerManager = headerLayout;
        View title = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(headerManager), 0));
        TextView titleView = (TextView) title;
        Sdk25PropertiesKt.setTextResource(titleView, R.string.please_rate_us);
        titleView.setTextSize(14.0F);
        // setTextAlignment exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        AnkoInternals.INSTANCE.addView(headerManager, title);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A 16 dip margin on all four sides of the title gives the header its height, since the
        // header itself only wraps its content.
        CustomLayoutPropertiesKt.setMargin(titleParams, DimensionsKt.dip(headerLayout.getContext(), 16));
        title.setLayoutParams(titleParams);
        // Kept so that showFeedbackForm can replace the text with R.string.tell_us.
        this.titleText = (TextView) title;
        GradientDrawable headerBackground = new GradientDrawable();
        headerBackground.setColor(ContextCompat.getColor(this.getActivity(), R.color.colorAccent));
        // only the top corners are rounded
        float[] headerRadii = new float[8];
        for (int i = 0, len = headerRadii.length; i < len; i++) {
            // GradientDrawable radii come in (x, y) pairs for top-left, top-right, bottom-right
            // and bottom-left, so indices 0 to 3 round just the two top corners with 16 dip.
            headerRadii[i] = i < 4 ? DimensionsKt.dip(headerLayout.getContext(), 16) : 0.0F;
        }
        headerBackground.setCornerRadii(headerRadii);
        org.jetbrains.anko.CustomViewPropertiesKt.setBackgroundDrawable(header, headerBackground);
        AnkoInternals.INSTANCE.addView(rootManager, header);
        // -2 is WRAP_CONTENT, so the header spans the root's width and takes its height from the
        // title.
        header.setLayoutParams(new LinearLayout.LayoutParams(CustomLayoutPropertiesKt.getMatchParent(), -2));

        // body with the rating buttons, the feedback input and the submit button
        View body = (View) $$Anko$Factories$CustomViews.INSTANCE.getVERTICAL_LAYOUT_FACTORY().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        _LinearLayout bodyLayout = (_LinearLayout) body;
        bodyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ViewManager bodyManager = bodyLayout;
        View buttons = (View) $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getLINEAR_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(bodyManager), 0));
        // Final so the button styler below can capture it.
        final _LinearLayout buttonsLayout = (_LinearLayout) buttons;
        ViewManager buttonsManager = buttonsLayout;

        AppCompatButton superButton = new AppCompatButton(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(buttonsManager), 0));
        // The smiley sits above the button text, because the top slot of the compound drawables is
        // used.
        superButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_5, 0, 0);
        // The ratings 5 and 4 both lead to the store; only the 3 and 2 buttons pass a rating on to
        // showFeedback.
        com.droid.extensions.views.ViewsKt.onClick(superButton, new kotlin.jvm.functions.Function1() {
            public final void onClick(View it) {
                RatingDialogFragment.openStore(RatingDialogFragment.this);
            }

            @Override
            public Object invoke(Object view) {
                this.onClick((View) view);
                return Unit.INSTANCE;
            }
        });
        Sdk25PropertiesKt.setTextResource(superButton, R.string.word_super);
        AnkoInternals.INSTANCE.addView(buttonsManager, superButton);

        AppCompatButton goodButton = new AppCompatButton(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(buttonsManager), 0));
        goodButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_4, 0, 0);
        com.droid.extensions.views.ViewsKt.onClick(goodButton, new kotlin.jvm.functions.Function1() {
            public final void onClick(View it) {
                RatingDialogFragment.openStore(RatingDialogFragment.this);
            }

            @Override
            public Object invoke(Object view) {
                this.onClick((View) view);
                return Unit.INSTANCE;
            }
        });
        Sdk25PropertiesKt.setTextResource(goodButton, R.string.word_good);
        AnkoInternals.INSTANCE.addView(buttonsManager, goodButton);

        AppCompatButton soSoButton = new AppCompatButton(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(buttonsManager), 0));
        soSoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_3, 0, 0);
        com.droid.extensions.views.ViewsKt.onClick(soSoButton, new kotlin.jvm.functions.Function1() {
            public final void onClick(View it) {
                RatingDialogFragment.showFeedback(RatingDialogFragment.this, 3);
            }

            @Override
            public Object invoke(Object view) {
                this.onClick((View) view);
                return Unit.INSTANCE;
            }
        });
        Sdk25PropertiesKt.setTextResource(soSoButton, R.string.word_so_so);
        AnkoInternals.INSTANCE.addView(buttonsManager, soSoButton);

        AppCompatButton badButton = new AppCompatButton(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(buttonsManager), 0));
        badButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_2, 0, 0);
        com.droid.extensions.views.ViewsKt.onClick(badButton, new kotlin.jvm.functions.Function1() {
            public final void onClick(View it) {
                RatingDialogFragment.showFeedback(RatingDialogFragment.this, 2);
            }

            @Override
            public Object invoke(Object view) {
                this.onClick((View) view);
                return Unit.INSTANCE;
            }
        });
        Sdk25PropertiesKt.setTextResource(badButton, R.string.word_bad);
        AnkoInternals.INSTANCE.addView(buttonsManager, badButton);

        // gives every button in the row the same width
        kotlin.jvm.functions.Function1 buttonStyler = new kotlin.jvm.functions.Function1() {
            public final void styleButton(View it) {
                if (it instanceof AppCompatButton) {
                    org.jetbrains.anko.CustomViewPropertiesKt.setBackgroundDrawable(it, (Drawable) null);
                    ((AppCompatButton) it).setTextSize(10.0F);
                    // Integer division by four columns, minus 8 dip of spacing: on a 1080 px
                    // screen at density 2 this is 270 - 16 = 254 px per button.
                    int btnWidth = ExtensionsKt.getScreenWidth(RatingDialogFragment.this.getActivity()) / 4 - DimensionsKt.dip(buttonsLayout.getContext(), 8);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(btnWidth, -2);
                    // Repeated for each button, which is harmless since the value is always zero.
                    buttonsLayout.setPadding(0, 0, 0, 0);
                    it.setLayoutParams(params);
                }
            }

            @Override
            public Object invoke(Object view) {
                this.styleButton((View) view);
                return Unit.INSTANCE;
            }
        };
        // applyRecursively visits the row and all its descendants, so the instanceof check skips
        // the LinearLayout itself and styles only the four buttons.
        AnkoInternals.INSTANCE.applyRecursively(buttons, buttonStyler);
        AnkoInternals.INSTANCE.addView(bodyManager, buttons);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Applies 16 dip above and below the row.
        CustomLayoutPropertiesKt.setVerticalMargin(buttonsParams, DimensionsKt.dip(bodyLayout.getContext(), 16));
        buttons.setLayoutParams(buttonsParams);
        // Hidden by showFeedbackForm to free the body for the input and OK button.
        this.buttonRow = (LinearLayout) buttons;

        AppCompatEditText feedback = new AppCompatEditText(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(bodyManager), 0));
        // Starts GONE and takes no space until showFeedbackForm reveals it.
        feedback.setVisibility(View.GONE);
        feedback.setTextSize(12.0F);
        LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(CustomLayoutPropertiesKt.getMatchParent(), -2);
        CustomLayoutPropertiesKt.setMargin(feedbackParams, DimensionsKt.dip(feedback.getContext(), 8));
        // Caps the input at 100 dip; longer text scrolls inside the input.
        feedback.setMaxHeight(DimensionsKt.dip(feedback.getContext(), 100));
        feedback.setLayoutParams(feedbackParams);
        // Tapping the input focuses it and opens the keyboard; showFeedbackForm triggers the same
        // path through performClick.
        com.droid.extensions.views.ViewsKt.onClick(feedback, FocusEditTextAction.INSTANCE);
        AnkoInternals.INSTANCE.addView(bodyManager, feedback);
        this.feedbackInput = feedback;

        View submit = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(bodyManager), 0));
        TextView submitView = (TextView) submit;
        submitView.setGravity(Gravity.CENTER);
        submitView.setVisibility(View.GONE);
        Sdk25PropertiesKt.setTextResource(submitView, android.R.string.ok);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            submitView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        // OK only dismisses the dialog.
        com.droid.extensions.views.ViewsKt.onClick(submitView, new kotlin.jvm.functions.Function1() {
            public final void onClick(View it) {
                RatingDialogFragment.this.dismiss();
            }

            @Override
            public Object invoke(Object view) {
                this.onClick((View) view);
                return Unit.INSTANCE;
            }
        });
        GradientDrawable submitBackground = new GradientDrawable();
        submitBackground.setColor(ContextCompat.getColor(this.getActivity(), R.color.colorAccent));
        submitBackground.setCornerRadius(DimensionsKt.dip(submitView.getContext(), 16));
        org.jetbrains.anko.CustomViewPropertiesKt.setBackgroundDrawable(submit, submitBackground);
        AnkoInternals.INSTANCE.addView(bodyManager, submit);
        // A fixed 100 by 36 dip pill, rounded by the 16 dip corner radius.
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(DimensionsKt.dip(bodyLayout.getContext(), 100), DimensionsKt.dip(bodyLayout.getContext(), 36));
        int padding = DimensionsKt.dip(bodyLayout.getContext(), 1);
        bodyLayout.setPadding(padding, padding, padding, padding);
        org.jetbrains.anko.CustomViewPropertiesKt.setBottomPadding(bodyLayout, DimensionsKt.dip(bodyLayout.getContext(), 1));
        // The 16 dip bottom margin keeps OK clear of the rounded bottom corners of the body.
        submitParams.bottomMargin = DimensionsKt.dip(bodyLayout.getContext(), 16);
        submit.setLayoutParams(submitParams);
        this.submitButton = (TextView) submit;

        GradientDrawable bodyBackground = new GradientDrawable();
        // only the bottom corners are rounded
        float[] bodyRadii = new float[8];
        for (int i = 0, len = bodyRadii.length; i < len; i++) {
            // Indices 4 to 7 are the bottom-right and bottom-left pairs, so only the bottom
            // corners are rounded to meet the header's square bottom edge.
            bodyRadii[i] = i >= 4 ? DimensionsKt.dip(bodyLayout.getContext(), 16) : 0.0F;
        }
        bodyBackground.setCornerRadii(bodyRadii);
        bodyBackground.setColor(ContextCompat.getColor(this.getActivity(), R.color.colorDisabled));
        org.jetbrains.anko.CustomViewPropertiesKt.setBackgroundDrawable(body, bodyBackground);
        AnkoInternals.INSTANCE.addView(rootManager, body);
        // Leaves 16 dip on each side of the screen: at density 2 on a 1080 px screen the body is
        // 1080 - 64 = 1016 px wide.
        int bodyWidth = ExtensionsKt.getScreenWidth(this.getActivity()) - DimensionsKt.dip(rootLayout.getContext(), 32);
        body.setLayoutParams(new LinearLayout.LayoutParams(bodyWidth, -2));
        AnkoInternals.INSTANCE.addView(ctx, rootLayout);
        return rootLayout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super.onCreateDialog builds the dialog to take effect.
        this.setStyle(STYLE_NO_FRAME, R.style.DialogTransparent);
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Clearing both flags lets the feedback input take focus and bring up the soft keyboard.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are passed along, but createLayout builds every view itself.
        return this.createLayout(inflater, container, savedInstanceState);
    }
}
