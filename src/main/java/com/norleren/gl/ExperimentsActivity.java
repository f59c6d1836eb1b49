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

import org.b.a.ag;
import org.b.a.ah;
import org.b.a.p;
import org.b.a.r;

/**
 * Screen for the audio experiment settings. Every control reads its value from ExperimentsData and
 * writes each change straight back. There is no separate save step.
 */
public final class ExperimentsActivity extends AppCompatActivity {

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children are added to root in the order below, and the vertical layout shows them top to
        // bottom in that same order.
        View rootView = (View) org.b.a.c_2.a_5.b().invoke(org.b.a.b.a_2.a.a((Context) this, 0));
        ag root = (ag) rootView;
        ViewManager rootManager = (ViewManager) root;

        Context toolbarContext = org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0);
        Toolbar toolbar = new Toolbar(toolbarContext);
        // This id is how setSupportActionBar finds the toolbar again further down, after the whole
        // view tree is built.
        toolbar.setId(R.id.activity_toolbar);
        org.b.a.b.a_2.a.a(rootManager, toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.setBackground(new CirclesDrawable(0, 1, null));
        root.setOrientation(LinearLayout.VERTICAL);

        // Uses the same wording as BitrateListener, so the label reads alike before and after the
        // bar is moved.
        CharSequence bitrateText = "Start audio bitrate == " + ExperimentsData.INSTANCE.getMaxBitrate2() + " kbps";
        TextView bitrateLabel = (TextView) org.b.a.b_2.a_5.h().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        bitrateLabel.setText(bitrateText);
        org.b.a.b.a_2.a.a(rootManager, bitrateLabel);

        // The bar's progress is the bitrate minus 6 kbps
        SeekBar bitrateBar = (SeekBar) org.b.a.b_2.a_5.g().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        // Progress 0 to 504 covers 6 to 510 kbps.
        bitrateBar.setMax(504);
        // Progress is set before the listener is attached, so opening the screen does not write
        // the value back. A stored 128 kbps puts the bar at 122.
        bitrateBar.setProgress(ExperimentsData.INSTANCE.getMaxBitrate2() - 6);
        bitrateBar.setOnSeekBarChangeListener(new BitrateListener(bitrateLabel));
        org.b.a.b.a_2.a.a(rootManager, bitrateBar);
        int width = p.a();
        bitrateBar.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView codecTitle = (TextView) org.b.a.b_2.a_5.h().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        codecTitle.setText("Audio Codec");
        org.b.a.b.a_2.a.a(rootManager, codecTitle);
        LinearLayout.LayoutParams codecTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same 16 is passed for the top margin of each control below.
        codecTitleParams.topMargin = r.a(root.getContext(), 16);
        codecTitle.setLayoutParams(codecTitleParams);

        View codecGroupView = (View) org.b.a.c_2.a_5.c().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        ah codecGroup = (ah) codecGroupView;
        ViewManager codecManager = (ViewManager) codecGroup;
        // Button order matters: CodecListener maps child 0 to "opus" and child 1 to "ISAC", so
        // reordering these adds swaps the stored codec.
        RadioButton opusButton = (RadioButton) org.b.a.b_2.a_5.f().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(codecManager), 0));
        opusButton.setText("OPUS");
        org.b.a.b.a_2.a.a(codecManager, opusButton);
        RadioButton isacButton = (RadioButton) org.b.a.b_2.a_5.f().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(codecManager), 0));
        isacButton.setText("iSAC");
        org.b.a.b.a_2.a.a(codecManager, isacButton);
        // These must match the strings CodecListener stores, including case. Any other stored
        // value leaves both buttons unchecked.
        switch (ExperimentsData.INSTANCE.getCodec2()) {
            case "ISAC":
                isacButton.setChecked(true);
                break;
            case "opus":
                opusButton.setChecked(true);
                break;
            default:
                break;
        }
        // Attached after the initial check so that check is not written back.
        codecGroup.setOnCheckedChangeListener(CodecListener.INSTANCE);
        org.b.a.b.a_2.a.a(rootManager, codecGroupView);

        CharSequence audioProcessingText = "Audio processing";
        CheckBox audioProcessingBox = (CheckBox) org.b.a.b_2.a_5.b().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        // Each box gets its checked state before its listener, so building the screen stores
        // nothing.
        audioProcessingBox.setChecked(ExperimentsData.INSTANCE.getAudioProcessing2());
        audioProcessingBox.setOnCheckedChangeListener(AudioProcessingListener.INSTANCE);
        audioProcessingBox.setText(audioProcessingText);
        org.b.a.b.a_2.a.a(rootManager, audioProcessingBox);
        LinearLayout.LayoutParams audioProcessingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        audioProcessingParams.topMargin = r.a(root.getContext(), 16);
        audioProcessingBox.setLayoutParams(audioProcessingParams);

        CharSequence openSlesText = "Use OpenSL ES";
        CheckBox openSlesBox = (CheckBox) org.b.a.b_2.a_5.b().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        openSlesBox.setChecked(ExperimentsData.INSTANCE.getUseOpenSLES2());
        openSlesBox.setOnCheckedChangeListener(OpenSlesListener.INSTANCE);
        openSlesBox.setText(openSlesText);
        org.b.a.b.a_2.a.a(rootManager, openSlesBox);
        LinearLayout.LayoutParams openSlesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        openSlesParams.topMargin = r.a(root.getContext(), 16);
        openSlesBox.setLayoutParams(openSlesParams);

        CharSequence aecText = "Use built-in AEC";
        CheckBox aecBox = (CheckBox) org.b.a.b_2.a_5.b().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        aecBox.setChecked(ExperimentsData.INSTANCE.getUseBuiltInAEC2());
        aecBox.setOnCheckedChangeListener(AecListener.INSTANCE);
        aecBox.setText(aecText);
        org.b.a.b.a_2.a.a(rootManager, aecBox);
        LinearLayout.LayoutParams aecParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        aecParams.topMargin = r.a(root.getContext(), 16);
        aecBox.setLayoutParams(aecParams);

        CharSequence agcText = "Use built-in AGC";
        CheckBox agcBox = (CheckBox) org.b.a.b_2.a_5.b().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        agcBox.setChecked(ExperimentsData.INSTANCE.getUseBuiltInAGC2());
        agcBox.setOnCheckedChangeListener(AgcListener.INSTANCE);
        agcBox.setText(agcText);
        org.b.a.b.a_2.a.a(rootManager, agcBox);
        LinearLayout.LayoutParams agcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agcParams.topMargin = r.a(root.getContext(), 16);
        agcBox.setLayoutParams(agcParams);

        CharSequence nsText = "Use built-in NS";
        CheckBox nsBox = (CheckBox) org.b.a.b_2.a_5.b().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        nsBox.setChecked(ExperimentsData.INSTANCE.getUseBuiltInNS2());
        nsBox.setOnCheckedChangeListener(NsListener.INSTANCE);
        nsBox.setText(nsText);
        org.b.a.b.a_2.a.a(rootManager, nsBox);
        LinearLayout.LayoutParams nsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nsParams.topMargin = r.a(root.getContext(), 16);
        nsBox.setLayoutParams(nsParams);

        CharSequence levelControlText = "Enable level control";
        CheckBox levelControlBox = (CheckBox) org.b.a.b_2.a_5.b().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        levelControlBox.setChecked(ExperimentsData.INSTANCE.getLevelControl2());
        levelControlBox.setOnCheckedChangeListener(LevelControlListener.INSTANCE);
        levelControlBox.setText(levelControlText);
        org.b.a.b.a_2.a.a(rootManager, levelControlBox);
        LinearLayout.LayoutParams levelControlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        levelControlParams.topMargin = r.a(root.getContext(), 16);
        levelControlBox.setLayoutParams(levelControlParams);

        CharSequence agcApfText = "Use WebRTC AGC and APF";
        CheckBox agcApfBox = (CheckBox) org.b.a.b_2.a_5.b().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(rootManager), 0));
        agcApfBox.setChecked(ExperimentsData.INSTANCE.getUseAGCandAPF2());
        agcApfBox.setOnCheckedChangeListener(AgcApfListener.INSTANCE);
        agcApfBox.setText(agcApfText);
        org.b.a.b.a_2.a.a(rootManager, agcApfBox);
        LinearLayout.LayoutParams agcApfParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agcApfParams.topMargin = r.a(root.getContext(), 16);
        agcApfBox.setLayoutParams(agcApfParams);

        org.b.a.b.a_2.a.a(this, rootView);
        // Found through the id set when the toolbar was built. Without that id there is nothing to
        // find.
        setSupportActionBar((Toolbar) findViewById(R.id.activity_toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        ActionBar supportActionBar2 = getSupportActionBar();
        supportActionBar2.setHomeAsUpIndicator(ExtensionsKt.getBackIcon(this));
        ActionBar supportActionBar3 = getSupportActionBar();
        supportActionBar3.setTitle((CharSequence) "Русское поле экспериментов");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen, and returning true marks the item handled.
        finish();
        return true;
    }

}
