/*
 * Sends role and user requests to a remote service and reports each outcome through listener
 * callbacks. Each public entry point checks its listener and arguments, then starts one AsyncTask
 * whose doInBackground builds a JSON command with a "method" field. The task runs it through a
 * FrontiaCmd aimed at the role URL, or at the user URL for user searches, and signs it with the
 * account's requester string when an account is given. onPostExecute runs on the UI thread,
 * records a behavior stat with the request text, status and start time, and then calls onSuccess
 * or onFailure. The static jsonToRole and jsonToUser turn server JSON back into role and user
 * objects.
 */
package com.baidu.frontia.base.impl;

import android.os.AsyncTask;
import android.os.Bundle;

import com.baidu.frontia.base.httpclient.DomainManager;
import com.baidu.frontia.base.impl.FrontiaCmd.CmdResult;
import com.baidu.frontia.base.impl.FrontiaRoleManagerImplListener.FetchRoleListener;
import com.baidu.frontia.base.impl.FrontiaRoleManagerImplListener.FetchUserListener;
import com.baidu.frontia.base.impl.FrontiaRoleManagerImplListener.RoleOperationListener;
import com.baidu.frontia.base.stat.StatUtils;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrontiaRoleManagerImpl {
    /**
     * Bundle keys under which fetch results reach listeners: user JSON, role JSON, and a flag
     * telling whether the role JSON is an array (from list) or a single object (from describe).
     */
    public static final String Key_UserInfo = "userJson";
    public static final String Key_RoleInfo = "roleJson";
    public static final String Key_InfoIsArray = "isJsonArray";

    /**
     * JSON field names for user records, used by FrontiaUserQueryImpl as criteria keys; jsonToUser
     * reads the same names from its own string literals, not from these fields.
     */
    public static String UserIdField = "user_id";
    public static String MediaType = "media_type";
    public static String MediaUid = "media_uid";
    public static String UserName = "username";
    public static String Sex = "sex";
    public static String Birthday = "birthday";
    public static String Headurl = "headurl";

    /**
     * Read by createCmd and FindUsersTask inside doInBackground, so it must be set before a task
     * starts its background work.
     */
    private String apiKey;

    public void setApiKey(String key) {
        apiKey = key;
    }

    // Collects the ACL names ("user:..." / "role:...") of the given accounts.
    private JSONArray toAclNames(Set<FrontiaAccountImpl> accounts) {
        // Order follows the set's iterator; an empty set yields an empty array, which is still put
        // into the request.
        JSONArray array = new JSONArray();
        Iterator<FrontiaAccountImpl> iterator = accounts.iterator();
        while (iterator.hasNext()) {
            array.put(iterator.next().getACLName());
        }
        return array;
    }

    /**
     * Builds a command for the role endpoint; with a null account no requester is set on the
     * command.
     */
    private FrontiaCmd createCmd(FrontiaAccountImpl fa) {
        String url = DomainManager.get().getRoleUrl();
        FrontiaCmd cmd = new FrontiaCmd(url, apiKey);
        if (null != fa) {
            cmd.setRequesOwner(fa.getRequester());
        }
        return cmd;
    }

    /**
     * Nothing happens at all when listener is null, since there would be nowhere to report. A null
     * role fails at once with code -1 on the caller's thread; otherwise the work runs
     * asynchronously and the listener fires later on the UI thread.
     */
    public void create(FrontiaAccountImpl fa, FrontiaRoleImpl role,
                       RoleOperationListener listener) {
        if (null != listener) {
            if (null == role) {
                listener.onFailure(-1, "bad args.");
                return;
            }
            CreateRoleTask task = new CreateRoleTask(fa, role, listener);
            task.execute();
        }
    }

    /**
     * Same guards as create; the role's id, members and ACL are sent with method "modify".
     */
    public void modify(FrontiaAccountImpl fa, FrontiaRoleImpl role,
                       RoleOperationListener listener) {
        if (null != listener) {
            if (null == role) {
                listener.onFailure(-1, "bad args.");
                return;
            }
            ModifyRoleTask task = new ModifyRoleTask(fa, role, listener);
            task.execute();
        }
    }

    /**
     * Same guards as create; only the role id is sent, with method "remove".
     */
    public void delete(FrontiaAccountImpl fa, FrontiaRoleImpl role,
                       RoleOperationListener listener) {
        if (null != listener) {
            if (null == role) {
                listener.onFailure(-1, "bad args.");
                return;
            }
            DeleteRoleTask task = new DeleteRoleTask(fa, role, listener);
            task.execute();
        }
    }

    /**
     * A null or empty id is rejected with code -1 before any request is made.
     */
    public void describe(FrontiaAccountImpl fa, String roleId,
                         FetchRoleListener listener) {
        if (null != listener) {
            if (null == roleId || 0 == roleId.length()) {
                listener.onFailure(-1, "bad args.");
                return;
            }
            DescribeRoleTask task = new DescribeRoleTask(fa, roleId, listener);
            task.execute();
        }
    }

    /**
     * No argument checks are needed, since the command carries only method "list".
     */
    public void list(FrontiaAccountImpl fa,
                     FetchRoleListener listener) {
        if (null != listener) {
            ListRolesTask task = new ListRolesTask(fa, listener);
            task.execute();
        }

    }

    /**
     * A null query is allowed and simply leaves the "criteria" field out of the request.
     */
    public void findUsers(FrontiaAccountImpl fa, FrontiaUserQueryImpl query,
                          FetchUserListener listener) {
        if (null != listener) {
            FindUsersTask task = new FindUsersTask(fa, query, listener);
            task.execute();
        }
    }

    /**
     * Each call to create builds a new task because an AsyncTask instance can execute only once.
     * startTime and requestJson are written in doInBackground and read in onPostExecute, which
     * AsyncTask runs after the background step.
     */
    private class CreateRoleTask extends AsyncTask<Void, Void, CmdResult> {
        private FrontiaRoleImpl role;
        private FrontiaAccountImpl account;
        private RoleOperationListener listener;
        private long startTime;
        private String requestJson;

        public CreateRoleTask(FrontiaAccountImpl fa, FrontiaRoleImpl target,
                              RoleOperationListener lsn) {
            role = target;
            listener = lsn;
            account = fa;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            CmdResult result = null;
            // Taken before the request is built, so the recorded duration covers JSON building as
            // well as the network call.
            startTime = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("method", "create");
                json.put("role_id", role.getId());
                Set<FrontiaAccountImpl> members = role.getMembers();
                // Members are sent as their ACL names; for example, a user with id 42 goes out as
                // "user:42".
                json.put("child", toAclNames(members));
                FrontiaACLImpl acl = role.getACL();
                // The "_acl" field is left out when the role has no ACL.
                if (null != acl) {
                    json.put("_acl", acl.toJSON());
                }
                // Kept only for the stat record written in onPostExecute.
                requestJson = json.toString();
                FrontiaCmd cmd = createCmd(account);
                result = cmd.exec(json);
            } catch (JSONException e) {
            }
            // Stays null if building the JSON threw, because the exception is caught and dropped.
            return result;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);           
            // The request JSON is prefixed with the operation name so that the stat entry tells
            // which call it came from.
            String requestInfo = "create role: " + requestJson + "\n";
            // Success is logged with status 200 and an empty message; on failure, the server's
            // code and message are both logged and forwarded to the listener.
            if (!result.errorOccur()) {
                StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                        "010801",
                        200, requestInfo, "", startTime);
                listener.onSuccess();
            } else {
                StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                        "010801",
                        result.getErrorCode(), requestInfo,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(),
                        result.getErrorMessage());
            }
        }
    }

    /**
     * Same flow as CreateRoleTask, but with method "modify", members under "set_child" and its own
     * stat code.
     */
    private class ModifyRoleTask extends AsyncTask<Void, Void, CmdResult> {
        private FrontiaRoleImpl role;
        private FrontiaAccountImpl account;
        private RoleOperationListener listener;
        private long startTime;
        private String requestJson;

        public ModifyRoleTask(FrontiaAccountImpl fa, FrontiaRoleImpl target,
                              RoleOperationListener lsn) {
            role = target;
            listener = lsn;
            account = fa;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            CmdResult result = null;
            startTime = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("method", "modify");
                json.put("role_id", role.getId());
                // Members go out as "set_child" here, where create uses "child".
                json.put("set_child", toAclNames(role.getMembers()));
                FrontiaACLImpl acl = role.getACL();
                if (null != acl) {
                    json.put("_acl", acl.toJSON());
                }
                requestJson = json.toString();
                FrontiaCmd cmd = createCmd(account);
                result = cmd.exec(json);
            } catch (JSONException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);
            String requestInfo = "modify role: " + requestJson + "\n";
            // Success is logged with status 200; on failure, the error code and message go to both
            // the stat record and the listener.
            if (!result.errorOccur()) {
                StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                        "010802",
                        200, requestInfo, "", startTime);
                listener.onSuccess();
            } else {
                StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                        "010802",
                        result.getErrorCode(), requestInfo,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(),
                        result.getErrorMessage());
            }
        }
    }

    /**
     * Only the role id is read from the role; its members and ACL are not sent.
     */
    private class DeleteRoleTask extends AsyncTask<Void, Void, CmdResult> {
        private FrontiaRoleImpl role;
        private FrontiaAccountImpl account;
        private RoleOperationListener listener;
        private long startTime;
        private String requestJson;

        public DeleteRoleTask(FrontiaAccountImpl fa, FrontiaRoleImpl target,
                              RoleOperationListener lsn) {
            role = target;
            listener = lsn;
            account = fa;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            // Same capture of the start time and request text as the other role tasks, for the
            // stat record.
            CmdResult result = null;
            startTime = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("method", "remove");
                json.put("role_id", role.getId());
                requestJson = json.toString();
                FrontiaCmd cmd = createCmd(account);
                result = cmd.exec(json);
            } catch (JSONException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);
            String requestInfo = "delete role: " + requestJson + "\n";
            if (!result.errorOccur()) {
                StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                        "010803",
                        200, requestInfo, "", startTime);
                listener.onSuccess();
            } else {
                StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                        "010803",
                        result.getErrorCode(), requestInfo,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(),
                        result.getErrorMessage());
            }
        }
    }

    /**
     * Fetches a single role by id and passes on the whole response object as the role JSON.
     */
    private class DescribeRoleTask extends AsyncTask<Void, Void, CmdResult> {
        private String roleId;
        private FetchRoleListener listener;
        private FrontiaAccountImpl account;
        private long startTime;
        private String requestJson;

        public DescribeRoleTask(FrontiaAccountImpl fa, String id,
                                FetchRoleListener lsn) {
            roleId = id;
            listener = lsn;
            account = fa;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            CmdResult result = null;
            startTime = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("method", "describe");
                json.put("role_id", roleId);
                requestJson = json.toString();
                FrontiaCmd cmd = createCmd(account);
                result = cmd.exec(json);
            } catch (JSONException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);
           
            String requestInfo = "describe role: " + requestJson + "\n";
            if (!result.errorOccur()) {
                // The entire response object becomes the role string; there is no field lookup, so
                // no format error is possible here.
                String role = result.getResponse().toString();
                String reponseInfo = "role info: " + role;
                StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                        "010805",
                        200, requestInfo, reponseInfo, startTime);

                Bundle data = new Bundle();
                // False tells the receiver that Key_RoleInfo holds one object rather than an
                // array.
                data.putBoolean(Key_InfoIsArray, false);
                data.putString(Key_RoleInfo, role);
                listener.onSuccess(data);
            } else {
                StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                        "010805",
                        result.getErrorCode(), requestInfo,
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(),
                        result.getErrorMessage());
            }
        }
    }

    /**
     * No request text is kept, so the stat record gets an empty request string.
     */
    private class ListRolesTask extends AsyncTask<Void, Void, CmdResult> {
        private FetchRoleListener listener;
        private FrontiaAccountImpl account;
        private long startTime;

        public ListRolesTask(FrontiaAccountImpl fa, FetchRoleListener lsn) {
            listener = lsn;
            account = fa;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            CmdResult result = null;
            startTime = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("method", "list");
                FrontiaCmd cmd = createCmd(account);
                result = cmd.exec(json);
            } catch (JSONException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);
            
            if (!result.errorOccur()) {
                try {
                    // getJSONArray throws when "roles" is missing or not an array; that case is
                    // caught and reported as failure -1 instead of reaching the caller.
                    JSONArray rolesArray = result.getResponse().getJSONArray(
                            "roles");
                    String roles = rolesArray.toString();
                    String responseInfo = "roles info: " + roles;
                    StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                            "010804",
                            200, "", responseInfo, startTime);
                    Bundle data = new Bundle();
                    // True marks Key_RoleInfo as an array string, distinguishing it from the
                    // describe result.
                    data.putBoolean(Key_InfoIsArray, true);
                    data.putString(Key_RoleInfo, roles);
                    listener.onSuccess(data);
                } catch (JSONException e) {
                	StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                			"010804",
                			-1, "",
                			"server response bad format", startTime);
                    listener.onFailure(-1, "server response bad format");
                }
            } else {
            	StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
            			"010804",
            			result.getErrorCode(), "",
                        result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(),
                        result.getErrorMessage());
            }
        }
    }

    /**
     * Builds its own command against the user URL rather than calling createCmd, which targets the
     * role URL; the requester is set the same way.
     */
    private class FindUsersTask extends AsyncTask<Void, Void, CmdResult> {
        private FetchUserListener listener;
        private FrontiaUserQueryImpl query;
        private FrontiaAccountImpl account;
        private long startTime;

        public FindUsersTask(FrontiaAccountImpl fa, FrontiaUserQueryImpl cond,
                             FetchUserListener lsn) {
            listener = lsn;
            query = cond;
            account = fa;
        }

        @Override
        protected CmdResult doInBackground(Void... params) {
            CmdResult result = null;
            startTime = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("method", "list");
                if (null != query) {
                    // The query's criteria object is sent as it stands, under "criteria".
                    json.put("criteria", query.toJSONObject());
                }
                String url = DomainManager.get().getUserUrl();
                FrontiaCmd cmd = new FrontiaCmd(url, apiKey);
                if (null != account) {
                    cmd.setRequesOwner(account.getRequester());
                }
                result = cmd.exec(json);
            } catch (JSONException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(CmdResult result) {
            super.onPostExecute(result);            
            if (!result.errorOccur()) {
                try {
                    // A missing or non-array "users" field becomes failure -1 with "server
                    // response bad format".
                    JSONArray users = result.getResponse().getJSONArray(
                            "users");
                    String usersInfo = users.toString();
                    String reponseInfo = "users info: " + usersInfo;
                    StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                            "010806",
                            200, "", reponseInfo, startTime);

                    Bundle data = new Bundle();
                    // No array flag is set here; the users value is always the string form of a
                    // JSON array.
                    data.putString(Key_UserInfo, usersInfo);
                    listener.onSuccess(data);
                } catch (JSONException e) {
                	StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
                			"010806",
                			-1, "",
                			"server response bad format", startTime);
                    listener.onFailure(-1, "server response bad format");
                }
            } else {
            	StatUtils.insertBehavior(FrontiaImpl.get().getAppContext(),
            			"010806",
                        result.getErrorCode(), "", result.getErrorMessage(), startTime);
                listener.onFailure(result.getErrorCode(),
                        result.getErrorMessage());
            }
        }
    }

    /**
     * Rebuilds a role from server JSON. Each child must split on ":" into exactly two parts, with
     * prefix "user" or "role" and a non-empty id; anything else is skipped without error. For
     * example, ["user:42","role:admin","bad","user:"] yields members user 42 and role admin.
     * Members are created with only an id.
     */
    public static FrontiaRoleImpl jsonToRole(JSONObject json) throws JSONException {
        // A missing role_id gives an empty id rather than an exception.
        String id = json.has("role_id") ? json.getString("role_id") : "";
        FrontiaRoleImpl role = new FrontiaRoleImpl(id);
        JSONArray children = json.has("child") ? json.getJSONArray("child") : null;
        if (null != children) {
            int len = children.length();
            for (int i = 0; i < len; ++i) {
                String member = children.getString(i);
                // An id that itself contains ":" splits into more than two parts, so that entry is
                // dropped.
                String[] values = member.split(":");
                if (2 == values.length) {
                    FrontiaAccountImpl fa = null;
                    if ("user".equals(values[0])) {
                        if (values[1].length() > 0) {
                            fa = new FrontiaUserImpl(values[1]);
                        }
                    } else if ("role".equals(values[0])) {
                        if (values[1].length() > 0) {
                            fa = new FrontiaRoleImpl(values[1]);
                        }
                    }
                    if (null != fa) {
                        role.addMember(fa);
                    }
                }
            }
        }
        return role;
    }

    /**
     * Copies each known field and defaults a missing string field to "". sex defaults to 0 and
     * stays 0 when its text is not an integer, for example "abc". City and province are never set
     * here.
     */
    public static FrontiaUserImpl jsonToUser(JSONObject json) throws JSONException {
        String user_id = json.has("user_id") ? json.getString("user_id") : "";
        String media_type = json.has("media_type") ? json.getString("media_type") : "";
        String user_name = json.has("username") ? json.getString("username") : "";
        String media_uid = json.has("media_uid") ? json.getString("media_uid") : "";
        int sex = 0;
        if (json.has("sex")) {
            try {
                sex = Integer.parseInt(json.getString("sex"));
            } catch (NumberFormatException e) {
            }
        }
        String birthday = json.has("birthday") ? json.getString("birthday") : "";
        String headurl = json.has("headurl") ? json.getString("headurl") : "";

        FrontiaUserImpl user = new FrontiaUserImpl(user_id);
        user.setPlatform(media_type);
        user.setMediaUserId(media_uid);
        user.setName(user_name);
        user.setSex(sex);
        user.setBirthday(birthday);
        user.setHeadUrl(headurl);

        return user;
    }
}
