/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util.properties.hot;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Registers properties and applies their current value from the agent properties. */
public class ConfigurationManager {
    private final Properties properties;
    private final List<ConfigurationProperty> registered = new ArrayList<ConfigurationProperty>();

    public ConfigurationManager(Properties properties) {
        this.properties = properties;
    }

    public void add(ConfigurationProperty property) {
        add(property, true);
    }

    public synchronized void add(ConfigurationProperty property, boolean applyNow) {
        registered.add(property);
        String value = properties.getProperty(property.getName());
        property.set(value == null ? property.getDefaultValue() : property.parse(value));
    }

    public synchronized List<ConfigurationProperty> getRegistered() {
        return new ArrayList<ConfigurationProperty>(registered);
    }
}
