/*
 * Exercises role and user commands end to end against CloudServer, which holds the three users in
 * USERS and answers at the URL handed to DomainManager. Each command gets the Inbox as its result
 * handler, and inbox.next() yields the Bundle that handler received. That Bundle has resultType 0
 * on success, or 1 with errCode and errMsg on failure, and a bundle under Data carries the
 * server's JSON. The recorded and stats helpers read back the statistics each command logs with
 * its code and HTTP status, where -1 means no answer arrived.
 */
package com.baidu.frontia.base.impl;

import static com.baidu.frontia.TestSupport.recorded;
import static com.baidu.frontia.TestSupport.stats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.baidu.frontia.TestSupport.Inbox;
import com.baidu.frontia.base.httpclient.DomainManager;
import com.baidu.frontia.base.impl.FrontiaRoleManagerImplListener.RoleOperationListener;
import com.baidu.frontia.standin.CloudServer;

import java.util.ArrayList;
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
public class RoleUserTest {
    /**
     * lily (user 1) has sex "1" on qq, lin (2) has sex "0" on weibo, and tom (3) has sex "1" on
     * qq; the query tests below depend on exactly these fields.
     */
    private static final String USERS = "[{\"user_id\":1,\"sex\":\"1\",\"username\":\"lily\","
            + "\"media_type\":\"qq\",\"media_uid\":\"q1\",\"birthday\":\"1990-01-02\","
            + "\"headurl\":\"http://h/1\"},"
            + "{\"user_id\":2,\"sex\":\"0\",\"username\":\"lin\",\"media_type\":\"weibo\"},"
            + "{\"user_id\":3,\"sex\":\"1\",\"username\":\"tom\",\"media_type\":\"qq\"}]";

    private CloudServer server;
    private Context context;
    private Inbox inbox = new Inbox();
    /**
     * The requester for most commands; createAdmins grants it read access on the role it creates.
     */
    private FrontiaUserImpl requester = new FrontiaUserImpl("9");

    @Before
    public void startServer() throws Exception {
        server = new CloudServer(new JSONArray(USERS), "1.1");
        DomainManager.get().setServer(server.getUrl());
        context = RuntimeEnvironment.getApplication();
        FrontiaImpl.get().init(context, "api-key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Creates "admins" with one user member and one role member, so later checks can see that both
     * kinds of member survive the round trip.
     */
    private FrontiaRoleImpl createAdmins() {
        FrontiaRoleImpl role = new FrontiaRoleImpl("admins");
        role.addMember(new FrontiaUserImpl("1"));
        role.addMember(new FrontiaRoleImpl("ops"));
        FrontiaACLImpl acl = new FrontiaACLImpl();
        acl.setAccountReadable(requester, true);
        role.setACL(acl);
        role.create("api-key", requester, inbox);
        assertEquals(0, inbox.next().getInt("resultType"));
        return role;
    }

    /**
     * A single role comes back flagged as not an array, with its JSON under Key_RoleInfo, which
     * jsonToRole turns back into a role object.
     */
    private FrontiaRoleImpl describe(String id) throws Exception {
        new FrontiaRoleImpl(id).describe("api-key", requester, inbox);
        Bundle data = inbox.next().getBundle(FrontiaRoleImpl.Data);
        assertEquals(false, data.getBoolean(FrontiaRoleManagerImpl.Key_InfoIsArray));
        return FrontiaRoleManagerImpl.jsonToRole(
                new JSONObject(data.getString(FrontiaRoleManagerImpl.Key_RoleInfo)));
    }

    /**
     * A listing comes back flagged as an array of role JSON objects, each holding its role_id.
     */
    private JSONArray fetch() throws Exception {
        FrontiaRoleImpl.fetch("api-key", requester, inbox);
        Bundle data = inbox.next().getBundle(FrontiaRoleImpl.Data);
        assertEquals(true, data.getBoolean(FrontiaRoleManagerImpl.Key_InfoIsArray));
        return new JSONArray(data.getString(FrontiaRoleManagerImpl.Key_RoleInfo));
    }

    @Test
    public void createAndDescribeRole() throws Exception {
        createAdmins();

        FrontiaRoleImpl back = describe("admins");
        assertEquals("admins", back.getId());
        assertTrue(back.getMembers().contains(new FrontiaUserImpl("1")));
        assertTrue(back.getMembers().contains(new FrontiaRoleImpl("ops")));
        // Exactly two members come back: the user and the role, with nothing added by the server.
        assertEquals(2, back.getMembers().size());
        assertTrue(recorded(context, "010801", 200));
        assertTrue(recorded(context, "010805", 200));
    }

    @Test
    public void updateRole() throws Exception {
        FrontiaRoleImpl role = createAdmins();
        // Clearing the member list and adding user 3 before update is expected to replace the
        // stored members, and describe then returns user 3 as the first member.
        role.getMembers().clear();
        role.addMember(new FrontiaUserImpl("3"));
        role.update("api-key", requester, inbox);
        assertEquals(0, inbox.next().getInt("resultType"));

        assertEquals(new FrontiaUserImpl("3"), describe("admins").getMembers().iterator().next());
        assertTrue(recorded(context, "010802", 200));
    }

    @Test
    public void deleteRole() throws Exception {
        createAdmins().delete("api-key", requester, inbox);
        assertEquals(0, inbox.next().getInt("resultType"));

        // After delete, fetch returns an empty array.
        assertEquals(0, fetch().length());
        // A stats line holds the code, the status and a text that includes the request JSON, which
        // here starts with the remove method.
        assertTrue(stats(context).toString()
                .contains("010803 200 delete role: {\"method\":\"remove\""));
    }

    @Test
    public void listRoles() throws Exception {
        createAdmins();
        // Create also accepts a null requester. Its result is taken off the inbox unchecked, so
        // fetch reads its own answer next.
        new FrontiaRoleImpl("guests").create("api-key", null, inbox);
        inbox.next();

        JSONArray roles = fetch();
        assertEquals(2, roles.length());
        // Roles come back in the order they were created.
        assertEquals("admins", roles.getJSONObject(0).getString("role_id"));
        assertEquals("guests", roles.getJSONObject(1).getString("role_id"));
        assertTrue(recorded(context, "010804", 200));
    }

    @Test
    public void findUsersByQuery() throws Exception {
        // nameStartsWith returns the query, so platformEqual adds a second condition to the same
        // query, and both must hold. Traced over USERS: lily starts with li and is on qq, lin
        // starts with li but is on weibo, and tom matches only through the or. Two users come
        // back, lily first.
        FrontiaUserQueryImpl query = new FrontiaUserQueryImpl().nameStartsWith("li");
        query.platformEqual("qq");
        FrontiaUserQueryImpl tom = new FrontiaUserQueryImpl();
        tom.nameEqual("tom");
        FrontiaUserImpl.findUsers("api-key", requester, query.or(tom), inbox);

        JSONArray users = new JSONArray(inbox.next().getBundle(FrontiaUserImpl.Data)
                .getString(FrontiaRoleManagerImpl.Key_UserInfo));
        assertEquals(2, users.length());
        FrontiaUserImpl lily = FrontiaRoleManagerImpl.jsonToUser(users.getJSONObject(0));
        assertEquals("1", lily.getId());
        assertEquals("lily", lily.getName());
        // The sex string "1" in USERS is read back as the int 1.
        assertEquals(1, lily.getSex());
        assertEquals("qq", lily.getPlatform());
        assertEquals("q1", lily.getMediaUserId());
        assertEquals("1990-01-02", lily.getBirthday());
        assertEquals("http://h/1", lily.getHeadUrl());
        assertEquals("tom", FrontiaRoleManagerImpl.jsonToUser(users.getJSONObject(1)).getName());
        assertTrue(recorded(context, "010806", 200));
    }

    @Test
    public void userQueryOperatorsOnTheServer() throws Exception {
        FrontiaUserQueryImpl query = new FrontiaUserQueryImpl().nameMatchRegex("^l.*n$");
        FrontiaUserQueryImpl notTwo = new FrontiaUserQueryImpl();
        notTwo.idNotEqual("2");
        FrontiaUserQueryImpl women = new FrontiaUserQueryImpl();
        women.sexEqual(1);
        FrontiaUserQueryImpl endsM = new FrontiaUserQueryImpl().nameEndsWith("m");
        // Over USERS the regex ^l.*n$ matches only lin, sex 1 with a name ending in m matches only
        // tom, and the negated id != 2 holds only for user 2. So lin, user 2, is the one user
        // expected back.
        query.or(women.and(endsM)).and(notTwo.not());
        // findUsers also runs with a null requester.
        FrontiaUserImpl.findUsers("api-key", null, query, inbox);

        JSONArray users = new JSONArray(inbox.next().getBundle(FrontiaUserImpl.Data)
                .getString(FrontiaRoleManagerImpl.Key_UserInfo));
        assertEquals(1, users.length());
        assertEquals(2, users.getJSONObject(0).getInt("user_id"));
    }

    @Test
    public void refusedAndFailedCommandsReachTheHandler() throws Exception {
        createAdmins();
        // A second create of the same id is refused with 409, and the refusal still reaches the
        // handler as resultType 1 with the server's code and message.
        new FrontiaRoleImpl("admins").create("api-key", requester, inbox);
        Bundle refused = inbox.next();
        assertEquals(1, refused.getInt("resultType"));
        assertEquals(409, refused.getInt("errCode"));
        assertEquals("role exists: admins", refused.getString("errMsg"));
        assertTrue(recorded(context, "010801", 409));

        // Updating a role that was never created gets 404.
        new FrontiaRoleImpl("nobody").update("api-key", requester, inbox);
        assertEquals(404, inbox.next().getInt("errCode"));

        // With the server stopped no response arrives, so the handler gets errCode -1 and the
        // stats entry logs status -1.
        server.stop();
        FrontiaRoleImpl.fetch("api-key", requester, inbox);
        Bundle failed = inbox.next();
        assertEquals(1, failed.getInt("resultType"));
        assertEquals(-1, failed.getInt("errCode"));
        assertTrue(recorded(context, "010804", -1));
    }

    @Test
    public void nullRoleIsBadArgs() {
        final List<String> failures = new ArrayList<String>();
        RoleOperationListener listener = new RoleOperationListener() {
            @Override
            public void onSuccess() {
                failures.add("success");
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                failures.add(errCode + " " + errMsg);
            }
        };
        // Null roles are refused inside the manager before any request. The listener is called
        // before each method returns, which is why the failures can be counted without waiting.
        FrontiaRoleManagerImpl manager = new FrontiaRoleManagerImpl();
        manager.create(null, null, listener);
        manager.modify(null, null, listener);
        manager.delete(null, null, listener);
        assertEquals(3, failures.size());
        assertEquals("-1 bad args.", failures.get(0));
    }
}
