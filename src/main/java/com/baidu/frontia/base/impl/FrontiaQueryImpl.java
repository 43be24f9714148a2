/*
 * Each builder call replaces criteria with a new node and returns this for chaining. Tests nest to
 * the left: equals("a",1).equals("b",2) gives {"$and":[{"a":1},{"b":2}]}. A third test wraps that
 * whole object, as in {"$and":[{"$and":[…]},{"c":3}]}.
 */
package com.baidu.frontia.base.impl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search criteria as the server reads them. A field equal to a value is {"field": value}; the
 * other tests on a field are {"field": {"$ne" | "$startsWith" | "$endsWith" | "$regex": value}};
 * criteria combine as {"$and": [a, b]}, {"$or": [a, b]} and {"$not": a}. Each test added to a
 * query is joined to what it already holds with $and.
 */
public class FrontiaQueryImpl {
    private JSONObject criteria = new JSONObject();

    public FrontiaQueryImpl equals(String field, Object value) {
        return add(field, value);
    }

    public FrontiaQueryImpl notEqual(String field, Object value) {
        return add(field, operator("$ne", value));
    }

    public FrontiaQueryImpl startsWith(String field, String prefix) {
        return add(field, operator("$startsWith", prefix));
    }

    public FrontiaQueryImpl endsWith(String field, String suffix) {
        return add(field, operator("$endsWith", suffix));
    }

    public FrontiaQueryImpl regEx(String field, String regex) {
        return add(field, operator("$regex", regex));
    }

    /**
     * Unlike add, this does not skip an empty side: on an empty query the result is
     * {"$or":[{},b]}.
     */
    public FrontiaQueryImpl or(FrontiaQueryImpl query) {
        criteria = combine("$or", criteria, query.criteria);
        return this;
    }

    public FrontiaQueryImpl and(FrontiaQueryImpl query) {
        criteria = combine("$and", criteria, query.criteria);
        return this;
    }

    /**
     * On an empty query the result is {"$not":{}}.
     */
    public FrontiaQueryImpl not() {
        criteria = operator("$not", criteria);
        return this;
    }

    /**
     * Returns the live object, not a copy.
     */
    public JSONObject toJSONObject() {
        return criteria;
    }

    @Override
    public String toString() {
        return criteria.toString();
    }

    private FrontiaQueryImpl add(String field, Object test) {
        JSONObject condition = operator(field, test);
        // The first test stands alone; each later one is joined with what is already there.
        criteria = criteria.length() == 0 ? condition : combine("$and", criteria, condition);
        return this;
    }

    /**
     * JSONObject.put with a null value removes the key, so equals("a", null) yields {}, which add
     * then treats as empty.
     */
    private static JSONObject operator(String name, Object value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException e) {
            // put throws for a null name or a non-finite number; both end here.
            throw new IllegalArgumentException("value cannot be added");
        }
    }

    private static JSONObject combine(String name, JSONObject a, JSONObject b) {
        return operator(name, new JSONArray().put(a).put(b));
    }
}
