/*
 * Presents a JSONObject as a Map from String keys to values, along with an ACL inherited from the
 * base object. Reads and writes go straight to the held JSONObject; lookup failures from org.json
 * are swallowed and show up as null or false. keySet, values and entrySet build fresh snapshot
 * collections, so changing them does not change the data. Equality and hashing use the serialized
 * JSON text together with the ACL.
 */
package com.baidu.frontia.base.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontiaDataImpl extends FrontiaObjectImpl implements Cloneable, Map<String, Object> {
    private JSONObject jsonData;

    public FrontiaDataImpl() {
        jsonData = new JSONObject();
    }

    @Deprecated
    public void setData(JSONObject data) {
        // Keeps the given object itself, so later changes to it show through this map.
        jsonData = data;
    }

    public void putAll(JSONObject data) {
        if (data != null) {
            Iterator<String> iterator = data.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    // Copies entry by entry into the existing object, replacing values under the
                    // same key; an entry that cannot be read or stored is skipped.
                    jsonData.put(key, data.get(key));
                } catch (JSONException e) {
                }
            }
        }
    }

    @Deprecated
    public JSONObject getData() {
        return jsonData;
    }

    /**
     * Returns the held object rather than a copy, so edits to the result change this data.
     */
    public JSONObject toJSON() {
        return jsonData;
    }

    @Override
    public void clear() {
        jsonData = new JSONObject();
    }

    private String toKey(Object key) {
        // Non-string keys are looked up by their toString form, so the Integer 1 and the string
        // "1" reach the same entry; a null key would throw here, so callers test for null before
        // calling this.
        return key instanceof String ? (String) key : key.toString();
    }

    @Override
    public boolean containsKey(Object key) {
        boolean result = false;

        if (key != null) {
            String k = toKey(key);
            result = jsonData.has(k);
        }

        return result;
    }

    @Override
    public boolean containsValue(Object value) {
        // A null argument returns false without searching.
        if (value != null) {
            Iterator<String> iterator = jsonData.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();

                Object v;
                try {
                    v = jsonData.get(key);
                    if (v.equals(value)) {
                        return true;
                    }
                } catch (JSONException e) {
                }
            }
        }

        return false;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        Set<Map.Entry<String, Object>> entrySet = new HashSet<Map.Entry<String, Object>>();

        Iterator<String> iterator = jsonData.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();

            Object value;
            try {
                value = jsonData.get(key);

                // Each entry holds its own key and value reference, and setValue on it does not
                // write back to the JSON data.
                entrySet.add(new Entry(key, value));
            } catch (JSONException e) {
            }
        }

        return entrySet;
    }

    @Override
    public Object get(Object key) {
        Object value = null;

        if (key != null) {
            String k = toKey(key);
            try {
                value = jsonData.get(k);
            } catch (JSONException e) {
            }
        }

        return value;
    }

    @Override
    public boolean isEmpty() {
        return jsonData.length() == 0;
    }

    @Override
    public Set<String> keySet() {
        Set<String> keySet = new HashSet<String>();

        Iterator<String> iterator = jsonData.keys();

        while (iterator.hasNext()) {
            keySet.add(iterator.next());
        }

        return keySet;
    }

    @Override
    public Object put(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("key is null");
        }

        Object oldValue = null;

        try {
            // org.json throws for an absent key, which leaves oldValue null.
            oldValue = jsonData.get(key);
        } catch (JSONException e) {
        }

        try {
            // With org.json a null value removes the key instead of storing it; a value it
            // rejects, such as a non-finite number, becomes an IllegalArgumentException.
            jsonData.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("value cannot be added");
        }

        return oldValue;
    }

    @Override
    public void putAll(Map<? extends String, ?> map) {
        if (map != null) {
            for (String key : map.keySet()) {
                // Routes through put, so a null key in the map throws NullPointerException partway
                // through, after earlier entries have been stored.
                put(key, map.get(key));
            }
        }
    }

    @Override
    public Object remove(Object key) {
        Object result = null;

        if (key != null) {
            String k = toKey(key);

            if (jsonData.has(k)) {
                result = jsonData.remove(k);
            }
        }

        return result;
    }

    @Override
    public int size() {
        return jsonData.length();
    }

    @Override
    public Collection<Object> values() {
        Collection<Object> collection = new ArrayList<Object>();

        Iterator<String> iterator = jsonData.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                collection.add(jsonData.get(key));
            } catch (JSONException e) {
            }
        }

        return collection;
    }

    @Override
    public String toString() {
        return jsonData.toString();
    }

    @Override
    public FrontiaDataImpl clone() {
        FrontiaDataImpl dest = (FrontiaDataImpl) super.clone();

        try {
            // Copies the data by serializing and reparsing it, so nested JSON objects are not
            // shared with the original; the ACL copy comes from the base clone.
            dest.jsonData = new JSONObject(jsonData.toString());
        } catch (JSONException e) {
        }

        return dest;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (super.equals(o)) {
            if (o instanceof FrontiaDataImpl) {
                // Besides the ACL check in super, the two data sets must serialize to the same
                // text.
                result = ((FrontiaDataImpl) o).jsonData.toString().equals(jsonData.toString());
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();

        result = result * 31 + jsonData.toString().hashCode();

        return result;
    }

    public static class Entry implements Map.Entry<String, Object> {
        private String key;
        private Object value;

        public Entry(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public Object setValue(Object object) {
            Object oldValue = value;
            value = object;
            return oldValue;
        }
    }
}
