// Stand-in for the host's bundled JSON library: hands on to org.json, so that objects and arrays
// nested in parsed text are instances of these classes too.
package com.atlassian.json.jsonorg;

import java.util.Iterator;

import org.json.JSONTokener;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        this(new Tokener(source));
    }

    JSONObject(JSONTokener tokener) {
        super(tokener);
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * Null when the key is missing or its value is no object.
     */
    @Override
    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONObject put(String key, int value) {
        super.put(key, value);
        return this;
    }

    /**
     * The keys, as keys() gives them.
     */
    public Iterator<String> iterator() {
        return keys();
    }

    public boolean isJSONObject() {
        return true;
    }

    /**
     * Builds nested objects and arrays as the classes of this package.
     */
    static class Tokener extends JSONTokener {
        Tokener(String source) {
            super(source);
        }

        @Override
        public Object nextValue() {
            char c = nextClean();
            back();
            if (c == '{') {
                return new JSONObject(this);
            }
            if (c == '[') {
                return new JSONArray(this);
            }
            return super.nextValue();
        }
    }
}
