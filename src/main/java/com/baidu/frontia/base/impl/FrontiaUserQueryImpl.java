/*
 * Adds user-specific filters on top of FrontiaQueryImpl, mapping name, id, sex and platform onto
 * the field names defined in FrontiaRoleManagerImpl. The builder methods for name patterns and
 * combinators return this for chaining, while the equality methods return nothing.
 */
package com.baidu.frontia.base.impl;

import org.json.JSONObject;

public class FrontiaUserQueryImpl extends FrontiaQueryImpl {
    public void nameEqual(String name) {
        equals(FrontiaRoleManagerImpl.UserName, name);
    }

    public void nameNotEqual(String name) {
        notEqual(FrontiaRoleManagerImpl.UserName, name);
    }

    public FrontiaUserQueryImpl nameStartsWith(String str) {
        startsWith(FrontiaRoleManagerImpl.UserName, str);
        return this;
    }

    public FrontiaUserQueryImpl nameEndsWith(String str) {
        endsWith(FrontiaRoleManagerImpl.UserName, str);
        return this;
    }

    public FrontiaUserQueryImpl nameMatchRegex(String regex) {
        regEx(FrontiaRoleManagerImpl.UserName, regex);
        return this;
    }

    /**
     * The id is sent as an integer, so a non-numeric string throws NumberFormatException before
     * any criterion is added.
     */
    public void idEqual(String id) {
        equals(FrontiaRoleManagerImpl.UserIdField, Integer.parseInt(id));
    }

    public void idNotEqual(String id) {
        notEqual(FrontiaRoleManagerImpl.UserIdField, Integer.parseInt(id));
    }

    /**
     * Sex is sent as text, so 1 becomes "1"; this matches jsonToUser, which parses sex from a
     * string.
     */
    public void sexEqual(int sex) {
        equals(FrontiaRoleManagerImpl.Sex, sex + "");
    }

    public void sexNotEqual(int sex) {
        notEqual(FrontiaRoleManagerImpl.Sex, sex + "");
    }

    public void platformEqual(String type) {
        equals(FrontiaRoleManagerImpl.MediaType, type);
    }

    public void platformNotEqual(String type) {
        notEqual(FrontiaRoleManagerImpl.MediaType, type);
    }

    /**
     * The narrowed return type keeps chaining on a user query, and only user queries are accepted
     * as arguments.
     */
    public FrontiaUserQueryImpl or(FrontiaUserQueryImpl query) {
        super.or(query);
        return this;
    }

    public FrontiaUserQueryImpl and(FrontiaUserQueryImpl query) {
        super.and(query);
        return this;
    }

    @Override
    public FrontiaUserQueryImpl not() {
        super.not();
        return this;
    }

    @Override
    public JSONObject toJSONObject() {
        return super.toJSONObject();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
