/*
 * Runs the library end to end inside one Robolectric test. A CloudServer seeded with two users is
 * started, DomainManager is pointed at its URL and FrontiaImpl is initialised. A role is then
 * created and fetched, users are searched, and a message is pushed to a tag and listed. The role
 * and user calls all get one main-looper Handler, whose message data pile up in results in arrival
 * order, so the answer to the Nth such call is read at index N-1. The push calls report to
 * listeners that append lines to pushed. Every step blocks in waitFor until its answer is counted,
 * so the calls run strictly one after another.
 */
package com.baidu.frontia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.frontia.base.httpclient.DomainManager;
import com.baidu.frontia.base.impl.FrontiaImpl;
import com.baidu.frontia.base.impl.FrontiaRoleImpl;
import com.baidu.frontia.base.impl.FrontiaRoleManagerImpl;
import com.baidu.frontia.base.impl.FrontiaUserImpl;
import com.baidu.frontia.base.impl.FrontiaUserQueryImpl;
import com.baidu.frontia.module.push.FrontiaPushImpl;
import com.baidu.frontia.module.push.FrontiaPushListenerImpl.DescribeMessageResult;
import com.baidu.frontia.module.push.FrontiaPushListenerImpl.ListMessageListenerImpl;
import com.baidu.frontia.module.push.FrontiaPushListenerImpl.PushMessageListenerImpl;
import com.baidu.frontia.module.push.FrontiaPushUtilImpl.MessageContentImpl;
import com.baidu.frontia.standin.CloudServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library, against the server stand-in, with Robolectric as the Android host:
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Message data in arrival order. Reading each step's answer by a fixed index works only
     * because the next call is not made before waitFor has seen the previous answer.
     */
    private final List<Bundle> results = new ArrayList<Bundle>();

    /**
     * Bound to the main looper, so handleMessage runs on this test thread, and only while waitFor
     * idles that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            results.add(msg.getData());
        }
    };

    /**
     * One text line per push callback. Both lists are counted by waitFor.
     */
    private final List<Object> pushed = new ArrayList<Object>();

    /**
     * Has no time limit: it returns only once the list holds at least size entries.
     */
    private void waitFor(List<?> list, int size) throws InterruptedException {
        while (list.size() < size) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives worker threads time to post their replies before the next idle.
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        CloudServer server = new CloudServer(new JSONArray("[{\"user_id\":1,\"username\":\"lily\","
                + "\"sex\":\"1\"},{\"user_id\":2,\"username\":\"tom\",\"sex\":\"0\"}]"), "1.1");
        // Must come before the first call, because DomainManager appends each endpoint path to
        // this base at the moment a URL is asked for.
        DomainManager.get().setServer(server.getUrl());
        Context context = RuntimeEnvironment.getApplication();
        FrontiaImpl.get().init(context, "example-api-key");
        // The requesting account, user id "1", passed to each role and user call below.
        FrontiaUserImpl me = new FrontiaUserImpl("1");

        FrontiaRoleImpl role = new FrontiaRoleImpl("editors");
        role.addMember(new FrontiaUserImpl("1"));
        role.addMember(new FrontiaUserImpl("2"));
        // Its reply becomes results entry 0; the fetch below is entry 1 and the user search entry
        // 2.
        role.create("example-api-key", me, handler);
        waitFor(results, 1);
        System.out.println("created role editors: resultType " + results.get(0).getInt("resultType"));

        FrontiaRoleImpl.fetch("example-api-key", me, handler);
        waitFor(results, 2);
        // The role list arrives as JSON text under Key_RoleInfo inside the Data bundle, so it is
        // parsed here before each element is turned back into a FrontiaRoleImpl.
        JSONArray roles = new JSONArray(results.get(1).getBundle(FrontiaRoleImpl.Data)
                .getString(FrontiaRoleManagerImpl.Key_RoleInfo));
        for (int i = 0; i < roles.length(); i++) {
            FrontiaRoleImpl found = FrontiaRoleManagerImpl.jsonToRole(roles.getJSONObject(i));
            System.out.println("role " + found.getId() + " with " + found.getMembers().size()
                    + " members: " + roles.getJSONObject(i));
        }

        FrontiaUserQueryImpl query = new FrontiaUserQueryImpl();
        query.sexEqual(1);
        FrontiaUserImpl.findUsers("example-api-key", me, query, handler);
        waitFor(results, 3);
        JSONArray users = new JSONArray(results.get(2).getBundle(FrontiaUserImpl.Data)
                .getString(FrontiaRoleManagerImpl.Key_UserInfo));
        for (int i = 0; i < users.length(); i++) {
            FrontiaUserImpl user = FrontiaRoleManagerImpl.jsonToUser(users.getJSONObject(i));
            System.out.println("user found by " + query + ": " + user.getId() + " "
                    + user.getName());
        }

        FrontiaPushImpl push = new FrontiaPushImpl(context);
        push.init("example-api-key");
        // No notification is set, so MessageContentImpl.toJSON sends message_type 0 with this text
        // as messages.
        MessageContentImpl message = new MessageContentImpl("greeting", 1);
        message.setMessage("Hello, editors");
        // Each callback adds exactly one line, so waiting for one entry covers both success and
        // failure.
        push.pushMessage("editors", message, new PushMessageListenerImpl() {
            public void onSuccess(String id) {
                pushed.add("pushed message " + id + " to tag editors");
            }

            public void onFailure(int errCode, String errMsg) {
                pushed.add("push failed: " + errCode + " " + errMsg);
            }
        });
        waitFor(pushed, 1);
        // onSuccess adds one line per listed message. So waitFor(pushed, 2) returns only once at
        // least one message was listed, or a failure line was added.
        push.listMessage(new JSONObject("{\"tag\":\"editors\"}"), new ListMessageListenerImpl() {
            public void onSuccess(List<DescribeMessageResult> found) {
                for (DescribeMessageResult result : found) {
                    pushed.add("listed message " + result.getId() + " to tag " + result.getTag()
                            + ": " + result.getMessage().getMesssage());
                }
            }

            public void onFailure(int errCode, String errMsg) {
                pushed.add("list failed: " + errCode + " " + errMsg);
            }
        });
        waitFor(pushed, 2);
        for (Object line : pushed) {
            System.out.println(line);
        }
        server.stop();
    }
}
