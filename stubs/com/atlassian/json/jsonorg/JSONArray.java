// Stand-in for the host's bundled JSON library: hands on to org.json.
package com.atlassian.json.jsonorg;

import org.json.JSONTokener;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    JSONArray(JSONTokener tokener) {
        super(tokener);
    }
}
