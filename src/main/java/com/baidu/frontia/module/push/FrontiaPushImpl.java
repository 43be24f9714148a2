/*
 * Wraps the push client and a remote push-timer command service behind one object. Local calls
 * such as init, start, the tag methods and the LBS switches go straight to PushManager and record
 * a behavior entry through StatUtils. Remote calls check their arguments on the calling thread and
 * report bad input to the listener at once. Otherwise each starts an AsyncTask that sends one JSON
 * command through a FrontiaCmd from buildCmd, then logs the outcome and calls the listener in
 * onPostExecute. init must run before any remote call, since buildCmd sends the appKey that init
 * stores.
 */
package com.baidu.frontia.module.push;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.pushservice.internal.PushManager;
import com.baidu.frontia.base.check.NetworkCheck;
import com.baidu.frontia.base.httpclient.DomainManager;
import com.baidu.frontia.base.impl.FrontiaCmd;
import com.baidu.frontia.base.impl.FrontiaCmd.CmdResult;
import com.baidu.frontia.base.impl.FrontiaImpl;
import com.baidu.frontia.base.impl.IFrontiaAccountImpl;
import com.baidu.frontia.base.stat.StatUtils;
import com.baidu.frontia.module.push.FrontiaPushListenerImpl.CommonMessageListenerImpl;
import com.baidu.frontia.module.push.FrontiaPushListenerImpl.DescribeMessageListenerImpl;
import com.baidu.frontia.module.push.FrontiaPushListenerImpl.DescribeMessageResult;
import com.baidu.frontia.module.push.FrontiaPushListenerImpl.ListMessageListenerImpl;
import com.baidu.frontia.module.push.FrontiaPushListenerImpl.PushMessageListenerImpl;
import com.baidu.frontia.module.push.FrontiaPushUtilImpl.AndroidContentImpl;
import com.baidu.frontia.module.push.FrontiaPushUtilImpl.DefaultNotificationStyleImpl;
import com.baidu.frontia.module.push.FrontiaPushUtilImpl.IOSContentImpl;
import com.baidu.frontia.module.push.FrontiaPushUtilImpl.MessageContentImpl;
import com.baidu.frontia.module.push.FrontiaPushUtilImpl.NotificationContentImpl;
import com.baidu.frontia.module.push.FrontiaPushUtilImpl.TriggerImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is tied to the Context given at construction, and every task it starts shares that
 * context and the stored appKey.
 */
public class FrontiaPushImpl {

    /**
     * Passed as the second argument of PushManager.startWork by init and start(), and stored as
     * resultType in every Bundle that dealPushReceiver sends.
     */
    public static final int MESSAGE = 0;

    /**
     * Passed as the second argument of PushManager.startWork only by start(String), where the
     * third argument is the caller's identifier instead of appKey.
     */
    public static final int NOTIFICATION = 1;

    /**
     * Bundle key under which dealPushReceiver stores a clicked notification's title.
     */
    public static final String TITLE = "title";

    /**
     * Bundle key for the clicked notification's content text.
     */
    public static final String DESCRIPTION = "description";

    /**
     * Bundle key for the clicked notification's custom content string.
     */
    public static final String CUSTOM = "custom";

    /**
     * Bundle key for the raw string of a plain pushed message.
     */
    public static final String CONTENT = "content";

    private static final String TAG = "FrontiaPushImpl";

    /**
     * When the incoming message string equals one of these three values, ignoring case,
     * dealPushReceiver starts a plugin update check instead of forwarding the message.
     */
    private static final String ACTION_START_NOW = "com.baidu.frontia.slicentupgrade.start.now";

    private static final String ACTION_START_FORCE = "com.baidu.frontia.slicentupgrade.start.force";

    private static final String ACTION_START_IMMEDIATELY = "com.baidu.frontia.slicentupgrade.start.immediately";

    /**
     * VALUE_ONE to VALUE_THREE are the push_type values: ONE goes with user_id and channel_id, TWO
     * with tag, THREE with no target field. VALUE_ZERO to VALUE_SIX are also the case labels for
     * notification_basic_style in parseDescribeResult.
     */
    private static final int VALUE_ZERO = 0;

    private static final int VALUE_ONE = 1;

    private static final int VALUE_TWO = 2;

    private static final int VALUE_THREE = 3;

    private static final int VALUE_FOUR = 4;

    private static final int VALUE_FIVE = 5;

    private static final int VALUE_SIX = 6;

    /**
     * Plain holder for a user id, channel id and request id; its accessors are package-private, so
     * only classes in this package can read or set them.
     */
    public static class BindResult {

        private String userId;

        private String channelId;

        private String requestId;

        String getUserId() {
            return userId;
        }

        void setUserId(String userId) {
            this.userId = userId;
        }

        String getChannelId() {
            return channelId;
        }

        void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        String getRequestId() {
            return requestId;
        }

        void setRequestId(String requestId) {
            this.requestId = requestId;
        }
    }

    private Context context;

    /**
     * Set by init and sent with every remote command by buildCmd; start() also passes it to
     * startWork.
     */
    private String appKey;

    /**
     * True from construction until init first runs; it gates the one-time SDK startup so repeated
     * init calls only replace appKey.
     */
    private boolean initialized;

    /**
     * Keeps the Context for network checks, PushManager and StatUtils calls; no SDK work starts
     * until init.
     */
    public FrontiaPushImpl(Context context) {
        this.context = context;
        this.initialized = true;
    }

    /**
     * Stores appKey on every call but starts the push SDK only on the first call for this
     * instance. Example: init("a") then init("b") starts work once with "a", while later commands
     * and start() use "b".
     */
    public void init(String appKey) {
        this.appKey = appKey;
        if (initialized) {
            PushManager.sdkStartWork(context, "YOUR_SDK_API_KEY", 1);
            PushManager.startWork(context, MESSAGE, appKey);
            // Cleared only after both PushManager calls return, so if one of them throws, the next
            // init tries the startup again.
            this.initialized = false;
        }
    }

    /**
     * Restarts push work with the stored appKey. Offline, the call does nothing at all, not even a
     * stat entry, and reports no error.
     */
    public void start() {
        if (NetworkCheck.isNetworkAvailable(context)) {
            PushManager.startWork(context, MESSAGE, this.appKey);
            StatUtils.insertBehavior(context, "010701", 0, "", "", System.currentTimeMillis());
        }
    }

    /**
     * Like start(), but passes NOTIFICATION and the caller's identifier, which is also written
     * into the stat entry's first text field.
     */
    public void start(String identifer) {
        if (NetworkCheck.isNetworkAvailable(context)) {
            PushManager.startWork(context, NOTIFICATION, identifer);
            StatUtils.insertBehavior(context, "010701", 0,
                    identifer, "", System.currentTimeMillis());
        }
    }

    /**
     * Tag changes are sent only when the network is up; otherwise they are dropped with no retry
     * and no report. Each tag method writes its own behavior code.
     */
    public void setTags(List<String> tags) {
        if (NetworkCheck.isNetworkAvailable(context)) {
            PushManager.setTags(context, tags);
            StatUtils.insertBehavior(context, "010703", 0, "", "", System.currentTimeMillis());
        }
    }

    public void deleteTags(List<String> tags) {
        if (NetworkCheck.isNetworkAvailable(context)) {
            PushManager.delTags(context, tags);
            StatUtils.insertBehavior(context, "010704", 0, "", "", System.currentTimeMillis());
        }
    }

    /**
     * Returns nothing to the caller; the listing is only requested through PushManager.
     */
    public void listTags() {
        if (NetworkCheck.isNetworkAvailable(context)) {
            PushManager.listTags(context);
            StatUtils.insertBehavior(context, "010710", 0, "", "", System.currentTimeMillis());
        }
    }

    /**
     * Unlike the tag methods, the LBS switches run without a network check.
     */
    public void enableLbs() {
        PushManager.enableLbs(context);
        StatUtils.insertBehavior(context, "010711", 0, "", "", System.currentTimeMillis());
    }
    
    /**
     * Logs the same behavior code as enableLbs.
     */
    public void disableLbs() {
        PushManager.disableLbs(context);
        StatUtils.insertBehavior(context, "010711", 0, "", "", System.currentTimeMillis());
    }

    /**
     * Pushes at once to one user and channel. Checks run in order: listener, userId, channelId,
     * message, network. The first failing check calls onFailure(-1, ...) synchronously and no task
     * starts. A null listener makes the whole call a silent no-op, because there is nowhere to
     * report.
     */
    public void pushMessage(String userId, String channelId, MessageContentImpl message,
            PushMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        // trim() makes a whitespace-only id such as "  " count as empty.
        if (userId == null || userId.trim().length() == 0) {
            listener.onFailure(-1, "uid is null or empty.");
            return;
        }
        // Length is String.length(), counted in UTF-16 units: a 256-char id passes and a 257-char
        // id fails.
        if (userId.length() > 256) {
            listener.onFailure(-1, "uid is longer than 256 bytes.");
            return;
        }
        // Here channelId is required; the scheduled overload accepts a null or blank one.
        if (channelId == null || channelId.trim().length() == 0) {
            listener.onFailure(-1, "channelId is null or empty.");
            return;
        }
        if (channelId != null) {
            if (channelId.length() > 128) {
                listener.onFailure(-1, "channelId is longer than 128 bytes.");
                return;
            }
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null.");
            return;
        }
        // The network check comes last, so argument errors are reported even offline.
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                // The message JSON becomes the command's params object; push_type 1 is sent
                // together with user_id and channel_id.
                JSONObject jsonMessage = message.toJSON();
                jsonMessage.put("push_type", VALUE_ONE);
                jsonMessage.put("user_id", userId);
                if (channelId != null) {
                    jsonMessage.put("channel_id", channelId);
                }
                // The current account may be null; buildCmd then sends the command without a
                // request owner.
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                // Immediate push: time is now in whole seconds and crontab is null, so
                // CreatePushTask leaves the crontab key out.
                new CreatePushTask(account, 
                        jsonMessage, this.currentTimestamp(), null, listener).execute();
            } catch (JSONException e) {
                // A JSONException from toJSON or put reaches the listener synchronously with its
                // message, before this method returns.
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Pushes at once to every device with the given tag; the tag is only checked for being
     * non-blank, with no length limit.
     */
    public void pushMessage(String tag, MessageContentImpl message, PushMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (tag == null || tag.trim().length() == 0) {
            listener.onFailure(-1, "tag is null or empty.");
            return;
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null.");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                JSONObject jsonMessage = message.toJSON();
                // push_type 2 is sent together with the tag field.
                jsonMessage.put("push_type", VALUE_TWO);
                jsonMessage.put("tag", tag);
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                new CreatePushTask(account, 
                        jsonMessage, currentTimestamp(), null, listener).execute();
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Pushes at once with no target field; push_type 3 is the only selector sent.
     */
    public void pushMessage(MessageContentImpl message, PushMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null.");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                JSONObject jsonMessage = message.toJSON();
                jsonMessage.put("push_type", VALUE_THREE);
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                new CreatePushTask(account, 
                        jsonMessage, currentTimestamp(), null, listener).execute();
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Scheduled variant of the user push. A null timer behaves like the immediate overload.
     * Otherwise the timer's time and crontab are passed as given, and either may be null, which
     * drops that key from the command.
     */
    public void pushMessage(String userId, String channelId, TriggerImpl timer, 
            MessageContentImpl message, PushMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (userId == null || userId.trim().length() == 0) {
            listener.onFailure(-1, "uid is null or empty.");
            return;
        }
        if (userId.length() > 256) {
            listener.onFailure(-1, "uid is longer than 256 bytes.");
            return;
        }
        // A null or blank channelId passes, and only a non-blank one is length-checked. Example: "
        // " skips the check and, being non-null, is still put as channel_id.
        if (channelId != null && channelId.trim().length() != 0) {
            if (channelId.length() > 128) {
                listener.onFailure(-1, "channelId is longer than 128 bytes.");
                return;
            }
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null.");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                JSONObject jsonMessage = message.toJSON();
                jsonMessage.put("push_type", VALUE_ONE);
                jsonMessage.put("user_id", userId);
                if (channelId != null) {
                    jsonMessage.put("channel_id", channelId);
                }
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                // Choosing the branch here keeps the task's time and crontab consistent: either
                // both come from the clock and null, or both from the trigger.
                if (timer == null) {
                    new CreatePushTask(account, 
                            jsonMessage, currentTimestamp(), null, listener).execute();
                } else {
                    new CreatePushTask(account, 
                            jsonMessage, timer.getTime(), timer.getCrontab(), listener).execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Scheduled variant of the tag push, with the same timer handling as the user variant.
     */
    public void pushMessage(String tag, TriggerImpl timer, 
            MessageContentImpl message, PushMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (tag == null || tag.trim().length() == 0) {
            listener.onFailure(-1, "tag is null or empty.");
            return;
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null.");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                JSONObject jsonMessage = message.toJSON();
                jsonMessage.put("push_type", VALUE_TWO);
                jsonMessage.put("tag", tag);
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                if (timer == null) {
                    new CreatePushTask(account, 
                            jsonMessage, currentTimestamp(), null, listener).execute();
                } else {
                    new CreatePushTask(account, 
                            jsonMessage, timer.getTime(), timer.getCrontab(), listener).execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Scheduled variant with no target; a null timer means send now.
     */
    public void pushMessage(TriggerImpl timer, 
            MessageContentImpl message, PushMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                JSONObject jsonMessage = message.toJSON();
                jsonMessage.put("push_type", VALUE_THREE);
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                if (timer == null) {
                    new CreatePushTask(account,
                            jsonMessage, currentTimestamp(), null, listener).execute();
                } else {
                    new CreatePushTask(account,
                            jsonMessage, timer.getTime(), timer.getCrontab(), listener).execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * A null query is allowed and leads to a list command without params. Results reach the
     * listener as DescribeMessageResult objects built by parseDescribeResult.
     */
    public void listMessage(JSONObject query, ListMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
            new ListMessageTask(account, query, listener).execute();
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Only null is rejected for id; an empty or blank string is sent to the server as is.
     */
    public void describeMessage(String id, DescribeMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (id == null) {
            listener.onFailure(-1, "id is null");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
            new DescribeMessageTask(account, id, listener).execute();
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Replaces a stored push by id with a user-targeted message. The params are built exactly as
     * the user push builds them, then passed with messageId and timer to ModifyMessageTask, which
     * sends the timer's crontab.
     */
    public void replaceMessage(String messageId, String userId, String channelId, TriggerImpl timer, 
            MessageContentImpl message, CommonMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (messageId == null || messageId.trim().length() == 0) {
            listener.onFailure(-1, "id is null or empty");
            return;
        }
        if (userId == null || userId.trim().length() == 0) {
            listener.onFailure(-1, "uid is null or empty");
            return;
        }
        if (userId.length() > 256) {
            listener.onFailure(-1, "uid is longer than 256 bytes.");
            return;
        }
        if (channelId != null && channelId.trim().length() != 0) {
            if (channelId.length() > 128) {
                listener.onFailure(-1, "channelId is longer than 128 bytes.");
                return;
            }
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                JSONObject jsonMessage = message.toJSON();
                jsonMessage.put("push_type", VALUE_ONE);
                jsonMessage.put("user_id", userId);
                if (channelId != null) {
                    jsonMessage.put("channel_id", channelId);
                }
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                new ModifyMessageTask(account, messageId, timer, jsonMessage, listener).execute();
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Tag-targeted replacement; messageId and tag are checked for blank values before the message
     * is checked.
     */
    public void replaceMessage(String messageId, String tag, TriggerImpl timer, 
            MessageContentImpl message, CommonMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (messageId == null || messageId.trim().length() == 0) {
            listener.onFailure(-1, "id is null or empty");
            return;
        }
        if (tag == null || tag.trim().length() == 0) {
            listener.onFailure(-1, "tag is null or empty");
            return;
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                JSONObject jsonMessage = message.toJSON();
                jsonMessage.put("push_type", VALUE_TWO);
                jsonMessage.put("tag", tag);
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                new ModifyMessageTask(account, messageId, timer, jsonMessage, listener).execute();
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Replacement without a target field, using push_type 3.
     */
    public void replaceMessage(String messageId, TriggerImpl timer, 
            MessageContentImpl message, CommonMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (messageId == null || messageId.trim().length() == 0) {
            listener.onFailure(-1, "id is null or empty.");
            return;
        }
        if (message == null) {
            listener.onFailure(-1, "Message body is null.");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            try {
                JSONObject jsonMessage = message.toJSON();
                jsonMessage.put("push_type", VALUE_THREE);
                IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
                new ModifyMessageTask(account, messageId, timer, jsonMessage, listener).execute();
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(-1, e.getMessage());
            }
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Deletes a stored push by id; as in describeMessage, only a null id is rejected.
     */
    public void removeMessage(String id, CommonMessageListenerImpl listener) {
        if (listener == null) {
            return;
        }
        if (id == null) {
            listener.onFailure(-1, "id is null.");
            return;
        }
        if (NetworkCheck.isNetworkAvailable(context)) {
            IFrontiaAccountImpl account = FrontiaImpl.get().getCurrentAccount();
            new RemoveMessageTask(account, id, listener).execute();
        } else {
            listener.onFailure(-1, "The network is not available.");
        }
    }

    /**
     * Routes a push broadcast to the handler. Only the message and notification-click actions are
     * handled; other actions and a null intent are ignored. Each forwarded Message carries its
     * data in a Bundle and has no what code set, so what stays 0.
     */
    public void dealPushReceiver(Intent intent, Handler handler) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.baidu.android.pushservice.action.MESSAGE".equals(action)) {
            Bundle bundle = intent.getExtras();
            // data may be null; equalsIgnoreCase then returns false for all three actions, and the
            // null is forwarded under CONTENT.
            String data = bundle.getString("message_string");
            // Special message strings trigger a plugin update check instead of reaching the handler
            if (ACTION_START_NOW.equalsIgnoreCase(data)) {
                FrontiaImpl.get().startPluginUpdateCheck(1);
            } else if (ACTION_START_FORCE.equalsIgnoreCase(data)) {
                FrontiaImpl.get().startPluginUpdateCheck(0);
            } else if (ACTION_START_IMMEDIATELY.equalsIgnoreCase(data)) {
                FrontiaImpl.get().startPluginUpdateCheck(3);
            } else {
                // Plain message: resultType MESSAGE with the raw string under CONTENT.
                Bundle resultData = new Bundle();
                resultData.putInt("resultType", MESSAGE);
                resultData.putString(CONTENT, data);
                Message result = new Message();
                result.setData(resultData);
                handler.sendMessage(result);
            }
        } else if ("com.baidu.android.pushservice.action.notification.CLICK".equals(action)) {
            // The click Bundle also sets resultType to MESSAGE; it differs from a plain message
            // only by carrying TITLE, DESCRIPTION and CUSTOM instead of CONTENT.
            String title = intent.getStringExtra("notification_title");
            String description = intent.getStringExtra("notification_content");
            String content = intent.getStringExtra("extra_extra_custom_content");
            Bundle data = new Bundle();
            data.putInt("resultType", MESSAGE);
            data.putString(TITLE, title);
            data.putString(DESCRIPTION, description);
            data.putString(CUSTOM, content);
            Message result = new Message();
            result.setData(data);
            handler.sendMessage(result);
        }
    }

    /**
     * Builds a command client aimed at the push URL from DomainManager, using the stored appKey.
     * The owner is attached only for a non-null account, so calls without an account go out
     * without it.
     */
    private FrontiaCmd buildCmd(IFrontiaAccountImpl account) {
        String host = DomainManager.get().getPushUrl();
        FrontiaCmd cmd = new FrontiaCmd(host, this.appKey);
        if (account != null) {
            cmd.setRequesOwner(account.getRequester());
        }
        return cmd;
    }

    /**
     * Unix time in whole seconds as a string, truncated by integer division: 12,345,678 ms gives
     * "12345".
     */
    private String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Turns one server timer object into a DescribeMessageResult, or returns null when a required
     * field is missing or has the wrong type. Required fields are timer_id, params, time and
     * crontab, and inside params deploy_status, msg_keys, message_type and messages. extras,
     * user_id, channel_id and tag are optional, and the last three read as empty strings when
     * absent.
     */
    private DescribeMessageResult parseDescribeResult(JSONObject response) {
        DescribeMessageResult result;
        try {
            String id = response.getString("timer_id");
            JSONObject extra = response.optJSONObject("extras");
            JSONObject params = response.getJSONObject("params");
            TriggerImpl timer = new TriggerImpl();
            timer.setTime(response.getString("time"));
            timer.setCrontab(response.getString("crontab"));
            MessageContentImpl mc;
            // deploy_status 1 maps to the second constructor argument 1; any other value,
            // including 0, maps to 2.
            if (params.getInt("deploy_status") == 1) {
                mc = new MessageContentImpl(params.getString("msg_keys"), 1);
            } else {
                mc = new MessageContentImpl(params.getString("msg_keys"), 2);
            }
            String userId = params.optString("user_id");
            String channelId = params.optString("channel_id");
            String tag = params.optString("tag");
            String body = params.getString("messages");
            // message_type 0 keeps messages as a plain string. Any other value means messages is
            // itself JSON text holding a notification, which is parsed here; if that text is
            // malformed, the whole result fails.
            if (params.getInt("message_type") == 0) {
                mc.setMessage(body);
            } else {
                JSONObject raw = new JSONObject(body);
                // title and description default to empty strings, so a notification without them
                // still builds.
                String title = "";
                String description = "";
                if (raw.has("title")) {
                    title = raw.getString("title");
                }
                if (raw.has("description")) {
                    description = raw.getString("description");
                }
                JSONObject custom = raw.optJSONObject("custom_content");
                JSONObject android = raw.optJSONObject("android");
                JSONObject ios = raw.optJSONObject("aps");
                NotificationContentImpl nc = new NotificationContentImpl(title, description);
                // Every custom_content pair is copied into the notification as a string value.
                if (custom != null) {
                    Iterator<String> it = custom.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        nc.addCustomContent(key, custom.getString(key));
                    }
                }
                if (android != null) {
                    // Absent Android fields read as 0 or an empty string through optInt and
                    // optString.
                    int ns = android.optInt("notification_basic_style");
                    String pkgContent = android.optString("pkg_content");
                    int builderId = android.optInt("notification_builder_id");
                    String url = android.optString("url");
                    AndroidContentImpl androidContent = new AndroidContentImpl();
                    androidContent.setPKGContent(pkgContent);
                    androidContent.setBuilderId(builderId);
                    androidContent.setUrl(url);
                    DefaultNotificationStyleImpl style = new DefaultNotificationStyleImpl();
                    // The style value works as a three-bit mask of what to keep: 4 keeps alert, 2
                    // keeps vibration and 1 keeps dismissible, and each missing bit disables that
                    // feature. Example: 5 is 4+1, so only vibration is disabled, while 0 disables
                    // all three. Values outside 0 to 6, such as 7 or a negative number, disable
                    // nothing.
                    switch (ns) {
                    case VALUE_ZERO:
                        style.disableAlert();
                        style.disableDismissible();
                        style.disableVibration();
                        break;
                    case VALUE_ONE:
                        style.disableAlert();
                        style.disableVibration();
                        break;
                    case VALUE_TWO:
                        style.disableAlert();
                        style.disableDismissible();
                        break;
                    case VALUE_THREE:
                        style.disableAlert();
                        break;
                    case VALUE_FOUR:
                        style.disableDismissible();
                        style.disableVibration();
                        break;
                    case VALUE_FIVE:
                        style.disableVibration();
                        break;
                    case VALUE_SIX:
                        style.disableDismissible();
                        break;
                    default:
                        break;
                    }
                    androidContent.setNotificationStyle(style);
                    nc.addAndroidContent(androidContent);
                }
                if (ios != null) {
                    // The iOS keys are read as alert, Sound and Badge with that exact case; absent
                    // ones become an empty string or 0.
                    String alert = ios.optString("alert");
                    String sound = ios.optString("Sound");
                    int badge = ios.optInt("Badge");
                    IOSContentImpl iosContent = new IOSContentImpl();
                    iosContent.setAlertMsg(alert);
                    iosContent.setSoundFile(sound);
                    iosContent.setBadge(badge);
                    nc.addIOSContent(iosContent);
                }
                mc.setNotification(nc);
            }
            // Built only after all parsing has succeeded; any JSONException above leaves result
            // null instead.
            result = new DescribeMessageResult(id, userId, channelId, tag, timer, mc, extra);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Sends one create command and reports the new timer id. The caller builds it with fully
     * prepared params. An AsyncTask instance can execute only once, so every push makes a new
     * task.
     */
    private class CreatePushTask extends AsyncTask<Void, Void, CmdResult> {

        /**
         * Target fields and message content, with push_type already set by the caller.
         */
        private JSONObject params;

        /**
         * Seconds string for when to send; null leaves the key out.
         */
        private String time;

        /**
         * Recurrence expression from the trigger; it is null for immediate pushes and then left
         * out of the command.
         */
        private String crontab;

        private PushMessageListenerImpl listener;

        private IFrontiaAccountImpl account;

        /**
         * Set when background work begins and passed to StatUtils as the entry's time, so it marks
         * the start of the request, not its completion.
         */
        private long startTime;

        public CreatePushTask(IFrontiaAccountImpl account, JSONObject params, String time, String crontab,
                PushMessageListenerImpl listener) {
            super();
            this.params = params;
            this.time = time;
            this.crontab = crontab;
            this.listener = listener;
            this.account = account;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            this.startTime = System.currentTimeMillis();
            CmdResult cr = null;
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("method", "create");
                cmd.put("type", "push");
                if (time != null) {
                    cmd.put("time", time);
                }
                if (crontab != null) {
                    cmd.put("crontab", crontab);
                }
                cmd.put("params", this.params);
                FrontiaCmd frontiaCmd = buildCmd(this.account);
                cr = frontiaCmd.exec(cmd);
            } catch (JSONException e) {
            }
            return cr;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);

            // Example: time "12345" and crontab null give the line "( time=12345,  crontab=null
            // )".
            String stat = "push message:\n    params: " + this.params.toString() + "\n    trigger: "
                    + "( time=" + time + ",  crontab=" + crontab + " )" + "\n";

            if (!result.errorOccur()) {
                try {
                    JSONObject response = result.getResponse();
                    // A success response without a string timer_id is treated as a bad-format
                    // failure with code -1.
                    String id = response.getString("timer_id");
                    String extra = "push message id: " + id + "\n";
                    StatUtils.insertBehavior(
                            context, "010705", 200, stat, extra, startTime);
                    listener.onSuccess(id);
                } catch (JSONException e) {
                    StatUtils.insertBehavior(
                            context, "010705", -1, stat,
                            "server response bad format", startTime);
                    listener.onFailure(-1, "server response bad format");
                }
            } else {
                // Server or transport errors pass their own code and message to both the stat
                // entry and the listener.
                StatUtils.insertBehavior(context, "010705", result.getErrorCode(), stat,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(), result.getErrorMessage());
            }
        }

    }

    /**
     * Sends {"method":"describe","timer_id"}. The outcome is logged under the same behavior code
     * as CreatePushTask. A timer that can't be parsed is a -1 bad-format failure.
     */
    private class DescribeMessageTask extends AsyncTask<Void, Void, CmdResult> {

        /**
         * Id of the stored push to look up, sent as timer_id.
         */
        private String timerId;

        private DescribeMessageListenerImpl listener;

        private IFrontiaAccountImpl account;

        /**
         * Start of the background request, used as the stat entry's time.
         */
        private long startTime;

        DescribeMessageTask(IFrontiaAccountImpl account, String timerId,
                DescribeMessageListenerImpl listener) {
            super();
            this.timerId = timerId;
            this.listener = listener;
            this.account = account;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            this.startTime = System.currentTimeMillis();
            CmdResult cr = null;
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("method", "describe");
                cmd.put("timer_id", this.timerId);
                FrontiaCmd frontiaCmd = buildCmd(this.account);
                cr = frontiaCmd.exec(cmd);
            } catch (JSONException e) {

            }
            return cr;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);

            // The stat text names only the id; the parsed details go into the extra text.
            String stat = "push message id: " + timerId + "\n";

            if (!result.errorOccur()) {
                JSONObject response = result.getResponse();
                DescribeMessageResult dmr = parseDescribeResult(response);
                if (dmr == null) {
                    StatUtils.insertBehavior(
                            context, "010705", -1, stat,
                            "server response bad format", startTime);
                    listener.onFailure(-1, "server response bad format");
                    return;
                }
                // Builds the extra text for the stat entry; the message, notification, trigger and
                // extras lines appear only when those values are non-null.
                StringBuilder builder = new StringBuilder();
                builder.append("message:\n")
                        .append("    id: ").append(dmr.getId()).append("\n")
                        .append("    channel: ").append("( uid=").append(dmr.getUserId())
                        .append(", channelId=").append(dmr.getChannelId()).append(" )").append("\n");
                if (dmr.getMessage().getMesssage() != null) {
                    builder.append("message content:").append(dmr.getMessage().getMesssage())
                            .append("\n");
                }
                if (dmr.getMessage().getNotificationContent() != null) {
                    builder.append("notification content: ")
                            .append(dmr.getMessage().getNotificationContent()).append("\n");
                }
                if (dmr.getTrigger() != null) {
                    builder.append("    trigger: ").append("( time=")
                            .append(dmr.getTrigger().getTime())
                            .append(", crontab=").append(dmr.getTrigger().getCrontab())
                            .append(" )").append("\n");
                }
                if (dmr.getExtras() != null) {
                    builder.append("    extra: ").append(dmr.getExtras().toString()).append("\n");
                }
                String extra = builder.toString();
                StatUtils.insertBehavior(
                        context, "010705", 200, stat, extra, startTime);
                listener.onSuccess(dmr);
            } else {
                StatUtils.insertBehavior(context, "010705", result.getErrorCode(), stat,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(), result.getErrorMessage());
            }
        }

    }

    /**
     * The response must hold a "timers" array. Each element is parsed with parseDescribeResult,
     * and the listener gets the results in server order. An empty array still ends in onSuccess
     * with an empty list. An element that can't be parsed fails the list as a bad format.
     */
    private class ListMessageTask extends AsyncTask<Void, Void, CmdResult> {

        /**
         * Optional filter object sent as params; may be null.
         */
        private JSONObject query;

        private ListMessageListenerImpl listener;

        private IFrontiaAccountImpl account;

        private long startTime;

        ListMessageTask(IFrontiaAccountImpl account, JSONObject query,
                ListMessageListenerImpl listener) {
            super();
            this.query = query;
            this.listener = listener;
            this.account = account;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            this.startTime = System.currentTimeMillis();
            CmdResult cr = null;
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("method", "list");
                cmd.put("type", "push");
                if (this.query != null) {
                    cmd.put("params", query);
                }
                FrontiaCmd frontiaCmd = buildCmd(this.account);
                cr = frontiaCmd.exec(cmd);
            } catch (JSONException e) {

            }
            return cr;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);

            // String.valueOf prints "null" when no query was given.
            String stat = "find push messages\nwith query: " + String.valueOf(this.query) + "\n";

            if (!result.errorOccur()) {
                try {
                    JSONObject response = result.getResponse();
                    JSONArray timers = response.getJSONArray("timers");
                    // results feeds the stat summary and resultList goes to the listener; both
                    // hold the same objects in the same order.
                    DescribeMessageResult[] results = new DescribeMessageResult[timers.length()];
                    List<DescribeMessageResult> resultList = new ArrayList<DescribeMessageResult>();
                    for (int i = 0; i < timers.length(); i++) {
                        JSONObject timer = timers.getJSONObject(i);
                        results[i] = parseDescribeResult(timer);
                        if (results[i] == null) {
                            // Thrown inside the try, so the catch below turns it into a bad-format
                            // failure and no partial list is delivered. Example: with three timers
                            // and the second one unparsable, the exception names timer 1, the
                            // first result is dropped, and the listener gets onFailure(-1, "server
                            // response bad format").
                            throw new JSONException("timer " + i + " bad format");
                        }
                        resultList.add(results[i]);
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < results.length; i++) {
                        DescribeMessageResult dmr = results[i];
                        sb.append("message:\n")
                                .append("    id: ").append(dmr.getId()).append("\n")
                                .append("    channel: ").append("( uid=").append(dmr.getUserId())
                                .append(", channelId=").append(dmr.getChannelId()).append(" )")
                                .append("\n");
                        MessageContentImpl mc = dmr.getMessage();
                        if (mc != null) {
                            sb.append("    string content: ").append(mc.getMesssage()).append("\n");
                            NotificationContentImpl nc = mc.getNotificationContent();
                            if (nc != null) {
                                sb.append("    notification content: ")
                                        .append(nc.toJSON().toString()).append("\n");
                            }
                        } else {
                            sb.append("    string content:\n");
                        }
                        TriggerImpl trigger = dmr.getTrigger();
                        if (trigger != null) {
                            sb.append("    trigger: ").append("( time=")
                                    .append(trigger.getTime()).append(", crontab=")
                                    .append(trigger.getCrontab()).append(" )").append("\n");
                        } else {
                            sb.append("    trigger:\n");
                        }
                        JSONObject extra = dmr.getExtras();
                        if (extra != null) {
                            sb.append("    extra: ").append(extra.toString()).append("\n");
                        } else {
                            sb.append("    extra:\n");
                        }
                    }
                    String extra = sb.toString();
                    StatUtils.insertBehavior(context, "010706", 200,
                            stat, extra, startTime);
                    listener.onSuccess(resultList);
                    // Returns early so the failure paths below never run after a success.
                    return;
                } catch (JSONException e) {
                    StatUtils.insertBehavior(
                            context, "010706", -1, stat,
                            "server response bad format", startTime);
                    listener.onFailure(-1, "server response bad format");
                }

            } else {
                StatUtils.insertBehavior(context, "010706", result.getErrorCode(), stat,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(), result.getErrorMessage());
            }
        }
    }

    /**
     * Sends a modify command for one stored push and reports plain success or failure; the
     * response body is not read.
     */
    private class ModifyMessageTask extends AsyncTask<Void, Void, CmdResult> {

        private String timerId;

        /**
         * Supplies crontab to the command, and time and crontab to the stat text.
         */
        private TriggerImpl trigger;

        private JSONObject params;

        private CommonMessageListenerImpl listener;

        private IFrontiaAccountImpl account;

        private long startTime;

        ModifyMessageTask(IFrontiaAccountImpl account, String messageId,
                TriggerImpl trigger, JSONObject params,
                CommonMessageListenerImpl listener) {
            super();
            this.timerId = messageId;
            this.trigger = trigger;
            this.params = params;
            this.listener = listener;
            this.account = account;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            this.startTime = System.currentTimeMillis();
            CmdResult cr = null;
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("method", "modify");
                cmd.put("timer_id", this.timerId);
                cmd.put("params", this.params);
                cmd.put("crontab", this.trigger.getCrontab());
                FrontiaCmd frontiaCmd = buildCmd(this.account);
                cr = frontiaCmd.exec(cmd);
            } catch (JSONException e) {

            }
            return cr;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);

            // Example: id "7" with time "12345" and crontab null ends with "trigger: ( time=12345,
            // crontab=null )".
            String stat = "update message(id=" + this.timerId + ")" + "\n" + "with: \n"
                    + "message content: " + this.params.toString() + "\n" + "in: \n" + "trigger: ( time="
                    + this.trigger.getTime() + ", crontab=" + this.trigger.getCrontab() + " )" + "\n";

            if (!result.errorOccur()) {
                StatUtils.insertBehavior(context, "010709", 200,
                        stat, "", startTime);
                listener.onSuccess();
            } else {
                StatUtils.insertBehavior(context, "010709", result.getErrorCode(), stat,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(), result.getErrorMessage());
            }
        }
    }

    /**
     * Sends a remove command for one stored push; success carries no data.
     */
    private class RemoveMessageTask extends AsyncTask<Void, Void, CmdResult> {

        private String timerId;

        private CommonMessageListenerImpl listener;

        private IFrontiaAccountImpl account;

        private long startTime;

        RemoveMessageTask(IFrontiaAccountImpl account, String timerId,
                CommonMessageListenerImpl listener) {
            super();
            this.timerId = timerId;
            this.listener = listener;
            this.account = account;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            this.startTime = System.currentTimeMillis();
            CmdResult cr = null;
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("method", "remove");
                cmd.put("timer_id", this.timerId);
                FrontiaCmd frontiaCmd = buildCmd(this.account);
                cr = frontiaCmd.exec(cmd);
            } catch (JSONException e) {

            }
            return cr;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);

            String stat = "remove push message(id=" + this.timerId + ")" + "\n";

            if (!result.errorOccur()) {
                StatUtils.insertBehavior(
                        context, "010708", 200, stat, "", startTime);
                listener.onSuccess();
            } else {
                StatUtils.insertBehavior(context, "010708", result.getErrorCode(), stat,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(), result.getErrorMessage());
            }
        }
    }
}
