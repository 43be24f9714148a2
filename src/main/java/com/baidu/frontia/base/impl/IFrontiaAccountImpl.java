/*
 * A common view of an account, a user or a role as getType tells. It gives the id and names used
 * for ACL entries and as the requester of server commands.
 */
package com.baidu.frontia.base.impl;

/**
 * An account that can own stored objects and send requests: a user or a role.
 */
public interface IFrontiaAccountImpl {

    public enum Type {
        USER, ROLE
    }

    public String getName();

    /**
     * The name the account has in an ACL, such as "user:42" or "role:admin".
     */
    public String getACLName();

    /**
     * The owner sent with each server command made for this account.
     */
    public String getRequester();

    public Type getType();

    public String getId();

    public boolean isValid();
}
