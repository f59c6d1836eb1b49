/*
 * Models one family alert or chat message as an integer type plus a string value, for showing on
 * this device or sending as a push. show() turns it into an Android notification about family
 * member memberId, picking channel, id, sound, icon, actions and text from the type. json() builds
 * the push body from the sender's id, type, value, timestamp and a line from buildMessage(), and
 * defer() falls back to a one-off network task carrying type, value and recipient. Handled types
 * are 0 chat, 1 and -1 zone enter and leave, -3 GPS off, and -4 and -5 battery.
 */
package com.norleren.gl.backend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.NotificationCompat;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.gcm.OneoffTask;
import com.norleren.gl.AppNotificationChannel;
import com.norleren.gl.DirectAnswerService;
import com.norleren.gl.DummyActivity;
import com.norleren.gl.KGL;
import com.norleren.gl.MainActivity;
import com.norleren.gl.ScheduleService;
import com.norleren.gl.chat.ChatActivity;
import com.norleren.gl.model.Geozone;
import com.norleren.gl.model.Member;
import com.norleren.gl.session.ExtensionsKt;
import com.norleren.gl.session.FirePigException;
import com.norleren.gl.session.LogHelper;

import gl.kid.alert.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.jetbrains.anko.ServicesKt;
import org.json.JSONObject;

public final class ZoneNotification extends Pushable {
    private final int type;
    private final String value;
    /**
     * Set to the current time by the main constructor; show() passes it to setWhen and json()
     * sends it as ts. The setter lets a caller replace it.
     */
    private long timestamp;
    /**
     * show() looks this id up in the family; the constructors that take no id store an empty
     * string.
     */
    private final String memberId;

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Nothing is shown when notifications are off, the app-hidden flag is set, memberId is not a
     * family member, or a switched-off zone matches.
     */
    public final void show(Context ctx) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        // Settings, family, geozones and the current user are all read from this KGL.
        final KGL kgl = ExtensionsKt.getKglFromContext(ctx);
        // Both global switches must allow it; otherwise the method returns with nothing shown.
        if (UserData.INSTANCE.isNotificationsOn() && !UserData.INSTANCE.getAppHidden()) {
            // Enter/leave notifications stay silent for zones switched off in this member's preferences
            if (getType() == 1 || getType() == -1) {
                // The file is named after memberId and keyed by geozone key. Because missing keys
                // read as true, a zone alerts until it is stored as false.
                PreferenceStore geozonePrefs = new PreferenceStore(kgl, memberId);
                // Zones are matched by name against value, not by key, so if several zones share
                // that name, any one of them switched off silences the alert.
                Iterator it = ((Map) kgl.getGeozones()).entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry entry = (Map.Entry) it.next();
                    String key = (String) entry.getKey();
                    final Geozone zone = (Geozone) entry.getValue();

                    if (Intrinsics.areEqual((Object) getValue(), (Object) zone.getName()) && !geozonePrefs.getBoolean(key)) {
                        return;
                    }
                }
            }

            // A memberId that is not in the family shows nothing.
            Member memberInfo = kgl.getFamily().get(memberId);
            if (memberInfo != null) {

                NotificationManager notificationManager = ServicesKt.getNotificationManager(ctx);
                Resources resources = ctx.getResources();
                int notificationId;
                AppNotificationChannel channelType;
                // Types not listed here go to the DEFAULT channel; the enum constant's name
                // becomes the channel id.
                switch (getType()) {
                    case -5:
                    case -4:
                        channelType = AppNotificationChannel.BATTERY;
                        break;
                    case -3:
                        channelType = AppNotificationChannel.GPS_OFF;
                        break;
                    case -1:
                    case 1:
                        channelType = AppNotificationChannel.ENTER_LEAVE;
                        break;
                    case 0:
                        channelType = AppNotificationChannel.CHAT;
                        break;
                    default:
                        channelType = AppNotificationChannel.DEFAULT;
                        break;
                }
                String channel = channelType.name();

                // Chat uses one fixed id, so each new chat notification replaces the previous one.
                // GPS-off uses +getPosition() and other types -getPosition(); for example, 7 gives 7 and
                // -7, so each kind replaces only its own earlier alert for that member.
                switch (getType()) {
                    case 0:
                        notificationId = 15030894;
                        break;
                    case -3:
                        notificationId = memberInfo.getPosition();
                        break;
                    default:
                        notificationId = -memberInfo.getPosition();
                        break;
                }
                // Lights are green for types 0 and 1 and red for the negative alert types. A
                // random request code gives each content PendingIntent its own identity, because
                // request codes take part in PendingIntent matching while extras do not, so a
                // matched one could keep an earlier member id.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channel).setSmallIcon(R.drawable.notif).setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentTitle(ctx.getString(R.string.app_name))
                        .setLights(getType() >= 0 ? Color.GREEN : Color.RED, 500, 1000).setWhen(timestamp).setShowWhen(true)
                        .setContentIntent(PendingIntent.getActivity(ctx, new Random().nextInt(),
                                new Intent(ctx, MainActivity.class).putExtra("id", memberInfo.getId()), 0))
                        .setAutoCancel(true)
                        .setColor(android.support.v4.content.ContextCompat.getColor(ctx, R.color.colorAccent));

                String text;
                // The app's own sounds are knock_knock for zone enter and leave and o_o for every
                // other type; with system sounds the default sound is used instead.
                if (!UserData.INSTANCE.getUseSystemSounds()) {
                    builder.setSound(Uri.parse("android.resource://gl.kid.alert/"
                            + (getType() != 1 && getType() != -1 ? R.raw.o_o : R.raw.knock_knock)));
                } else {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
                // Battery types get the battery icon, GPS-off gets the GPS icon, and every other
                // type gets the member's photo.
                if (!((getType() == -4 || getType() == -5))) {
                    if (getType() != -3) {
                        String id = memberInfo.getId();
                        if (id == null) {
                            Intrinsics.throwNpe();
                        }
                        builder.setLargeIcon(new MemberPhoto(id, ctx).getBitmap());
                    } else {
                        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.gps_off));
                    }
                } else {
                    builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.battery_low));
                }
                // Pattern in milliseconds: no delay, buzz 300, pause 100, buzz 300.
                if (UserData.INSTANCE.isVibrateOn()) {
                    builder.setVibrate(new long[]{0L, 300L, 100L, 300L});
                }
                // Runs after both sound choices above, so turning sound off overrides either of
                // them.
                if (!UserData.INSTANCE.isSoundOn()) {
                    builder.setSound(null);
                }
                String phone = memberInfo.getPhoneNumber();
                // A call action appears only when the member has a phone number. Without
                // CALL_PHONE permission it opens DummyActivity with the number instead of dialling
                // directly.
                if (phone != null && phone.length() > 0) {
                    Intent callIntent;
                    if (!ExtensionsKt.hasPermission(ctx, "android.permission.CALL_PHONE")) {
                        callIntent = new Intent(ctx, DummyActivity.class).putExtra("phone", memberInfo.getPhoneNumber())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        callIntent = new Intent("android.intent.action.CALL");
                        callIntent.setData(Uri.parse("tel:" + memberInfo.getPhoneNumber()));
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // The fixed request code 123 with FLAG_CANCEL_CURRENT makes this intent
                    // replace any earlier pending call intent, so it carries the current number.
                    PendingIntent callPendingIntent = PendingIntent.getActivity(ctx, 123, callIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.addAction(R.drawable.ic_call_notification, resources.getString(R.string.call), callPendingIntent);
                }
                // Chat messages get a reply action: inline on Android N and later, through a wearable extender before that
                if (getType() == 0) {
                    // The typed reply is stored under the notification id as key, which is
                    // "15030894" for chat.
                    RemoteInput remoteInput = new RemoteInput.Builder(String.valueOf(notificationId)).build();
                    CharSequence label = (CharSequence) resources.getString(R.string.reply);
                    PendingIntent directAnswer = PendingIntent.getService(ctx, 666,
                            new Intent(ctx, DirectAnswerService.class), 0);
                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_chat_notification, label, directAnswer).addRemoteInput(remoteInput).build();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.addAction(action);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The phone gets a reply button that opens ChatActivity, while the inline
                        // reply goes to the wearable. Below Lollipop no reply action is added at
                        // all.
                        Intent replyShow = new Intent(ctx, ChatActivity.class);
                        PendingIntent replyShowIntent = PendingIntent.getActivity(ctx, 666, replyShow, 0);
                        NotificationCompat.Action replyShowAction = new NotificationCompat.Action.Builder
                                (R.drawable.ic_chat_notification,
                                 (CharSequence) resources.getString(R.string.reply),
                                 replyShowIntent).build();
                        builder.addAction(replyShowAction);
                        builder.extend(new NotificationCompat.WearableExtender().addAction(action));
                    }
                }
                // The first name is the text before the first space: "Ann Lee" gives "Ann", and a
                // name without spaces is used whole.
                String firstName = (String) kotlin.text.StringsKt.split((CharSequence) memberInfo.getName(), new String[]{" "}, false, 0).get(0);
                switch (getType()) {
                    case -5:
                        text = resources.getString(R.string.message_battery_discharged, firstName);
                        break;
                    case -4:
                        text = resources.getString(R.string.message_battery_low, firstName);
                        break;
                    case -3:
                        // GPS-off text is built only when the user's role is false; otherwise the
                        // method returns and nothing is posted.
                        if (!kgl.getUser().getRole()) {
                            text = resources.getString(R.string.gps_disabled, firstName);
                            break;
                        }
                        return;
                    case -1:
                        text = resources.getString(R.string.message_out_of_zone, firstName, getValue());
                        break;
                    case 0:
                        // Chat notifications show the sender's full name as title and open
                        // ChatActivity instead of MainActivity.
                        builder.setContentTitle(memberInfo.getName());
                        builder.setContentIntent(PendingIntent.getActivity(ctx, 11447982, new Intent(ctx, ChatActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                        // A value containing a storage link is shown as the sent-photo text rather
                        // than as the raw link.
                        if (kotlin.text.StringsKt.contains(getValue(), "firebasestorage://", false)) {
                            text = resources.getString(R.string.sent_photo);
                            break;
                        } else {
                            text = getValue();
                            break;
                        }
                    case 1:
                        text = resources.getString(R.string.message_entered_zone, firstName, getValue());
                        break;
                    default:
                        // Any other type is logged as a FirePigException, and the raw value is
                        // shown as the text.
                        text = "Unknown notification code: " + getType();
                        Throwable error = new FirePigException(text);
                        LogHelper.logThrowable(error, "FirePig");
                        text = getValue();
                        break;
                }
                // The same text is used for the collapsed and the expanded view.
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                builder.setContentText(text);
                // Posting with an id that is already shown replaces that notification.
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    // Reschedules the push through a one-off task when the base class does not handle it
    @Override
    public boolean defer(String recipient, kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> callback) {
        boolean retried;
        // When the base class handles the push, this returns true with nothing scheduled;
        // otherwise it schedules a task and returns false.
        if (super.defer(recipient, callback)) {
            retried = true;
        } else {
            KGL kgl = getKgl();
            if (kgl == null) {
                Intrinsics.throwNpe();
            }
            com.google.android.gms.gcm.GcmNetworkManager networkManager = com.google.android.gms.gcm.GcmNetworkManager.getInstance(kgl);
            // The task may run from 0 to 600 seconds after scheduling and is handed to
            // ScheduleService under the tag "push".
            OneoffTask.Builder taskBuilder = new OneoffTask.Builder().setService(ScheduleService.class).setExecutionWindow(0L, 600L).setTag("push").setRequiredNetwork(0);
            Bundle bundle = new Bundle();
            // Only type, value and recipient go into the task; memberId and timestamp are not
            // carried over.
            bundle.putInt("t", getType());
            bundle.putString("v", getValue());
            bundle.putString("to", recipient);
            networkManager.schedule(taskBuilder.setExtras(bundle).build());
            retried = false;
        }
        return retried;
    }

    @Override
    protected int getTtl() {
        // Overrides the base ttl; json() sends this value as ttl.
        return 7200;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    protected JSONObject json(String ids) {
        try {
            Intrinsics.checkParameterIsNotNull(ids, "ids");
            KGL kgl = getKgl();
            if (kgl == null) {
                Intrinsics.throwNpe();
            }
            String message = buildMessage();
            // value and message pass through escapeJson, so quotes in them cannot break the JSON
            // text. collapse_id is set to the type number, and only chat pushes add ios_badgeType
            // None.
            return new JSONObject("{\n        \"include_player_ids\":[" + ids + "], " + "\"data\": {\n" + "            \"id\":\"" + kgl.getUser().getId() + "\",\n" + "            \"v\":\"" + ExtensionsKt.escapeJson(getValue()) + "\",\n" + "            \"t\":" + getType() + ",\n" + "            \"ts\":" + this.timestamp + "},\n" + "        \"contents\":{\"en\":\"" + (message != null ? ExtensionsKt.escapeJson(message) : null) + "\"},\n" + "        \"mutable_content\":true, \"priority\":10,\n" + "        \"collapse_id\":\"" + getType() + "\", " + "\"ttl\":" + getTtl() + "\n        " + (getType() == 0 ? ",\"ios_badgeType\":\"None\"" : "") + "\n    }");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A push with no value (battery and GPS alerts). Uses an empty memberId.
     */
    public ZoneNotification(int type) {
        this(type, "");
    }

    /**
     * Uses an empty memberId.
     */
    public ZoneNotification(int type, String value) {
        this("", type, value);
    }

    // Default-arguments constructor: bit 2 of the mask means the value was omitted
    public ZoneNotification(int type, String value, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(type, (mask & 2) != 0 ? "" : value);
    }

    /**
     * The main constructor; the shorter ones end here with an empty memberId and, when the value
     * is omitted, an empty value.
     */
    public ZoneNotification(String memberId, int type, String value) {
        Intrinsics.checkParameterIsNotNull(memberId, "id");
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.memberId = memberId;
        this.type = type;
        this.value = value;
        this.timestamp = com.droid.extensions.time.TimeKt.now();
    }

    /**
     * Text exists only for types -5, -4, -3, -1 and 1, built from the current user's name; any other
     * type gives null. For example, name "Ann", type 1 and value "School" give "Ann entered the
     * School".
     */
    private String buildMessage() {
        switch (getType()) {
            case -5:
            case -4: {
                KGL kgl = getKgl();
                if (kgl == null) {
                    Intrinsics.throwNpe();
                }
                return (kgl.getUser().getName() + (getType() == -5 ? " battery discharged" : " battery low"));
            }
            case -3: {
                KGL kgl = getKgl();
                if (kgl == null) {
                    Intrinsics.throwNpe();
                }
                return (kgl.getUser().getName() + " has disabled GPS!");
            }
            case -1: {
                KGL kgl = getKgl();
                if (kgl == null) {
                    Intrinsics.throwNpe();
                }
                return (kgl.getUser().getName() + " left the " + getValue());
            }
            case 1: {
                KGL kgl = getKgl();
                if (kgl == null) {
                    Intrinsics.throwNpe();
                }
                return (kgl.getUser().getName() + " entered the " + getValue());
            }
            default:
                return null;
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
