// Replacement for Alerter (com.tapadoo.alerter, not served here): told when an alert leaves the screen.
package com.tapadoo.alerter;

public interface OnHideAlertListener {
    void onHide();
}
