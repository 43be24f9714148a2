/*
 * Holds read and write permissions for each account plus a public default, packed as two bits
 * each: 0b10 is read and 0b01 is write. An account check ORs the account's own bits with the
 * public bits, so public access always applies. toJSON and createFrom convert to and from a JSON
 * object keyed by each account's ACL name, such as "user:" or "role:" plus the id, and the key
 * "role:*" carries the public bits. Accounts are map keys, so their id-based equality decides
 * which entries merge.
 */
package com.baidu.frontia.base.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontiaACLImpl implements Cloneable {
    private Map<FrontiaAccountImpl, Integer> accountPermissions;
    private int publicPermissions;

    public FrontiaACLImpl() {
        accountPermissions = new HashMap<FrontiaAccountImpl, Integer>();
        publicPermissions = 0b00;
    }

    public void setAccountWritable(FrontiaAccountImpl account, boolean writable) {
        if (account != null) {
            int flag = writable ? 0b01 : 0b00;
            // An account not yet listed starts from no permissions, so setting one bit leaves the
            // other clear.
            int p = accountPermissions.containsKey(account) ? accountPermissions.get(account) : 0b00;
            // Clears the write bit and ORs in the new one, keeping the read bit; for example, a
            // stored 0b10 with writable true becomes 0b11.
            accountPermissions.put(account, (p & ~0b01) | flag);
        }
    }

    public void setAccountReadable(FrontiaAccountImpl account, boolean readable) {
        if (account != null) {
            int flag = readable ? 0b10 : 0b00;
            int p = accountPermissions.containsKey(account) ? accountPermissions.get(account) : 0b00;
            accountPermissions.put(account, (p & ~0b10) | flag);
        }
    }

    public boolean isAccountReadable(FrontiaAccountImpl account) {
        int p = publicPermissions;

        if ((account != null) && accountPermissions.containsKey(account)) {
            // Example: public 0b10 and account 0b01 give p of 0b11, so the account can both read
            // and write.
            p = accountPermissions.get(account) | publicPermissions;
        }

        // Shifting right by one moves the read bit to position zero, and the modulo tests it.
        return (p >> 1) % 2 != 0;
    }

    public boolean isAccountWritable(FrontiaAccountImpl account) {
        int p = publicPermissions;

        if ((account != null) && accountPermissions.containsKey(account)) {
            p = accountPermissions.get(account) | publicPermissions;
        }

        return p % 2 != 0;
    }

    public void setPublicReadable(boolean readable) {
        publicPermissions = (publicPermissions & ~0b10) | (readable ? 0b10 : 0b00);
    }

    public boolean isPublicReadable() {
        return (publicPermissions >> 1) % 2 != 0;
    }

    public void setPublicWritable(boolean writable) {
        publicPermissions = (publicPermissions & ~0b01) | (writable ? 0b01 : 0b00);
    }

    public boolean isPublicWritable() {
        return publicPermissions % 2 != 0;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject dest = new JSONObject();

        // With no account entries, null is returned even when public bits are set, so public-only
        // permissions are not serialized.
        if (accountPermissions.size() != 0) {
            for (FrontiaAccountImpl account : accountPermissions.keySet()) {
                dest.put(account.getACLName(), accountPermissions.get(account));
            }

            dest.put("role:*", publicPermissions);
        } else {
            dest = null;
        }

        return dest;
    }

    public static FrontiaACLImpl createFrom(JSONObject json) throws JSONException {
        FrontiaACLImpl result = null;

        if (json != null) {
            result = new FrontiaACLImpl();

            Iterator<String> iterator = json.keys();

            while (iterator.hasNext()) {
                String name = iterator.next();
                int value = json.getInt(name);

                // A stored value of 3 gives readable and writable, 2 gives readable only, 1 gives
                // writable only, and 0 gives neither.
                boolean writable = value % 2 != 0;
                boolean readable = (value >> 1) % 2 != 0;

                if ("role:*".equals(name)) {
                    result.setPublicReadable(readable);
                    result.setPublicWritable(writable);
                    continue;
                }

                // Names that are not exactly a prefix and an id split by one colon, or whose
                // prefix is neither user nor role, are skipped.
                String[] key = name.split(":");
                FrontiaAccountImpl account = null;

                if (key.length == 2) {
                    if ("user".equals(key[0])) {
                        if (key[1].length() > 0) {
                            account = new FrontiaUserImpl(key[1]);
                        }
                    } else if ("role".equals(key[0])) {
                        if (key[1].length() > 0) {
                            account = new FrontiaRoleImpl(key[1]);
                        }
                    }
                }

                if (account != null) {
                    result.setAccountReadable(account, readable);
                    result.setAccountWritable(account, writable);
                }

            }
        }

        return result;
    }

    @Override
    public FrontiaACLImpl clone() {
        FrontiaACLImpl dest = null;

        try {
            dest = (FrontiaACLImpl) super.clone();

            // The map is copied, but its account keys and Integer values are shared with the
            // original.
            dest.accountPermissions = (HashMap<FrontiaAccountImpl, Integer>) ((HashMap<FrontiaAccountImpl, Integer>) accountPermissions).clone();

        } catch (CloneNotSupportedException e) {
            // If cloning fails, the error is printed and null is returned.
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
                if (o instanceof FrontiaACLImpl) {
                    FrontiaACLImpl acl = (FrontiaACLImpl) o;

                    if (acl.accountPermissions.equals(accountPermissions)
                            && (acl.publicPermissions == publicPermissions)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = 17;

        // Built from the same two fields that equals compares, so equal ACLs hash alike.
        result = result * 31 + accountPermissions.hashCode();

        result = result * 31 + publicPermissions;

        return result;
    }
}
