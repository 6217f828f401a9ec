/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/** An agent property whose value the configuration manager hands to set(). */
public abstract class ConfigurationProperty {
    private final String name;
    private final Object defaultValue;

    public ConfigurationProperty(String name, Object defaultValue, String description, String group, boolean hot,
            boolean secure, IModuleFeedbackChannel feedback, Module module, Object localizer) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The value of the property as set() takes it. */
    protected Object parse(String value) {
        return value;
    }

    public abstract void set(Object value);
}
