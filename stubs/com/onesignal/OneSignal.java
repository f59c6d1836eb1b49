// Replacement for the OneSignal SDK 3.x (not served here): works in this process. Every post is kept as sent
// (postedNotifications); a post whose include_player_ids holds this install's player id reaches the app's
// NotificationExtenderService (the service declared for action com.onesignal.NotificationExtender), and is
// displayed here when that service does not handle it. A template post gets the heading and text of the template
// its server holds (TEMPLATES); an unknown template id is answered with an error. Player ids that are not UUIDs
// are answered as invalid.
// Nothing goes to the network.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class OneSignal {
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    /**
     * Lacks InAppAlert, which OneSignal 3.x offers besides these two options, so an app cannot ask
     * for the in-app alert here.
     */
    public enum OSInFocusDisplayOption { None, Notification }

    public static final class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            if (appContext != context) resumedActivities = 0;
            appContext = context;
            notificationOpenedHandler = openedHandler;
            if (context instanceof Application) ((Application) context).registerActivityLifecycleCallbacks(FOCUS);
            for (IdsAvailableHandler handler : pendingIdsHandlers) idsAvailable(handler);
            pendingIdsHandlers.clear();
        }
    }

    /** Every post as sent, oldest first (tests read it). */
    public static final List<JSONObject> postedNotifications = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Tags sent with sendTag. */
    public static final Map<String, String> tags = Collections.synchronizedMap(new HashMap<String, String>());

    /** The templates this replacement's server holds, by id: their heading and text. */
    private static final Map<String, String[]> TEMPLATES = Collections.singletonMap("YOUR_TEMPLATE_ID",
            new String[] {"Come home", "Your family asks you to come home."});
    private static final String TAG = "OneSignal";
    private static final Pattern PLAYER_ID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<IdsAvailableHandler> pendingIdsHandlers = new ArrayList<>();
    private static Context appContext;
    private static NotificationOpenedHandler notificationOpenedHandler;
    /**
     * Starts as Notification, whereas OneSignal 3.x starts as InAppAlert until the app sets
     * another option.
     */
    private static OSInFocusDisplayOption inFocusDisplaying = OSInFocusDisplayOption.Notification;
    private static int resumedActivities;

    private static final Application.ActivityLifecycleCallbacks FOCUS = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity activity) { resumedActivities++; }
        @Override public void onActivityPaused(Activity activity) { resumedActivities--; }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    };

    private OneSignal() { }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Nothing here sends this install's location, shared or not. */
    public static void setLocationShared(boolean enable) {
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption option) {
        inFocusDisplaying = option;
    }

    /** Hands this install's player id (kept in the app's SharedPreferences) to the handler on the main thread. */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        if (appContext == null) {
            pendingIdsHandlers.add(handler);
            return;
        }
        final String playerId = playerId();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // The registration id is always null here, whereas OneSignal passes the device's
                // push token once it has one.
                handler.idsAvailable(playerId, null);
            }
        });
    }

    public static void sendTag(String key, String value) {
        // The tag is kept only in this process's map, whereas OneSignal saves it on the player's
        // record on its server.
        tags.put(key, value);
    }

    public static void postNotification(JSONObject json, final PostNotificationResponseHandler handler) {
        postedNotifications.add(json);
        final JSONObject response = new JSONObject();
        String templateId = json.optString("template_id", null);
        if (templateId != null) {
            String[] template = TEMPLATES.get(templateId);
            try {
                if (template == null) {
                    response.put("errors", new JSONArray().put("template_id not found"));
                    answer(handler, response, true);
                    return;
                }
                // The server sends the template's heading and text in place of the post's own.
                json = new JSONObject(json.toString())
                        .put("headings", new JSONObject().put("en", template[0]))
                        .put("contents", new JSONObject().put("en", template[1]));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final JSONObject post = json;
        String own = appContext == null ? null : playerId();
        JSONArray ids = json.optJSONArray("include_player_ids");
        JSONArray invalid = new JSONArray();
        int recipients = 0;
        boolean toThisInstall = false;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            if (!PLAYER_ID.matcher(id).matches()) {
                invalid.put(id);
                continue;
            }
            recipients++;
            if (id.equals(own)) toThisInstall = true;
        }
        if (toThisInstall) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    deliver(post);
                }
            });
        }
        try {
            response.put("id", UUID.randomUUID().toString());
            response.put("recipients", recipients);
            if (invalid.length() > 0) response.put("errors", new JSONObject().put("invalid_player_ids", invalid));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(handler, response, invalid.length() > 0);
    }

    private static void answer(final PostNotificationResponseHandler handler, final JSONObject response, final boolean failed) {
        if (handler == null) return;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (failed) handler.onFailure(response);
                else handler.onSuccess(response);
            }
        });
    }

    private static String playerId() {
        android.content.SharedPreferences prefs = appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        String id = prefs.getString("player_id", null);
        // On first use a random UUID is made here and kept as the player id, whereas in OneSignal
        // the server assigns the id when the install registers.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("player_id", id).commit();
        }
        return id;
    }

    /** As OneSignal's notification-extender service would: the app's extender first, else shown here. */
    private static void deliver(JSONObject json) {
        OSNotificationPayload payload = new OSNotificationPayload(json);
        boolean inFocus = resumedActivities > 0;
        boolean handled = false;
        Intent action = new Intent("com.onesignal.NotificationExtender").setPackage(appContext.getPackageName());
        List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(action, 0);
        if (!services.isEmpty()) {
            try {
                NotificationExtenderService service = (NotificationExtenderService)
                        Class.forName(services.get(0).serviceInfo.name).newInstance();
                handled = service.process(appContext, new OSNotificationReceivedResult(payload, inFocus, false));
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Cannot start the notification extender", e);
            }
        }
        if (!handled && !(inFocus && inFocusDisplaying == OSInFocusDisplayOption.None)) display(payload);
    }

    private static void display(OSNotificationPayload payload) {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("onesignal", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(appContext, "onesignal");
        } else {
            builder = new Notification.Builder(appContext);
        }
        int icon = appContext.getApplicationInfo().icon;
        Intent open = new Intent(appContext, NotificationOpenedActivity.class)
                .putExtra(NotificationOpenedActivity.EXTRA_PAYLOAD, payload.rawPayload)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = payload.notificationID.hashCode();
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(appContext, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, builder.build());
    }

    /** A tap on a notification shown here. */
    static void opened(Context context, OSNotificationPayload payload) {
        if (notificationOpenedHandler != null) {
            notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult(new OSNotification(payload)));
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
