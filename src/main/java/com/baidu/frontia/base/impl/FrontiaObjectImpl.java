/*
 * Base for stored objects, holding an optional access control list that subclasses extend with
 * their own fields. clone copies the ACL too, and at this level equals and hashCode depend only on
 * the ACL.
 */
package com.baidu.frontia.base.impl;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontiaObjectImpl implements Cloneable {
    private FrontiaACLImpl acl;

    public void setACL(FrontiaACLImpl acl) {
        this.acl = acl;
    }

    public FrontiaACLImpl getACL() {
        return acl;
    }

    public void setACLsByJSON(JSONObject json) throws JSONException {
        // A null JSON gives a null ACL, which removes any previous one.
        setACL(FrontiaACLImpl.createFrom(json));
    }

    @Override
    public FrontiaObjectImpl clone() {
        FrontiaObjectImpl dest = null;

        try {
            dest = (FrontiaObjectImpl) super.clone();

            if (dest.acl != null) {
                // Gives the copy its own ACL, so changing permissions on one object does not
                // affect the other.
                dest.acl = acl.clone();
            }

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return dest;

    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null) {
            if (this == o) {
                result = true;
            } else {
                if (o instanceof FrontiaObjectImpl) {

                    FrontiaObjectImpl object = (FrontiaObjectImpl) o;

                    if (object.acl == null) {
                        if (acl == null) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        // Any two FrontiaObjectImpl instances, of any subclass, whose ACLs are
                        // equal or both null count as equal at this level; subclasses add checks
                        // for their own fields.
                        result = object.acl.equals(acl);
                    }
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // An object without an ACL hashes to 0.
        if (acl != null) {
            result = 17 * 31 + acl.hashCode();
        }
        return result;
    }
}
