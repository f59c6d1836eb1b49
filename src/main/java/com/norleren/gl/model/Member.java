package com.norleren.gl.model;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.droid.extensions.uithread.UiThread;
import com.droid.extensions.uithread.UiThreadKt;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ValueEventListener;
import com.norleren.gl.KGL;
import com.norleren.gl.backend.ActionPush;
import com.norleren.gl.backend.Backend;
import com.norleren.gl.backend.DatabaseManager;
import com.norleren.gl.backend.HistoryKt;
import com.norleren.gl.backend.ListenerHandle;
import com.norleren.gl.backend.PushRegistry;
import com.norleren.gl.backend.Requirement;
import com.norleren.gl.backend.UserData;
import com.norleren.gl.session.ExtensionsKt;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One family member, the current user included. Firebase maps it to and from users/&lt;id&gt;; the
 * members marked Exclude live only on this device. The location is kept as one Location object, so
 * a fix handed in with setLocation is the one later read back (and may be changed in place).
 */
public class Member {

    public static final Companion Companion = new Companion();

    /** Shared helpers; random blurs the coordinates sent over the walkie-talkie link. */
    public static final class Companion {
        private final Random random = new Random();

        private Companion() {
        }

        public Random getRandom() {
            return random;
        }
    }

    private static final String NO_NAME = "NoName";
    /** Provider of a location read from the database or from a peer rather than from a sensor. */
    private static final String REMOTE_PROVIDER = "db";
    /** A watch request lasts 5 minutes on the watched phone (WatchService); it is renewed before. */
    private static final long WATCH_RENEW_MILLIS = 4 * 60 * 1000L;

    private String id;
    private String name = NO_NAME;
    private String phoneNumber;
    private String famKey;
    private boolean role;
    private String pushId;
    private String fcm;
    private Location location;
    private int batteryLevel;
    private int silent;
    private int problems;
    private int connType = -1;
    private int notifOn = 1;
    private int historyOn;
    private boolean radioOn;
    private boolean wtEnabled;
    private boolean android;
    private boolean invisible;

    private int position;
    private boolean unregistered;
    private boolean watched;
    private Function1<? super Member, Unit> watcher;
    private Closeable watchHandle;
    private Runnable watchRenewal;

    public Member() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Never null: "NoName" stands for a name not set yet. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : NO_NAME;
    }

    /** The first word of the name, e.g. "Ann" for "Ann Lee". */
    @Exclude
    public String getFirstName() {
        return name.trim().split("\\s+")[0];
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFamKey() {
        return famKey;
    }

    public void setFamKey(String famKey) {
        this.famKey = famKey;
    }

    /** True for a kid. */
    public boolean getRole() {
        return role;
    }

    public void setRole(boolean role) {
        this.role = role;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getFcm() {
        return fcm;
    }

    public void setFcm(String fcm) {
        this.fcm = fcm;
    }

    @Exclude
    public Location getLocation() {
        return location;
    }

    @Exclude
    public void setLocation(Location location) {
        this.location = location;
    }

    private Location locationForWrite() {
        if (location == null) location = new Location(REMOTE_PROVIDER);
        return location;
    }

    public double getLat() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public void setLat(double lat) {
        locationForWrite().setLatitude(lat);
    }

    public double getLng() {
        return location != null ? location.getLongitude() : 0.0;
    }

    public void setLng(double lng) {
        locationForWrite().setLongitude(lng);
    }

    /** Accuracy of the location in metres, 0 when there is no location. */
    public float getAcc() {
        return location != null ? location.getAccuracy() : 0f;
    }

    public void setAcc(float acc) {
        locationForWrite().setAccuracy(acc);
    }

    /** Time of the location fix (ms), 0 when there is none. */
    public long getTime() {
        return location != null ? location.getTime() : 0L;
    }

    public void setTime(long time) {
        locationForWrite().setTime(time);
    }

    /** Percent; negative while charging (-80 = 80 % and charging). */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /** 1 ringer on, -1 silent or vibrate, 0 not reported. */
    public int getSilent() {
        return silent;
    }

    public void setSilent(int silent) {
        this.silent = silent;
    }

    /** Bit mask of unmet requirements (bit = Requirement ordinal). */
    public int getProblems() {
        return problems;
    }

    public void setProblems(int problems) {
        this.problems = problems;
    }

    /** 0 mobile, 1 Wi-Fi, -1 none or unknown. */
    public int getConnType() {
        return connType;
    }

    public void setConnType(int connType) {
        this.connType = connType;
    }

    /** 0 when the member switched notifications off. */
    public int getNotifOn() {
        return notifOn;
    }

    public void setNotifOn(int notifOn) {
        this.notifOn = notifOn;
    }

    /** 0 when the member's history is not recorded. */
    public int getHistoryOn() {
        return historyOn;
    }

    public void setHistoryOn(int historyOn) {
        this.historyOn = historyOn;
    }

    /** Baby monitor (radio) switched on and the microphone allowed. */
    public boolean getRadioOn() {
        return radioOn;
    }

    public void setRadioOn(boolean radioOn) {
        this.radioOn = radioOn;
    }

    public boolean isWtEnabled() {
        return wtEnabled;
    }

    public void setWtEnabled(boolean wtEnabled) {
        this.wtEnabled = wtEnabled;
    }

    /** The member runs this Android app (web and other clients leave it false). */
    public boolean isAndroid() {
        return android;
    }

    public void setAndroid(boolean android) {
        this.android = android;
    }

    /** The member switched location sharing off. */
    public boolean getInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** 1-based place in the family; 0 is the current user. */
    @Exclude
    public int getPosition() {
        return position;
    }

    @Exclude
    public void setPosition(int position) {
        this.position = position;
    }

    /** Set while the push service rejects the member's push id. */
    @Exclude
    public boolean getUnregistered() {
        return unregistered;
    }

    @Exclude
    public void setUnregistered(boolean unregistered) {
        this.unregistered = unregistered;
    }

    /** True while this member is watched live; setting it false ends the watch. */
    @Exclude
    public boolean getWatched() {
        return watched;
    }

    @Exclude
    public void setWatched(boolean watched) {
        this.watched = watched;
        if (!watched) stopWatching();
    }

    /** One watcher at a time; it is called on the main thread after every update. */
    @Exclude
    public void setWatcher(Function1<? super Member, Unit> watcher) {
        this.watcher = watcher;
    }

    /**
     * Live watch until watched is set false: asks the member's phone to share its position (a
     * WATCH command, renewed while the watch lasts) and follows users/&lt;id&gt;. The callback gets
     * true once the first record arrives and false if the request or the read fails.
     */
    public void watch(final Function1<? super Boolean, Unit> callback) {
        stopWatching();
        if (id == null) {
            watched = false;
            callback.invoke(false);
            return;
        }
        watched = true;
        final DatabaseReference ref = DatabaseManager.instance.getReference().child("users").child(id);
        ValueEventListener listener = new ValueEventListener() {
            private boolean started;

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!watched) {
                    stopWatching();
                    return;
                }
                Member record = null;
                try {
                    if (snapshot != null) record = snapshot.getValue(Member.class);
                } catch (RuntimeException e) {
                    Log.w("Member", "Unreadable record of " + id, e);
                }
                if (record != null) update(record);
                if (!started) {
                    started = true;
                    callback.invoke(record != null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                watched = false;
                stopWatching();
                callback.invoke(false);
            }
        };
        ref.addValueEventListener(listener);
        watchHandle = new ListenerHandle(listener, ref);
        watchRenewal = new Runnable() {
            @Override
            public void run() {
                if (!watched || watchRenewal != this) return;
                requestWatch(callback);
                UiThread.getHandler().postDelayed(this, WATCH_RENEW_MILLIS);
            }
        };
        watchRenewal.run();
    }

    private void requestWatch(final Function1<? super Boolean, Unit> callback) {
        new ActionPush(ActionPush.WATCH, "").send(id, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean delivered) {
                if (!delivered && watched) {
                    watched = false;
                    stopWatching();
                    callback.invoke(false);
                }
                return Unit.INSTANCE;
            }
        });
    }

    private void stopWatching() {
        Runnable renewal = watchRenewal;
        watchRenewal = null;
        if (renewal != null) UiThread.getHandler().removeCallbacks(renewal);
        Closeable handle = watchHandle;
        watchHandle = null;
        if (handle != null) {
            try {
                handle.close();
            } catch (IOException e) {
                Log.w("Member", e);
            }
        }
    }

    /** Asks the member's phone to switch its ringer back on (command push to that member). */
    public void disableSilent() {
        if (id != null) new ActionPush(ActionPush.RING_LOUD, "").send(id, null);
    }

    /** Takes the stored record of this member (from the database) into this object. */
    public void update(Member other) {
        if (other.id != null) id = other.id;
        if (!NO_NAME.equals(other.name)) name = other.name;
        if (other.phoneNumber != null) phoneNumber = other.phoneNumber;
        if (other.famKey != null) famKey = other.famKey;
        if (other.fcm != null) fcm = other.fcm;
        boolean pushChanged = other.pushId != null && !other.pushId.equals(pushId);
        boolean roleChanged = other.role != role;
        if (position > 0 && (pushChanged || roleChanged)) PushRegistry.INSTANCE.unregisterMember(this);
        if (other.pushId != null) pushId = other.pushId;
        role = other.role;
        if (position > 0 && (pushChanged || roleChanged)) PushRegistry.INSTANCE.registerMember(this);
        batteryLevel = other.batteryLevel;
        silent = other.silent;
        problems = other.problems;
        connType = other.connType;
        notifOn = other.notifOn;
        historyOn = other.historyOn;
        radioOn = other.radioOn;
        wtEnabled = other.wtEnabled;
        android = other.android;
        invisible = other.invisible;
        if (invisible) {
            location = null;
        } else if (other.location != null && (location == null || other.location.getTime() >= location.getTime())) {
            location = new Location(other.location);
        }
        notifyWatcher();
        // The family's backends (app shortcuts, members screen, map) hear of a member's new record
        if (position > 0) for (WeakReference<Backend> ref : new ArrayList<>(KGL.Companion.getMemberWatchers())) {
            Backend backend = ref.get();
            if (backend != null) backend.onMemberChanged(this);
        }
    }

    /**
     * Takes a live location sent by the member over the walkie-talkie link:
     * {"type":"location","lat":..,"lng":..,"acc":..,"ts":..}.
     */
    public void update(JSONObject json) {
        double lat = json.optDouble("lat", Double.NaN);
        double lng = json.optDouble("lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return;
        long ts = json.optLong("ts", System.currentTimeMillis());
        if (location != null && ts < location.getTime()) return;
        Location fix = new Location(REMOTE_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy((float) json.optDouble("acc", 0.0));
        fix.setTime(ts);
        location = fix;
        invisible = false;
        notifyWatcher();
    }

    private void notifyWatcher() {
        final Function1<? super Member, Unit> current = watcher;
        if (current == null) return;
        if (UiThreadKt.isUiThread()) {
            current.invoke(this);
        } else {
            UiThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    current.invoke(Member.this);
                }
            });
        }
    }

    /**
     * Writes this (the current user's) record to users/&lt;id&gt; of the selected database, with the
     * device state refreshed first. The fcm token goes along: FirebaseIDListener writes it only when
     * it is made, which on a new install is before anyone signs in.
     */
    public void send() {
        if (id == null) return;
        WeakReference<KGL> ref = KGL.Companion.getAppRef();
        KGL kgl = ref != null ? ref.get() : null;
        if (kgl != null) readDeviceState(kgl);

        Map<String, Object> record = new HashMap<>();
        record.put("id", id);
        record.put("name", name);
        record.put("phoneNumber", phoneNumber);
        record.put("famKey", famKey);
        record.put("role", role);
        if (pushId != null) record.put("pushId", pushId);
        if (fcm != null) record.put("fcm", fcm);
        record.put("batteryLevel", batteryLevel);
        record.put("silent", silent);
        record.put("problems", problems);
        record.put("connType", connType);
        record.put("notifOn", notifOn);
        record.put("historyOn", historyOn);
        record.put("radioOn", radioOn);
        record.put("wtEnabled", wtEnabled);
        record.put("android", android);
        record.put("invisible", invisible);
        // A hidden location is removed from the record, not just left out.
        boolean share = !invisible && location != null;
        record.put("lat", share ? (Object) location.getLatitude() : null);
        record.put("lng", share ? (Object) location.getLongitude() : null);
        record.put("acc", share ? (Object) (double) location.getAccuracy() : null);
        record.put("time", share ? (Object) location.getTime() : null);
        DatabaseManager.instance.getReference().child("users").child(id).updateChildren(record);
    }

    private void readDeviceState(Context ctx) {
        UserData settings = UserData.INSTANCE;
        android = true;
        fcm = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        wtEnabled = settings.getWtEnabled();
        radioOn = settings.isRadioOn() && ExtensionsKt.hasPermission(ctx, Manifest.permission.RECORD_AUDIO);
        notifOn = settings.isNotificationsOn() ? 1 : 0;
        historyOn = HistoryKt.historyRecordingOn() ? 1 : 0;
        invisible = !settings.isLocationSharingOn();
        problems = Requirement.getUnmetMask();
        // Negative while charging, as the helper returns it; unknown leaves the last level.
        Integer battery = ExtensionsKt.getBatteryLevel(ctx);
        if (battery != null) batteryLevel = battery;
        connType = -1;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) connType = 1;
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE) connType = 0;
            }
        } catch (SecurityException e) {
            Log.w("Member", "No network state permission", e);
        }
    }
}
