/*
 * Unit tests for the stored-object model classes, with no server involved: ACL flags and their
 * JSON form, FrontiaDataImpl as a Map, file metadata, equality and cloning, account validity, and
 * the JSON that FrontiaUserQueryImpl builds. ACL JSON maps an account name such as user:42 or
 * role:admin to a number, and the public entry is role:*. The assertions show that read is worth 2
 * and write 1, so both together give 3.
 */
package com.baidu.frontia.base.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredObjectTest {

    @Test
    public void permissionsPerAccountAndPublic() throws Exception {
        FrontiaACLImpl acl = new FrontiaACLImpl();
        FrontiaUserImpl user = new FrontiaUserImpl("42");
        acl.setAccountReadable(user, true);
        acl.setPublicWritable(true);

        assertTrue(acl.isAccountReadable(user));
        // Account lookup goes by value, so a new user object with the same id finds the same
        // entry.
        assertTrue(acl.isAccountReadable(new FrontiaUserImpl("42")));
        assertFalse(acl.isAccountReadable(new FrontiaRoleImpl("other")));
        assertTrue(acl.isPublicWritable());
        assertFalse(acl.isPublicReadable());
        // The public entry allows what the account's own entry doesn't: write is public, so an
        // account that holds no write flag of its own can write.
        assertTrue(acl.isAccountWritable(new FrontiaRoleImpl("other")));

        acl.setAccountWritable(user, true);
        acl.setPublicReadable(true);
        // Setting the same flag twice leaves it set.
        acl.setPublicReadable(true);
        assertTrue(acl.isPublicReadable());
        assertTrue(acl.isAccountReadable(user));
        acl.setPublicWritable(false);
        assertFalse(acl.isPublicWritable());
        acl.setAccountWritable(user, false);
        assertFalse(acl.isAccountWritable(user));
        // user:42 ends up readable but not writable, which serializes as 2.
        assertEquals(2, acl.toJSON().getInt("user:42"));
    }

    @Test
    public void aclToAndFromServerJson() throws Exception {
        FrontiaACLImpl acl = new FrontiaACLImpl();
        acl.setAccountReadable(new FrontiaRoleImpl("admin"), true);
        acl.setAccountWritable(new FrontiaRoleImpl("admin"), true);
        acl.setPublicReadable(true);

        JSONObject json = acl.toJSON();
        // Read and write together give 3 for the role, and public read alone gives 2 under role:*.
        assertEquals(3, json.getInt("role:admin"));
        assertEquals(2, json.getInt("role:*"));
        FrontiaACLImpl back = FrontiaACLImpl.createFrom(json);
        // Parsing the JSON back gives an ACL equal to the original, public flag included.
        assertEquals(acl, back);
        assertTrue(back.isPublicReadable());

        FrontiaObjectImpl object = new FrontiaObjectImpl();
        object.setACLsByJSON(new JSONObject("{\"user:7\":1,\"group:x\":3,\"role:\":3}"));
        assertEquals(1, object.getACL().toJSON().length() - 1);
        // The value 1 is the write bit, so user:7 comes back writable.
        assertTrue(object.getACL().isAccountWritable(new FrontiaUserImpl("7")));
        // A null JSON clears the ACL rather than leaving the old one in place.
        object.setACLsByJSON(null);
        assertNull(object.getACL());
        // An ACL with no entries serializes to null, not to an empty object.
        assertNull(new FrontiaACLImpl().toJSON());
    }

    @Test
    public void dataIsAMapOverJson() {
        FrontiaDataImpl data = new FrontiaDataImpl();
        // put returns the previous value, which is null the first time, as Map requires.
        assertNull(data.put("a", 1));
        assertEquals(1, data.put("a", 2));
        data.putAll(Collections.singletonMap("b", "x"));
        assertEquals(2, data.get("a"));
        assertNull(data.get("missing"));
        assertTrue(data.containsKey("b"));
        assertTrue(data.containsValue("x"));
        // No null value was stored, so containsValue(null) is false.
        assertFalse(data.containsValue(null));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), data.keySet());
        assertEquals(2, data.values().size());
        assertEquals(2, data.entrySet().size());
        assertEquals("x", data.remove("b"));
        assertNull(data.remove("b"));
        // toJSON reflects the removal: only a remains.
        assertEquals("{\"a\":2}", data.toJSON().toString());
        data.clear();
        assertTrue(data.isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void dataRefusesWhatJsonCannotHold() {
        // JSON cannot hold NaN, so put rejects it when it is stored.
        new FrontiaDataImpl().put("n", Double.NaN);
    }

    @Test
    public void fileMetadata() {
        FrontiaFileImpl file = new FrontiaFileImpl();
        // With no modify time set, getModifyTime is the epoch, time 0.
        assertEquals(0, file.getModifyTime().getTime());
        // The modify time is given in milliseconds and read back unchanged.
        file.setModifyTime(1400000000000L);
        file.setNativePath("/sdcard/a.txt");
        file.setRemotePath("/apps/a.txt");
        file.setMD5("d41d8cd98f00b204e9800998ecf8427e");
        file.setSize(12);
        file.setIsDir(true);
        assertEquals(1400000000000L, file.getModifyTime().getTime());
        assertTrue(file.isDir());
    }

    @Test
    public void copiesAreEqualAndIndependent() {
        FrontiaACLImpl acl = new FrontiaACLImpl();
        acl.setAccountReadable(new FrontiaUserImpl("1"), true);

        FrontiaFileImpl file = new FrontiaFileImpl();
        file.setRemotePath("/a");
        file.setACL(acl);
        FrontiaFileImpl fileCopy = file.clone();
        assertEquals(file, fileCopy);
        assertEquals(file.hashCode(), fileCopy.hashCode());
        // Changing the copy's ACL makes the two differ, so the copy does not share the original's
        // ACL object.
        fileCopy.getACL().setPublicReadable(true);
        assertNotEquals(file, fileCopy);
        // Putting the original ACL back and then changing the size shows that size also takes part
        // in equality.
        fileCopy.setACL(acl);
        fileCopy.setSize(1);
        assertNotEquals(file, fileCopy);

        FrontiaDataImpl data = new FrontiaDataImpl();
        data.put("k", "v");
        FrontiaDataImpl dataCopy = data.clone();
        assertEquals(data, dataCopy);
        assertEquals(data.hashCode(), dataCopy.hashCode());
        // Changing the copy leaves the original's value untouched.
        dataCopy.put("k", "w");
        assertEquals("v", data.get("k"));

        // Equality goes by id alone, so a user and a role with the same id are equal.
        assertEquals(new FrontiaUserImpl("9"), new FrontiaRoleImpl("9"));
        assertNotEquals(new FrontiaUserImpl("9"), new FrontiaUserImpl("8"));
        // "Aa" and "BB" share a hash code.
        assertNotEquals(new FrontiaUserImpl("Aa"), new FrontiaUserImpl("BB"));
        assertEquals(new FrontiaObjectImpl(), new FrontiaObjectImpl());
        FrontiaObjectImpl object = new FrontiaObjectImpl();
        object.setACL(acl);
        // An object with an ACL still equals its clone.
        assertEquals(object, object.clone());
    }

    @Test
    public void accounts() {
        FrontiaUserImpl user = new FrontiaUserImpl("42");
        assertEquals("user:42", user.getACLName());
        assertEquals(IFrontiaAccountImpl.Type.USER, user.getType());
        // A user without an access token is not valid.
        assertFalse(user.isValid());
        user.setAccessToken("token");
        // Expiry is compared in seconds: now + 3600 makes the user valid, and now - 3600 makes it
        // invalid again.
        long now = System.currentTimeMillis() / 1000;
        user.setExpiresIn(now + 3600);
        assertTrue(user.isValid());
        user.setExpiresIn(now - 3600);
        assertFalse(user.isValid());
        // A user's requester is built from its access token rather than its id, while a role's is
        // built from its id.
        assertEquals("user:token", user.getRequester());

        FrontiaRoleImpl role = new FrontiaRoleImpl("admin");
        assertEquals("role:admin", role.getACLName());
        assertEquals("role:admin", role.getRequester());
        assertEquals("admin", role.getName());
        assertEquals(IFrontiaAccountImpl.Type.ROLE, role.getType());
        assertTrue(role.isValid());
        // A role with an empty id is not valid.
        assertFalse(new FrontiaRoleImpl("").isValid());
        role.addMember(new FrontiaUserImpl("1"));
        // The duplicate user is kept once, so three adds give two members.
        role.addMember(new FrontiaUserImpl("1"));
        role.addMember(new FrontiaRoleImpl("ops"));
        assertEquals(2, role.getMembers().size());
    }

    @Test
    public void userQueryCriteria() throws Exception {
        FrontiaUserQueryImpl query = new FrontiaUserQueryImpl();
        query.nameStartsWith("li");
        query.sexEqual(1);
        FrontiaUserQueryImpl other = new FrontiaUserQueryImpl();
        other.idEqual("7");
        // Two conditions on one query join under $and, or wraps that with the other query under
        // $or, and not wraps everything under $not. sex goes out as the string "1", while user_id
        // goes out as the number 7.
        query.or(other).not();

        assertEquals(new JSONObject("{\"$not\":{\"$or\":[{\"$and\":[{\"username\":"
                + "{\"$startsWith\":\"li\"}},{\"sex\":\"1\"}]},{\"user_id\":7}]}}").toString(),
                query.toString());
        FrontiaUserQueryImpl platform = new FrontiaUserQueryImpl();
        platform.platformNotEqual("qq");
        // A not-equal condition serializes as $ne under the field name.
        assertEquals("{\"media_type\":{\"$ne\":\"qq\"}}", platform.toJSONObject().toString());
    }

    @Test(expected = NumberFormatException.class)
    public void userQueryRefusesAnIdThatIsNoNumber() {
        // idEqual parses the id as a number, so a non-numeric id throws.
        new FrontiaUserQueryImpl().idEqual("abc");
    }
}
