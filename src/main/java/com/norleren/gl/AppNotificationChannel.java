/*
 * Defines each notification channel the app posts to, with its label, importance, lights,
 * vibration and optional group, and registers it with the system. The constructor gives every
 * constant IMPORTANCE_DEFAULT with lights and vibration on. A constant changes these values by
 * overriding a getter to read its own field of the same name, which holds the Java default unless
 * it is initialized. register reads only the getters, so those overrides decide what the system
 * receives.
 */
package com.norleren.gl;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;

public enum AppNotificationChannel {
    DEFAULT {
        @Override
        public String getLabel() {
            return "Miscellaneous";
        }

        @Override
        public boolean isVibrationEnabled() {
            return this.vibrationEnabled;
        }

        // Shadows the base field and is never assigned, so it stays false: DEFAULT registers with
        // vibration off and lights still on.
        private boolean vibrationEnabled;
    },
    ENTER_LEAVE {
        @Override
        public NotificationChannelGroup getGroup() {
            // ENTER_LEAVE, BATTERY and GPS_OFF return groups with the same "family" id, so they
            // share one group in the system.
            return new NotificationChannelGroup("family", (CharSequence)"Family");
        }

        @Override
        public int getImportance() {
            return this.importance;
        }

        @Override
        public String getLabel() {
            return "Geofences notifications";
        }

        // Overrides the base importance so geofence alerts register as IMPORTANCE_HIGH; lights and
        // vibration keep the constructor's true.
        private final int importance = NotificationManager.IMPORTANCE_HIGH;
    },
    BATTERY {
        @Override
        public NotificationChannelGroup getGroup() {
            return new NotificationChannelGroup("family", (CharSequence)"Family");
        }

        @Override
        public int getImportance() {
            return this.importance;
        }

        @Override
        public String getLabel() {
            return "Battery low notification";
        }

        private final int importance = NotificationManager.IMPORTANCE_HIGH;
    },
    GPS_OFF {
        @Override
        public NotificationChannelGroup getGroup() {
            return new NotificationChannelGroup("family", (CharSequence)"Family");
        }

        @Override
        public int getImportance() {
            return this.importance;
        }

        @Override
        public String getLabel() {
            return "Family member disable GPS";
        }

        private final int importance = NotificationManager.IMPORTANCE_HIGH;
    },
    /**
     * Keeps the default importance, lights and vibration; only the "chat" group differs.
     */
    CHAT {
        @Override
        public NotificationChannelGroup getGroup() {
            return new NotificationChannelGroup("chat", (CharSequence)"Chat");
        }

        @Override
        public String getLabel() {
            return "Chat";
        }
    },
    BABY_MONITOR {
        @Override
        public int getImportance() {
            return this.importance;
        }

        @Override
        public boolean isLightsEnabled() {
            return this.lightsEnabled;
        }

        @Override
        public boolean isVibrationEnabled() {
            return this.vibrationEnabled;
        }

        @Override
        public String getLabel() {
            return "Baby monitor activated";
        }

        // These shadow fields leave lights and vibration false, so this channel registers at
        // IMPORTANCE_MIN with both off; GPS and WALKIE_TALKIE repeat the same pattern.
        private final int importance = NotificationManager.IMPORTANCE_MIN;
        private boolean lightsEnabled;
        private boolean vibrationEnabled;
    },
    GPS {
        @Override
        public int getImportance() {
            return this.importance;
        }

        @Override
        public boolean isLightsEnabled() {
            return this.lightsEnabled;
        }

        @Override
        public boolean isVibrationEnabled() {
            return this.vibrationEnabled;
        }

        @Override
        public String getLabel() {
            return "Location updating";
        }

        private final int importance = NotificationManager.IMPORTANCE_MIN;
        private boolean lightsEnabled;
        private boolean vibrationEnabled;
    },
    WALKIE_TALKIE {
        @Override
        public int getImportance() {
            return this.importance;
        }

        @Override
        public boolean isLightsEnabled() {
            return this.lightsEnabled;
        }

        @Override
        public boolean isVibrationEnabled() {
            return this.vibrationEnabled;
        }

        @Override
        public String getLabel() {
            return "Walkie-Talkie connected";
        }

        private final int importance = NotificationManager.IMPORTANCE_MIN;
        private boolean lightsEnabled;
        private boolean vibrationEnabled;
    },
    /**
     * Uses every base default and returns no group.
     */
    FIX_ME {
        @Override
        public String getLabel() {
            return "\"Fix me\" notification";
        }
    };

    private final int importance;
    private final boolean lightsEnabled;
    private final boolean vibrationEnabled;
    /**
     * Never assigned, so the base getGroup returns null and constants that do not override it
     * register without a group.
     */
    private NotificationChannelGroup group;

    AppNotificationChannel() {
        this.importance = NotificationManager.IMPORTANCE_DEFAULT;
        this.lightsEnabled = true;
        this.vibrationEnabled = true;
    }

    /**
     * Builds a channel from the getters and creates it; any group is created first so that the
     * channel can be attached to the group's id.
     */
    public final void register(NotificationManager nm) {
        // The constant's name is the channel id, so renaming a constant registers a channel under
        // a different id.
        NotificationChannel channel = new NotificationChannel(this.name(), this.getLabel(), this.getImportance());
        channel.enableLights(this.isLightsEnabled());
        channel.enableVibration(this.isVibrationEnabled());
        // Overriding constants build a new group object on each call, so the group is read once
        // and used for both steps.
        NotificationChannelGroup group = this.getGroup();
        if (group != null) {
            nm.createNotificationChannelGroup(group);
            channel.setGroup(group.getId());
        }

        nm.createNotificationChannel(channel);
    }

    public abstract String getLabel();

    public int getImportance() {
        return this.importance;
    }

    public boolean isLightsEnabled() {
        return this.lightsEnabled;
    }

    public boolean isVibrationEnabled() {
        return this.vibrationEnabled;
    }

    public NotificationChannelGroup getGroup() {
        return this.group;
    }
}
