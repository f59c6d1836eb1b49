// Replacement for Alerter (com.tapadoo.alerter, not served here): works in this process. Builds a banner
// (an Alert) and shows it at the top of the activity's window; one alert at a time.
package com.tapadoo.alerter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class Alerter {
    private final Activity activity;
    private final Alert alert;

    private Alerter(Activity activity) {
        this.activity = activity;
        this.alert = new Alert(activity);
    }

    /** A new alert for [activity]; an alert it still shows is removed first. */
    public static Alerter create(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("Activity must not be null");
        clearCurrent(activity);
        return new Alerter(activity);
    }

    /** Removes the alert [activity] shows, if any, at once. */
    public static void clearCurrent(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View child = decor.getChildAt(i);
            if (child instanceof Alert) ((Alert) child).removeNow();
        }
    }

    public Alert show() {
        if (!activity.isFinishing()) alert.showIn((ViewGroup) activity.getWindow().getDecorView());
        return alert;
    }

    public Alerter setTitle(String title) {
        alert.setTitle(title);
        return this;
    }

    public Alerter setText(String text) {
        alert.setText(text);
        return this;
    }

    public Alerter setIcon(int iconId) {
        alert.setIcon(iconId);
        return this;
    }

    public Alerter setBackgroundColorInt(int colorInt) {
        alert.setBackgroundColor(colorInt);
        return this;
    }

    /** The icon grows and shrinks while the alert shows. */
    public Alerter enableIconPulse(boolean pulse) {
        alert.pulse = pulse;
        return this;
    }

    /** The alert stays until it is tapped, swiped or cleared, instead of hiding after 3 s. */
    public Alerter enableInfiniteDuration(boolean infiniteDuration) {
        alert.infiniteDuration = infiniteDuration;
        return this;
    }

    /** The phone vibrates briefly when the alert appears. */
    public Alerter enableVibration(boolean vibrationEnabled) {
        alert.vibrate = vibrationEnabled;
        return this;
    }

    /** Replaces the default tap action, which hides the alert. */
    public Alerter setOnClickListener(View.OnClickListener onClickListener) {
        alert.setOnClickListener(onClickListener);
        return this;
    }

    public Alerter setOnHideListener(OnHideAlertListener listener) {
        alert.onHideListener = listener;
        return this;
    }

    /** A sideways swipe hides the alert. */
    public Alerter enableSwipeToDismiss() {
        alert.enableSwipeToDismiss();
        return this;
    }
}
