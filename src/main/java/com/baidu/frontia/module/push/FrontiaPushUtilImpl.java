/*
 * Builders for the push message JSON. MessageContentImpl at the top picks plain text or a
 * notification. A NotificationContentImpl carries per-platform parts: AndroidContentImpl, with its
 * DefaultNotificationStyleImpl bits, and IOSContentImpl. TriggerImpl only holds two strings.
 * Setters only store values; JSON is built when toJSON is called, so changes made before that
 * still count.
 */
package com.baidu.frontia.module.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parts of a push message. Each toJSON writes the fields that
 * FrontiaPushImpl.parseDescribeResult reads back, so a message that is pushed and then described
 * comes back with the same fields.
 */
public class FrontiaPushUtilImpl {

    /**
     * A plain text message, or a notification when one is set.
     */
    public static class MessageContentImpl {
        /**
         * Sent as msg_keys and deploy_status exactly as given.
         */
        private String msgKeys;
        private int deployStatus;
        private String message;
        private NotificationContentImpl notification;

        public MessageContentImpl(String msgKeys, int deployStatus) {
            this.msgKeys = msgKeys;
            this.deployStatus = deployStatus;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Returns the plain text only, even when a notification is set.
         */
        public String getMesssage() {
            return message;
        }

        public void setNotification(NotificationContentImpl notification) {
            this.notification = notification;
        }

        public NotificationContentImpl getNotificationContent() {
            return notification;
        }

        /**
         * message_type is 1 with the notification's JSON text as messages, or 0 with the plain
         * text.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("msg_keys", msgKeys);
            json.put("deploy_status", deployStatus);
            if (notification != null) {
                json.put("message_type", 1);
                // The notification is stored as JSON text inside the messages string, not as a
                // nested object.
                json.put("messages", notification.toJSON().toString());
            } else {
                json.put("message_type", 0);
                // A null message is sent as "", so messages is always present.
                json.put("messages", message == null ? "" : message);
            }
            return json;
        }
    }

    public static class NotificationContentImpl {
        private String title;
        private String description;
        private JSONObject customContent;
        private AndroidContentImpl android;
        private IOSContentImpl ios;

        public NotificationContentImpl(String title, String description) {
            this.title = title;
            this.description = description;
        }

        /**
         * Creates customContent on first use; a repeated key overwrites the earlier value. A null
         * key is reported as IllegalArgumentException.
         */
        public void addCustomContent(String key, String value) {
            try {
                if (customContent == null) {
                    customContent = new JSONObject();
                }
                customContent.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException("key is null");
            }
        }

        /**
         * Replaces any earlier Android part rather than adding to it; the same holds for
         * addIOSContent.
         */
        public void addAndroidContent(AndroidContentImpl content) {
            android = content;
        }

        public void addIOSContent(IOSContentImpl content) {
            ios = content;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("description", description);
            // putOpt skips null, so custom_content is left out until a key has been added.
            json.putOpt("custom_content", customContent);
            if (android != null) {
                json.put("android", android.toJSON());
            }
            if (ios != null) {
                // The iOS part goes under "aps".
                json.put("aps", ios.toJSON());
            }
            return json;
        }

        @Override
        public String toString() {
            try {
                return toJSON().toString();
            } catch (JSONException e) {
                return super.toString();
            }
        }
    }

    public static class AndroidContentImpl {
        private String pkgContent;
        private int builderId;
        private String url;
        /**
         * Starts with all style bits on.
         */
        private DefaultNotificationStyleImpl style = new DefaultNotificationStyleImpl();

        public void setPKGContent(String pkgContent) {
            this.pkgContent = pkgContent;
        }

        public void setBuilderId(int builderId) {
            this.builderId = builderId;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setNotificationStyle(DefaultNotificationStyleImpl style) {
            this.style = style;
        }

        /**
         * A null pkgContent or url makes put drop that key, while builderId is always written, 0
         * when unset.
         */
        JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("pkg_content", pkgContent);
            json.put("notification_builder_id", builderId);
            json.put("url", url);
            // After disableVibration, for example, this writes 7 & ~2 = 5.
            json.put("notification_basic_style", style.bits);
            return json;
        }
    }

    /**
     * Alert (4), vibration (2) and dismissible (1) as a bit set, all three on at first.
     */
    public static class DefaultNotificationStyleImpl {
        /**
         * 7 is 4 + 2 + 1, so alert, vibration and dismissible all start on.
         */
        private int bits = 7;

        public void disableAlert() {
            // Only clears the bit, so calling it twice leaves the same value.
            bits &= ~4;
        }

        public void disableVibration() {
            bits &= ~2;
        }

        public void disableDismissible() {
            bits &= ~1;
        }
    }

    public static class IOSContentImpl {
        private String alert;
        private String soundFile;
        private int badge;

        public void setAlertMsg(String alert) {
            this.alert = alert;
        }

        public void setSoundFile(String soundFile) {
            this.soundFile = soundFile;
        }

        public void setBadge(int badge) {
            this.badge = badge;
        }

        JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            // A null alert or sound file drops its key; the badge is always sent, 0 when unset.
            // The "Sound" and "Badge" keys are capitalised as written.
            json.put("alert", alert);
            json.put("Sound", soundFile);
            json.put("Badge", badge);
            return json;
        }
    }

    /**
     * When a message is pushed: a time, in seconds since the epoch, and a crontab for repeats.
     */
    public static class TriggerImpl {
        /**
         * Kept as text; nothing here checks its format.
         */
        private String time;
        private String crontab;

        public void setTime(String time) {
            this.time = time;
        }

        public String getTime() {
            return time;
        }

        public void setCrontab(String crontab) {
            this.crontab = crontab;
        }

        public String getCrontab() {
            return crontab;
        }
    }
}
