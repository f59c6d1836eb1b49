/*
 * Switches the main screen between map mode and an in-place chat pane. showFamilyChat hides the
 * map fragment, shows the chat fragment, turns the drawer indicator into a back arrow wired to
 * hideFamilyChat, and hides the walkie-talkie and zoom controls. hideFamilyChat reverses these
 * steps and restores zoom and walkie-talkie from the UserData settings. The two methods set
 * ChatActivity.Companion's visible flag to true and false respectively. showFamilyChat also
 * schedules a check 50 ms later that falls back to opening ChatActivity when the title has not
 * grown wide enough.
 */
package com.norleren.gl.chat;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.droid.extensions.views.ViewsKt;
import com.norleren.gl.FrontEnd.ZoneFormKt;
import com.norleren.gl.MainActivity;
import com.norleren.gl.backend.UserData;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import kotlin.jvm.internal.Intrinsics;

public final class ChatModeSwitcher {
    public static final void showFamilyChat(final MainActivity mainActivity) {
        Intrinsics.checkParameterIsNotNull(mainActivity, "$receiver");
        if (mainActivity.getSelectionMode()) {
            ZoneFormKt.setZoneEditing(mainActivity, false);
        }
        mainActivity.getMemberMenu().dismiss();
        // Width is read before the title text changes; the delayed check compares the relaid-out
        // width against this value, so the title must grow by at least 10 pixels.
        final int width = mainActivity.getTitleView().getWidth() + 10;
        // The title follows whichever view the chat fragment currently shows.
        mainActivity.getTitleView().setText(mainActivity.getChatFragment().isShowingMovements() ? R.string.movements : R.string.family_chat);
        mainActivity.getTitleImage().setVisibility(View.INVISIBLE);
        mainActivity.getDrawerToggle().setDrawerIndicatorEnabled(false);
        mainActivity.getDrawerToggle().setHomeAsUpIndicator(ExtensionsKt.getBackIcon(mainActivity));
        // The back arrow takes the user back to map mode.
        mainActivity.getDrawerToggle().setToolbarNavigationClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        hideFamilyChat(mainActivity);
                    }
                });
        FragmentManager fragmentManager = mainActivity.getFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "fragmentManager");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Intrinsics.checkExpressionValueIsNotNull(transaction, "trans");
        transaction.show(mainActivity.getChatFragment());
        // onStart is invoked directly on the chat fragment, before the transaction is committed.
        mainActivity.getChatFragment().onStart();
        // The map fragment may be null; in that case only the chat is shown.
        if (mainActivity.getGoogleMapFragment() != null)
            transaction.hide(mainActivity.getGoogleMapFragment());
        transaction.commit();
        // If the title has not been laid out again, the in-place chat failed; fall back to the chat screen
        mainActivity.getTitleView().postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Example: an old title width of 200 gives a threshold of 210, so a relaid-out
                // width of 205 triggers the fallback and 215 does not.
                if (mainActivity.getTitleView().getWidth() < width) {
                    Log.wtf("MA", "Ебучий баг с чатом");
                    // The main screen is restored to map mode before ChatActivity starts on top of
                    // it, with no transition (overridden right after the start).
                    hideFamilyChat(mainActivity);
                    mainActivity.startActivity(new Intent(mainActivity, ChatActivity.class));
                    mainActivity.overridePendingTransition(0, 0);
                }
            }
        }, 50L);
        RelativeLayout walkieTalkie = mainActivity.getWalkieTalkie();
        Intrinsics.checkExpressionValueIsNotNull(walkieTalkie, "walkieTalkie");
        walkieTalkie.setVisibility(View.GONE);
        mainActivity.setZoomVisible(false);
        mainActivity.getDrawer().closeDrawer(GravityCompat.START);
        // The flag is set last, after all the views have been switched.
        ChatActivity.Companion.setVisible(true);
    }

    public static final void hideFamilyChat(final MainActivity mainActivity) {
        Intrinsics.checkParameterIsNotNull(mainActivity, "$receiver");
        // The flag is cleared first, before any view changes.
        ChatActivity.Companion.setVisible(false);
        // The empty title leaves room for the title image shown on the next line.
        mainActivity.getTitleView().setText("");
        mainActivity.getTitleImage().setVisibility(View.VISIBLE);
        mainActivity.getDrawerToggle().setDrawerIndicatorEnabled(true);
        mainActivity.getDrawerToggle().setToolbarNavigationClickListener(null);
        // The soft keyboard is closed through the family bar view.
        ViewsKt.hideKeyboard(mainActivity.getFamilyBar());
        FragmentManager fragmentManager = mainActivity.getFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "fragmentManager");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Intrinsics.checkExpressionValueIsNotNull(transaction, "trans");
        transaction.hide(mainActivity.getChatFragment());

        if (mainActivity.getGoogleMapFragment() != null)
            transaction.show(mainActivity.getGoogleMapFragment());
        transaction.commit();
        // Zoom is restored from the user setting rather than always shown.
        mainActivity.setZoomVisible(UserData.INSTANCE.getZoomControls());

        // The walkie-talkie bar is only shown again when it is enabled, although showFamilyChat
        // hides it unconditionally.
        if (UserData.INSTANCE.getWtEnabled()) {
            RelativeLayout walkieTalkie = mainActivity.getWalkieTalkie();
            Intrinsics.checkExpressionValueIsNotNull(walkieTalkie, "walkieTalkie");
            walkieTalkie.setVisibility(View.VISIBLE);
        }
    }
}
