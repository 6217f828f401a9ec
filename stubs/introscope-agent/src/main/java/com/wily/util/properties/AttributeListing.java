/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

/** The parameters a directive gives a tracer. */
public class AttributeListing {
    private final Map<String, String> attributes;

    public AttributeListing(Map<String, String> attributes) {
        this.attributes = new HashMap<String, String>(attributes);
    }

    public String get(String name) {
        return attributes.get(name);
    }
}
