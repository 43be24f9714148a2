/*
 * Groups the callback interfaces, one per result shape: an id for a push, nothing for plain
 * operations, one result for describe, and a list for list. Each also has onFailure with a code
 * and message. DescribeMessageResult is a read-only value holding the fields of one stored
 * message.
 */
package com.baidu.frontia.module.push;

import com.baidu.frontia.module.push.FrontiaPushUtilImpl.MessageContentImpl;
import com.baidu.frontia.module.push.FrontiaPushUtilImpl.TriggerImpl;

import java.util.List;

import org.json.JSONObject;

/**
 * The listeners that FrontiaPushImpl's server calls report to, on the main thread.
 */
public class FrontiaPushListenerImpl {

    public interface PushMessageListenerImpl {
        /**
         * @param id the pushed message's id, which describe, replace and remove take
         */
        public void onSuccess(String id);

        public void onFailure(int errCode, String errMsg);
    }

    /**
     * For operations whose success returns no data.
     */
    public interface CommonMessageListenerImpl {
        public void onSuccess();

        public void onFailure(int errCode, String errMsg);
    }

    /**
     * Gets one message's full record.
     */
    public interface DescribeMessageListenerImpl {
        public void onSuccess(DescribeMessageResult result);

        public void onFailure(int errCode, String errMsg);
    }

    /**
     * Gets every matching message's record; the list can be empty.
     */
    public interface ListMessageListenerImpl {
        public void onSuccess(List<DescribeMessageResult> results);

        public void onFailure(int errCode, String errMsg);
    }

    /**
     * One pushed message as the server keeps it.
     */
    public static class DescribeMessageResult {
        /**
         * The id the server gave the message at push time.
         */
        private String id;
        private String userId;
        private String channelId;
        private String tag;
        private TriggerImpl trigger;
        private MessageContentImpl message;
        private JSONObject extras;

        /**
         * Stores each argument as given; none is checked, so any getter can return null.
         */
        public DescribeMessageResult(String id, String userId, String channelId, String tag,
                TriggerImpl trigger, MessageContentImpl message, JSONObject extras) {
            this.id = id;
            this.userId = userId;
            this.channelId = channelId;
            this.tag = tag;
            this.trigger = trigger;
            this.message = message;
            this.extras = extras;
        }

        public String getId() {
            return id;
        }

        public String getUserId() {
            return userId;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getTag() {
            return tag;
        }

        public TriggerImpl getTrigger() {
            return trigger;
        }

        public MessageContentImpl getMessage() {
            return message;
        }

        public JSONObject getExtras() {
            return extras;
        }
    }
}
