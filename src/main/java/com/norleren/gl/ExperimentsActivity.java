/*
 * Builds the experiments settings screen in code: a vertical layout holding a toolbar, a bitrate
 * seek bar with its label, a codec radio group and a column of check boxes. Each control is first
 * set from the matching ExperimentsData value and only then given its listener, so restoring the
 * state never writes it back. From then on, BitrateListener, CodecListener and the check-box
 * listeners write each user change straight into ExperimentsData. The finished tree is attached to
 * the activity before the toolbar is looked up again and made the support action bar.
 */
package com.norleren.gl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norleren.gl.drawable.CirclesDrawable;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import org.jetbrains.anko._LinearLayout;
import org.jetbrains.anko._RadioGroup;
import org.jetbrains.anko.CustomLayoutPropertiesKt;
import org.jetbrains.anko.DimensionsKt;
import org.jetbrains.anko.internals.AnkoInternals;
import org.jetbrains.anko.$$Anko$Factories$Sdk25ViewGroup;
import org.jetbrains.anko.$$Anko$Factories$Sdk25View;

public final class ExperimentsActivity extends AppCompatActivity {

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root is an Anko _LinearLayout that also serves as a ViewManager, so each child below
        // is created from its context and added in order, which fixes the top-to-bottom order on
        // screen.
        View rootView = (View) $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getLINEAR_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded((Context) this, 0));
        _LinearLayout root = (_LinearLayout) rootView;
        ViewManager rootManager = (ViewManager) root;

        // The toolbar is built with a plain constructor rather than an Anko factory, but it uses
        // the same wrapped root context.
        Context toolbarContext = AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0);
        Toolbar toolbar = new Toolbar(toolbarContext);
        // The id lets the toolbar be found again after the whole tree is attached, when it becomes
        // the support action bar.
        toolbar.setId(R.id.activity_toolbar);
        AnkoInternals.INSTANCE.addView(rootManager, toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.setBackground(new CirclesDrawable(0, 1, null));
        // Vertical orientation stacks the children in the order they are added: toolbar, label,
        // seek bar, codec title, radio group, then the check boxes.
        root.setOrientation(LinearLayout.VERTICAL);

        // The label starts from the stored bitrate, and BitrateListener rewrites it in the same
        // wording on every change.
        CharSequence bitrateText = "Start audio bitrate == " + ExperimentsData.INSTANCE.getMaxBitrate() + " kbps";
        TextView bitrateLabel = (TextView) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        bitrateLabel.setText(bitrateText);
        AnkoInternals.INSTANCE.addView(rootManager, bitrateLabel);

        // The bar's progress is the bitrate minus 6 kbps
        SeekBar bitrateBar = (SeekBar) $$Anko$Factories$Sdk25View.INSTANCE.getSEEK_BAR().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        // A maximum of 504 gives a range of 6 to 510 kbps; the stored default of 128 maps to
        // progress 122.
        bitrateBar.setMax(504);
        // The progress is set before the listener is attached, so it does not fire BitrateListener
        // and store the value again. SeekBar clamps a stored value below 6 or above 510 to
        // progress 0 or 504.
        bitrateBar.setProgress(ExperimentsData.INSTANCE.getMaxBitrate() - 6);
        // The listener gets the label so that dragging updates the text and the stored bitrate
        // together.
        bitrateBar.setOnSeekBarChangeListener(new BitrateListener(bitrateLabel));
        AnkoInternals.INSTANCE.addView(rootManager, bitrateBar);
        int width = CustomLayoutPropertiesKt.getMatchParent();
        bitrateBar.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView codecTitle = (TextView) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        codecTitle.setText("Audio Codec");
        AnkoInternals.INSTANCE.addView(rootManager, codecTitle);
        LinearLayout.LayoutParams codecTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A top margin of 16 dp is converted to pixels for the display density; each check box
        // below uses the same spacing.
        codecTitleParams.topMargin = DimensionsKt.dip(root.getContext(), 16);
        codecTitle.setLayoutParams(codecTitleParams);

        // The radio group is a nested ViewManager whose buttons are added in order, so OPUS is
        // child 0 and iSAC is child 1, which are the positions CodecListener maps to codec
        // strings.
        View codecGroupView = (View) $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getRADIO_GROUP().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        _RadioGroup codecGroup = (_RadioGroup) codecGroupView;
        ViewManager codecManager = (ViewManager) codecGroup;
        RadioButton opusButton = (RadioButton) $$Anko$Factories$Sdk25View.INSTANCE.getRADIO_BUTTON().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(codecManager), 0));
        opusButton.setText("OPUS");
        AnkoInternals.INSTANCE.addView(codecManager, opusButton);
        RadioButton isacButton = (RadioButton) $$Anko$Factories$Sdk25View.INSTANCE.getRADIO_BUTTON().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(codecManager), 0));
        isacButton.setText("iSAC");
        AnkoInternals.INSTANCE.addView(codecManager, isacButton);
        // The stored codec picks the button to check and must match exactly the strings
        // CodecListener writes, "ISAC" and "opus".
        switch (ExperimentsData.INSTANCE.getCodec()) {
            case "ISAC":
                isacButton.setChecked(true);
                break;
            case "opus":
                opusButton.setChecked(true);
                break;
            // Any other stored string leaves both buttons unchecked.
            default:
                break;
        }
        // The listener is attached after the initial check, so restoring the choice does not write
        // the codec back.
        codecGroup.setOnCheckedChangeListener(CodecListener.INSTANCE);
        // The group joins the root only after its buttons are added, which places it below the
        // codec title.
        AnkoInternals.INSTANCE.addView(rootManager, codecGroupView);

        CharSequence audioProcessingText = "Audio processing";
        CheckBox audioProcessingBox = (CheckBox) $$Anko$Factories$Sdk25View.INSTANCE.getCHECK_BOX().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        // As with every box below, the checked state is restored before the listener is set, so
        // setup causes no write to ExperimentsData.
        audioProcessingBox.setChecked(ExperimentsData.INSTANCE.getAudioProcessing());
        audioProcessingBox.setOnCheckedChangeListener(AudioProcessingListener.INSTANCE);
        audioProcessingBox.setText(audioProcessingText);
        AnkoInternals.INSTANCE.addView(rootManager, audioProcessingBox);
        LinearLayout.LayoutParams audioProcessingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        audioProcessingParams.topMargin = DimensionsKt.dip(root.getContext(), 16);
        audioProcessingBox.setLayoutParams(audioProcessingParams);

        CharSequence openSlesText = "Use OpenSL ES";
        CheckBox openSlesBox = (CheckBox) $$Anko$Factories$Sdk25View.INSTANCE.getCHECK_BOX().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        openSlesBox.setChecked(ExperimentsData.INSTANCE.getUseOpenSLES());
        openSlesBox.setOnCheckedChangeListener(OpenSlesListener.INSTANCE);
        openSlesBox.setText(openSlesText);
        AnkoInternals.INSTANCE.addView(rootManager, openSlesBox);
        LinearLayout.LayoutParams openSlesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        openSlesParams.topMargin = DimensionsKt.dip(root.getContext(), 16);
        openSlesBox.setLayoutParams(openSlesParams);

        CharSequence aecText = "Use built-in AEC";
        CheckBox aecBox = (CheckBox) $$Anko$Factories$Sdk25View.INSTANCE.getCHECK_BOX().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        aecBox.setChecked(ExperimentsData.INSTANCE.getUseBuiltInAEC());
        aecBox.setOnCheckedChangeListener(AecListener.INSTANCE);
        aecBox.setText(aecText);
        AnkoInternals.INSTANCE.addView(rootManager, aecBox);
        LinearLayout.LayoutParams aecParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        aecParams.topMargin = DimensionsKt.dip(root.getContext(), 16);
        aecBox.setLayoutParams(aecParams);

        CharSequence agcText = "Use built-in AGC";
        CheckBox agcBox = (CheckBox) $$Anko$Factories$Sdk25View.INSTANCE.getCHECK_BOX().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        agcBox.setChecked(ExperimentsData.INSTANCE.getUseBuiltInAGC());
        agcBox.setOnCheckedChangeListener(AgcListener.INSTANCE);
        agcBox.setText(agcText);
        AnkoInternals.INSTANCE.addView(rootManager, agcBox);
        LinearLayout.LayoutParams agcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agcParams.topMargin = DimensionsKt.dip(root.getContext(), 16);
        agcBox.setLayoutParams(agcParams);

        CharSequence nsText = "Use built-in NS";
        CheckBox nsBox = (CheckBox) $$Anko$Factories$Sdk25View.INSTANCE.getCHECK_BOX().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        nsBox.setChecked(ExperimentsData.INSTANCE.getUseBuiltInNS());
        nsBox.setOnCheckedChangeListener(NsListener.INSTANCE);
        nsBox.setText(nsText);
        AnkoInternals.INSTANCE.addView(rootManager, nsBox);
        LinearLayout.LayoutParams nsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nsParams.topMargin = DimensionsKt.dip(root.getContext(), 16);
        nsBox.setLayoutParams(nsParams);

        CharSequence levelControlText = "Enable level control";
        CheckBox levelControlBox = (CheckBox) $$Anko$Factories$Sdk25View.INSTANCE.getCHECK_BOX().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        levelControlBox.setChecked(ExperimentsData.INSTANCE.getLevelControl());
        levelControlBox.setOnCheckedChangeListener(LevelControlListener.INSTANCE);
        levelControlBox.setText(levelControlText);
        AnkoInternals.INSTANCE.addView(rootManager, levelControlBox);
        LinearLayout.LayoutParams levelControlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        levelControlParams.topMargin = DimensionsKt.dip(root.getContext(), 16);
        levelControlBox.setLayoutParams(levelControlParams);

        CharSequence agcApfText = "Use WebRTC AGC and APF";
        CheckBox agcApfBox = (CheckBox) $$Anko$Factories$Sdk25View.INSTANCE.getCHECK_BOX().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
        agcApfBox.setChecked(ExperimentsData.INSTANCE.getUseAGCandAPF());
        agcApfBox.setOnCheckedChangeListener(AgcApfListener.INSTANCE);
        agcApfBox.setText(agcApfText);
        AnkoInternals.INSTANCE.addView(rootManager, agcApfBox);
        LinearLayout.LayoutParams agcApfParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agcApfParams.topMargin = DimensionsKt.dip(root.getContext(), 16);
        agcApfBox.setLayoutParams(agcApfParams);

        // This attaches the whole tree to the activity and must come before the findViewById call
        // below, which searches only the attached content.
        AnkoInternals.INSTANCE.addView(this, rootView);
        // The toolbar is found by the id given to it earlier and becomes the support action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.activity_toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        // The up arrow is shown with the back icon from the shared extension helper instead of the
        // default indicator.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeAsUpIndicator(ExtensionsKt.getBackIcon(this));
        supportActionBar.setTitle("Русское поле экспериментов");
    }

    /**
     * Every menu item, including the up arrow, closes the screen; no save step is needed because
     * each listener has already stored its change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

}
