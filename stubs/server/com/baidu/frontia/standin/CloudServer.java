/*
 * Stand-in for the cloud back end that the library talks to, which can't be had here: an HTTP
 * server on a loopback port, its data in memory. It reads the commands that FrontiaCmd posts (a
 * JSON object, with the api key in the "Api-Key" header) at
 *   /role    create, modify, remove, describe and list roles;
 *   /user    list the user records it was started with that match a criteria;
 *   /push    create, describe, list, modify and remove push timers;
 *   /plugin  answer the newest plugin version it was started with.
 * A refused command is answered with HTTP 400 and {"error_code", "error_msg"}.
 */
package com.baidu.frontia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    private final HttpServer server;
    private final JSONArray users;
    private final String pluginVersion;
    private final Map<String, JSONObject> roles = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> timers = new LinkedHashMap<String, JSONObject>();
    private int lastTimerId;

    /**
     * @param users the user records: user_id a number, sex as text, username, media_type,
     *              media_uid, birthday, headurl
     */
    public CloudServer(JSONArray users, String pluginVersion) throws IOException {
        this.users = users;
        this.pluginVersion = pluginVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address to give DomainManager.setServer. */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject cmd = new JSONObject(read(exchange.getRequestBody()));
            if (exchange.getRequestHeaders().getFirst("Api-Key") == null) {
                throw new Refusal(401, "api key missing");
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/role")) {
                answer = role(cmd);
            } else if (path.equals("/user")) {
                answer = new JSONObject().put("users", findUsers(cmd.optJSONObject("criteria")));
            } else if (path.equals("/push")) {
                answer = push(cmd);
            } else if (path.equals("/plugin")) {
                answer = new JSONObject().put("version", pluginVersion);
            } else {
                throw new Refusal(404, "no service at " + path);
            }
        } catch (Refusal e) {
            status = 400;
            answer = error(e.code, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = error(400, "bad command: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject role(JSONObject cmd) throws JSONException {
        String method = cmd.getString("method");
        if (method.equals("list")) {
            return new JSONObject().put("roles", new JSONArray(roles.values()));
        }
        String id = cmd.getString("role_id");
        JSONObject role = roles.get(id);
        if (method.equals("create")) {
            if (role != null) {
                throw new Refusal(409, "role exists: " + id);
            }
            role = new JSONObject().put("role_id", id).put("child", cmd.getJSONArray("child"));
            roles.put(id, role.putOpt("_acl", cmd.optJSONObject("_acl")));
            return new JSONObject();
        }
        if (role == null) {
            throw new Refusal(404, "no role " + id);
        }
        if (method.equals("modify")) {
            role.put("child", cmd.getJSONArray("set_child"));
            role.putOpt("_acl", cmd.optJSONObject("_acl"));
        } else if (method.equals("remove")) {
            roles.remove(id);
        } else if (method.equals("describe")) {
            return role;
        } else {
            throw new Refusal(400, "unknown method " + method);
        }
        return new JSONObject();
    }

    private JSONArray findUsers(JSONObject criteria) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (criteria == null || matches(user, criteria)) {
                found.put(user);
            }
        }
        return found;
    }

    /** Evaluates the criteria form that FrontiaQueryImpl writes. */
    private static boolean matches(JSONObject record, JSONObject criteria) throws JSONException {
        Iterator<String> keys = criteria.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean ok;
            if (key.equals("$and") || key.equals("$or")) {
                JSONArray parts = criteria.getJSONArray(key);
                ok = key.equals("$and");
                for (int i = 0; i < parts.length(); i++) {
                    if (matches(record, parts.getJSONObject(i)) != ok) {
                        ok = !ok;
                        break;
                    }
                }
            } else if (key.equals("$not")) {
                ok = !matches(record, criteria.getJSONObject(key));
            } else {
                ok = fieldMatches(record.opt(key), criteria.get(key));
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean fieldMatches(Object value, Object test) throws JSONException {
        if (!(test instanceof JSONObject)) {
            return same(value, test);
        }
        JSONObject operator = (JSONObject) test;
        String name = operator.keys().next();
        String argument = String.valueOf(operator.get(name));
        String text = String.valueOf(value);
        if (name.equals("$ne")) {
            return !same(value, operator.get(name));
        } else if (name.equals("$startsWith")) {
            return value != null && text.startsWith(argument);
        } else if (name.equals("$endsWith")) {
            return value != null && text.endsWith(argument);
        } else if (name.equals("$regex")) {
            return value != null && Pattern.compile(argument).matcher(text).find();
        }
        throw new Refusal(400, "unknown operator " + name);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a != null && a.equals(b);
    }

    private JSONObject push(JSONObject cmd) throws JSONException {
        String method = cmd.getString("method");
        if (method.equals("create")) {
            String id = String.valueOf(++lastTimerId);
            timers.put(id, new JSONObject().put("timer_id", id).put("type", cmd.optString("type"))
                    .put("time", cmd.optString("time")).put("crontab", cmd.optString("crontab"))
                    .put("params", cmd.getJSONObject("params")));
            return new JSONObject().put("timer_id", id);
        }
        if (method.equals("list")) {
            JSONObject query = cmd.optJSONObject("params");
            JSONArray found = new JSONArray();
            for (JSONObject timer : timers.values()) {
                if (query == null || holds(timer.getJSONObject("params"), query)) {
                    found.put(timer);
                }
            }
            return new JSONObject().put("timers", found);
        }
        String id = cmd.getString("timer_id");
        JSONObject timer = timers.get(id);
        if (timer == null) {
            throw new Refusal(404, "no timer " + id);
        }
        if (method.equals("describe")) {
            return timer;
        } else if (method.equals("modify")) {
            timer.put("params", cmd.getJSONObject("params"));
            timer.put("crontab", cmd.optString("crontab"));
        } else if (method.equals("remove")) {
            timers.remove(id);
        } else {
            throw new Refusal(400, "unknown method " + method);
        }
        return new JSONObject();
    }

    private static boolean holds(JSONObject params, JSONObject query) throws JSONException {
        Iterator<String> keys = query.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!same(params.opt(key), query.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error_msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString("UTF-8");
    }

    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
