/*
 * Drives FrontiaPushImpl in two ways. Local commands only send broadcasts and write stats, and are
 * checked through Robolectric's recorded broadcast intents. Message commands go to CloudServer,
 * and their results reach the single Listener. Every callback appends to answers and answer()
 * waits for the next entry, so a test makes one asynchronous call and takes its answer before the
 * next; pushes made together are awaited by count instead. CloudServer starts fresh for every
 * test, and the message ids it hands out count up from "1", which the tests rely on.
 */
package com.baidu.frontia.module.push;

import static com.baidu.frontia.TestSupport.await;
import static com.baidu.frontia.TestSupport.recorded;
import static com.baidu.frontia.TestSupport.stats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.baidu.frontia.TestSupport.Inbox;
import com.baidu.frontia.base.httpclient.DomainManager;
import com.baidu.frontia.base.impl.FrontiaImpl;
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
import com.baidu.frontia.standin.CloudServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrontiaPushImplTest {
    private CloudServer server;
    private Application context;
    private FrontiaPushImpl push;

    /** Keeps what each listener is told: an id, "ok", a result, or "code message". */
    private final List<Object> answers = new ArrayList<Object>();

    /**
     * One listener serves every kind of command, so answers holds the results of all of them in
     * arrival order.
     */
    private final Listener listener = new Listener();

    private class Listener implements PushMessageListenerImpl, CommonMessageListenerImpl,
            DescribeMessageListenerImpl, ListMessageListenerImpl {
        public void onSuccess(String id) {
            answers.add(id);
        }

        public void onSuccess() {
            answers.add("ok");
        }

        public void onSuccess(DescribeMessageResult result) {
            answers.add(result);
        }

        public void onSuccess(List<DescribeMessageResult> results) {
            answers.add(results);
        }

        public void onFailure(int errCode, String errMsg) {
            answers.add(errCode + " " + errMsg);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new CloudServer(new JSONArray(), "1.1");
        DomainManager.get().setServer(server.getUrl());
        context = RuntimeEnvironment.getApplication();
        FrontiaImpl.get().init(context, "api-key");
        push = new FrontiaPushImpl(context);
        push.init("app-key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Object answer() {
        // The size is taken before waiting, so the entry returned is the first one to arrive after
        // this call, not an older one.
        final int seen = answers.size();
        await(() -> answers.size() > seen);
        return answers.get(seen);
    }

    private Intent lastBroadcast() {
        // Broadcasts pile up over the test, so the last one is the one sent by the most recent
        // command.
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static MessageContentImpl text(String body) {
        // A plain text message with no notification; describe reads the text back through
        // getMesssage.
        MessageContentImpl message = new MessageContentImpl("key1", 1);
        message.setMessage(body);
        return message;
    }

    private static TriggerImpl trigger(String time, String crontab) {
        TriggerImpl trigger = new TriggerImpl();
        trigger.setTime(time);
        trigger.setCrontab(crontab);
        return trigger;
    }

    /**
     * Each describe waits for its own result, so calls can be chained inside one assertion.
     */
    private DescribeMessageResult describe(String id) {
        push.describeMessage(id, listener);
        return (DescribeMessageResult) answer();
    }

    @Test
    public void startThePushService() {
        // init in startServer has already sent start_work with the app key before the test body
        // runs.
        assertEquals("start_work", lastBroadcast().getStringExtra("method"));
        assertEquals("app-key", lastBroadcast().getStringExtra("api_key"));
        push.start();
        // start() with no argument uses MESSAGE mode; start with a device id sends that id as
        // api_key and switches to NOTIFICATION mode.
        assertEquals(FrontiaPushImpl.MESSAGE, lastBroadcast().getIntExtra("mode", -1));
        push.start("device-7");
        assertEquals("device-7", lastBroadcast().getStringExtra("api_key"));
        assertEquals(FrontiaPushImpl.NOTIFICATION, lastBroadcast().getIntExtra("mode", -1));
        // Only the two start calls are logged, not init, and the second entry has status 0.
        assertEquals(2, stats(context).size());
        assertTrue(stats(context).get(1).startsWith("010701 0 device-7"));
    }

    @Test
    public void tags() {
        push.setTags(Arrays.asList("news", "sport"));
        push.deleteTags(Arrays.asList("news"));
        push.listTags();
        Intent listed = lastBroadcast();
        assertEquals("list_tags", listed.getStringExtra("method"));
        // After news and sport are set and news is deleted, the list broadcast carries only sport.
        assertEquals(Arrays.asList("sport"), listed.getStringArrayListExtra("tags"));
        assertTrue(recorded(context, "010703", 0));
        assertTrue(recorded(context, "010704", 0));
        assertTrue(recorded(context, "010710", 0));
    }

    @Test
    public void locationBasedPush() {
        push.enableLbs();
        assertTrue(lastBroadcast().getBooleanExtra("lbs", false));
        push.disableLbs();
        // The default of true means this passes only if the extra is present and false.
        assertEquals(false, lastBroadcast().getBooleanExtra("lbs", true));
        assertEquals(2, stats(context).size());
    }

    @Test
    public void pushNowToEachTarget() {
        // Ids are handed out in call order, so the unicast, tag and broadcast pushes get 1, 2 and
        // 3.
        push.pushMessage("user-1", "channel-1", text("hi"), listener);
        assertEquals("1", answer());
        push.pushMessage("sport", text("goal"), listener);
        assertEquals("2", answer());
        push.pushMessage(text("all"), listener);
        assertEquals("3", answer());

        DescribeMessageResult unicast = describe("1");
        assertEquals("user-1", unicast.getUserId());
        assertEquals("channel-1", unicast.getChannelId());
        assertEquals("sport", describe("2").getTag());
        assertEquals("all", describe("3").getMessage().getMesssage());
        // A push without a trigger reads back with an empty crontab, not null.
        assertEquals("", describe("3").getTrigger().getCrontab());
        assertTrue(recorded(context, "010705", 200));
    }

    @Test
    public void pushWithTriggerToEachTarget() {
        push.pushMessage("user-1", null, trigger("1900000000", "0 8 * * *"), text("a"), listener);
        push.pushMessage("sport", trigger("1900000001", null), text("b"), listener);
        push.pushMessage(trigger("1900000002", "0 9 * * 1"), text("c"), listener);
        // The three answers are awaited by count; describe then shows that ids 1 to 3 still follow
        // the order of the calls.
        await(() -> answers.size() == 3);

        assertEquals("0 8 * * *", describe("1").getTrigger().getCrontab());
        // A null channel id reads back as an empty string.
        assertEquals("", describe("1").getChannelId());
        assertEquals("1900000001", describe("2").getTrigger().getTime());
        assertEquals("sport", describe("2").getTag());
        assertEquals("1900000002", describe("3").getTrigger().getTime());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listMessagesWithTheirNotification() throws Exception {
        NotificationContentImpl notification = new NotificationContentImpl("Title", "Body");
        notification.addCustomContent("k", "v");
        AndroidContentImpl android = new AndroidContentImpl();
        android.setPKGContent("pkg");
        android.setBuilderId(2);
        android.setUrl("http://u");
        DefaultNotificationStyleImpl style = new DefaultNotificationStyleImpl();
        // Disabling vibration on the default style is expected to put notification_basic_style 5
        // in the notification JSON.
        style.disableVibration();
        android.setNotificationStyle(style);
        notification.addAndroidContent(android);
        IOSContentImpl ios = new IOSContentImpl();
        ios.setAlertMsg("alert");
        ios.setSoundFile("ding");
        ios.setBadge(3);
        notification.addIOSContent(ios);
        MessageContentImpl message = new MessageContentImpl("key2", 2);
        message.setNotification(notification);
        push.pushMessage("news", message, listener);
        push.pushMessage("sport", text("goal"), listener);
        await(() -> answers.size() == 2);

        // The filter selects by tag, so only the news message of the two comes back.
        push.listMessage(new JSONObject("{\"tag\":\"news\"}"), listener);
        List<DescribeMessageResult> found = (List<DescribeMessageResult>) answer();
        assertEquals(1, found.size());
        assertEquals("news", found.get(0).getTag());
        // No extras were set, so getExtras is null.
        assertNull(found.get(0).getExtras());
        // The listed message serializes exactly like the one pushed, notification included.
        assertEquals(message.toJSON().toString(), found.get(0).getMessage().toJSON().toString());
        assertTrue(notification.toJSON().toString().contains("\"notification_basic_style\":5"));

        push.listMessage(null, listener);
        // A null filter lists every message.
        assertEquals(2, ((List<DescribeMessageResult>) answer()).size());
        assertTrue(recorded(context, "010706", 200));
        // A message with no key comes back without msg_keys, which the parser needs.
        push.pushMessage("news", new MessageContentImpl(null, 1), listener);
        answer();
        push.listMessage(null, listener);
        // The one keyless message spoils the whole list: the listener gets -1 and the format
        // message instead of any results.
        assertEquals("-1 server response bad format", answer());
    }

    @Test
    public void describeMessage() {
        push.pushMessage("user-1", "channel-1", text("hi"), listener);
        String id = (String) answer();

        DescribeMessageResult result = describe(id);
        assertEquals(id, result.getId());
        assertEquals("hi", result.getMessage().getMesssage());
        // A text message carries no notification content.
        assertNull(result.getMessage().getNotificationContent());
        push.describeMessage("99", listener);
        // The server's 404 and its message pass through to onFailure as code and text.
        assertEquals("404 no timer 99", answer());
        assertTrue(recorded(context, "010705", 404));
        push.pushMessage("news", new MessageContentImpl(null, 1), listener);
        push.describeMessage((String) answer(), listener);
        // Describing a keyless message fails the same way as listing one does.
        assertEquals("-1 server response bad format", answer());
    }

    @Test
    public void replaceMessageForEachTarget() {
        push.pushMessage(text("old"), listener);
        String id = (String) answer();

        // Replacing keeps the id and changes the target, the trigger and the body together.
        push.replaceMessage(id, "user-2", "channel-2", trigger("1", "0 7 * * *"), text("u"),
                listener);
        assertEquals("ok", answer());
        assertEquals("user-2", describe(id).getUserId());
        assertEquals("0 7 * * *", describe(id).getTrigger().getCrontab());
        push.replaceMessage(id, "sport", trigger("1", null), text("t"), listener);
        assertEquals("ok", answer());
        assertEquals("sport", describe(id).getTag());
        push.replaceMessage(id, trigger("1", null), text("all"), listener);
        assertEquals("ok", answer());
        assertEquals("all", describe(id).getMessage().getMesssage());
        // Replacing with a broadcast leaves the tag empty, although the previous replace had set
        // it, so each replace sets the whole target.
        assertEquals("", describe(id).getTag());
        assertTrue(recorded(context, "010709", 200));
    }

    @Test
    public void removeMessage() {
        push.pushMessage(text("bye"), listener);
        String id = (String) answer();

        push.removeMessage(id, listener);
        assertEquals("ok", answer());
        // A second remove of the same id gets 404, and both outcomes are logged under the same
        // code.
        push.removeMessage(id, listener);
        assertEquals("404 no timer " + id, answer());
        assertTrue(recorded(context, "010708", 200));
        assertTrue(recorded(context, "010708", 404));
    }

    @Test
    public void pushServiceIntentsReachTheHandler() {
        Inbox inbox = new Inbox();
        Intent message = new Intent("com.baidu.android.pushservice.action.MESSAGE");
        message.putExtra("message_string", "hello");
        // A MESSAGE intent reaches the handler with resultType MESSAGE and the message_string
        // extra under CONTENT.
        push.dealPushReceiver(message, inbox);
        Bundle got = inbox.next();
        assertEquals(FrontiaPushImpl.MESSAGE, got.getInt("resultType"));
        assertEquals("hello", got.getString(FrontiaPushImpl.CONTENT));

        Intent click = new Intent("com.baidu.android.pushservice.action.notification.CLICK");
        click.putExtra("notification_title", "T");
        click.putExtra("notification_content", "D");
        click.putExtra("extra_extra_custom_content", "{\"k\":1}");
        // A notification click passes its title, content and custom content extras through
        // unchanged, under TITLE, DESCRIPTION and CUSTOM.
        push.dealPushReceiver(click, inbox);
        got = inbox.next();
        assertEquals("T", got.getString(FrontiaPushImpl.TITLE));
        assertEquals("D", got.getString(FrontiaPushImpl.DESCRIPTION));
        assertEquals("{\"k\":1}", got.getString(FrontiaPushImpl.CUSTOM));
    }

    @Test
    public void upgradeStringsStartThePluginUpdateCheck() {
        // The second string is upper case, so these strings are matched without regard to case.
        String[] upgrades = {"com.baidu.frontia.slicentupgrade.start.now",
            "COM.BAIDU.FRONTIA.SLICENTUPGRADE.START.FORCE",
            "com.baidu.frontia.slicentupgrade.start.immediately"};
        for (String upgrade : upgrades) {
            Intent intent = new Intent("com.baidu.android.pushservice.action.MESSAGE");
            intent.putExtra("message_string", upgrade);
            // No handler is passed, and these messages are still accepted and logged.
            push.dealPushReceiver(intent, null);
        }
        // The three stats entries arrive asynchronously, so the test waits for them by count.
        await(() -> stats(context).size() == 3);
        String all = stats(context).toString();
        // Each string leads to a different mode in its stats entry; the order of the entries is
        // not checked.
        for (String mode : new String[] {"\"mode\":1", "\"mode\":0", "\"mode\":3"}) {
            assertTrue(all.contains(mode));
        }
        assertTrue(all.contains("010001 200"));
        // The version 1.1 comes from the CloudServer created in startServer.
        assertTrue(all.contains("{\"version\":\"1.1\"}"));
    }

    @Test
    public void callsThatAreRefusedBeforeTheServer() {
        // A uid made only of blanks counts as empty.
        push.pushMessage(" ", "channel", text("x"), listener);
        // 129 copies of c, one over the 128-byte limit for a channel id.
        push.pushMessage("user", new String(new char[129]).replace('\0', 'c'), text("x"), listener);
        push.pushMessage("user", "channel", null, listener);
        push.replaceMessage("", trigger("1", null), text("x"), listener);
        push.describeMessage(null, listener);
        // All five refusals arrive with code -1 before the calls return, which is why they are
        // checked without waiting.
        assertEquals(Arrays.asList("-1 uid is null or empty.",
                "-1 channelId is longer than 128 bytes.", "-1 Message body is null.",
                "-1 id is null or empty.", "-1 id is null"), answers);

        answers.clear();
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, these commands stop before sending any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        push.pushMessage("sport", text("x"), listener);
        push.listMessage(null, listener);
        // setTags has no listener to report to, so its refusal shows only in the count of stats
        // entries.
        push.setTags(Arrays.asList("dropped"));
        assertEquals(Arrays.asList("-1 The network is not available.",
                "-1 The network is not available."), answers);
        // No call in this test writes a stats entry, whether it was refused for its arguments or
        // for the network.
        assertEquals(0, stats(context).size());
    }
}
