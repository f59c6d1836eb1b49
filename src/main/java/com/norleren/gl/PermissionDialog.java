package com.norleren.gl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

/**
 * A permission request or a settings hint, by type: 2 storage (explains why pictures need storage access, then
 * asks for it or opens the app's settings), 4 baby monitor (how it works and where it is turned on), 5 a member's
 * baby monitor is off (setMessage: the member's name), 7 live watch started (setMessage: the member's name).
 */
public class PermissionDialog extends DialogFragment {
    private static final long TYPE_STORAGE = 2;
    private static final long TYPE_BABY_MONITOR_ABOUT = 4;
    private static final long TYPE_BABY_MONITOR_OFF = 5;
    private static final long TYPE_WATCH_HINT = 7;

    /** EditActivity takes every permission result but its radio one as the storage result and goes on to the gallery. */
    private static final int STORAGE_PERMISSION_REQUEST = 723;

    private static final String ARG_TYPE = "type";
    private static final String ARG_MESSAGE = "message";

    /** For the framework, which re-creates the dialog from its arguments. */
    public PermissionDialog() {
    }

    public PermissionDialog(long type) {
        Bundle args = new Bundle();
        args.putLong(ARG_TYPE, type);
        setArguments(args);
    }

    /** The text the message names (a member's name for types 5 and 7); call it before show. */
    public void setMessage(String message) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(ARG_MESSAGE, message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        Bundle args = getArguments();
        long type = args == null ? 0 : args.getLong(ARG_TYPE);
        String subject = args == null ? null : args.getString(ARG_MESSAGE);
        if (subject == null) subject = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (type == TYPE_STORAGE) {
            builder.setTitle(R.string.label_permissions)
                    .setMessage(R.string.permission_storage_explanation)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (!ExtensionsKt.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
                        }
                    })
                    .setNeutralButton(R.string.settings, (dialog, which) -> activity.startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null))))
                    .setNegativeButton(android.R.string.cancel, null);
        } else if (type == TYPE_BABY_MONITOR_ABOUT) {
            builder.setTitle(R.string.baby_monitor)
                    .setMessage(R.string.baby_monitor_about)
                    .setPositiveButton(android.R.string.ok, null);
        } else if (type == TYPE_BABY_MONITOR_OFF) {
            builder.setTitle(R.string.baby_monitor)
                    .setMessage(getString(R.string.baby_monitor_off, subject))
                    .setPositiveButton(android.R.string.ok, null);
        } else if (type == TYPE_WATCH_HINT) {
            builder.setTitle(R.string.btn_tracking)
                    .setMessage(getString(R.string.watch_hint, subject))
                    .setPositiveButton(android.R.string.ok, null);
        } else {
            throw new IllegalArgumentException("No permission dialog of type " + type);
        }
        return builder.create();
    }
}
