/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util.properties;

import java.util.Properties;

/** The agent properties. */
public class IndexedProperties extends Properties {
    public IndexedProperties(Properties values) {
        putAll(values);
    }

    public boolean getBooleanProperty(String name) {
        return Boolean.parseBoolean(getProperty(name));
    }
}
