/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.LinkedHashSet;
import java.util.Set;

/** A property whose value is a comma-separated list of strings. */
public abstract class StringSetConfigurationProperty extends ConfigurationProperty {
    public StringSetConfigurationProperty(String name, Set<String> defaultValue, String description, String group,
            boolean hot, boolean secure, IModuleFeedbackChannel feedback, Module module, Object localizer) {
        super(name, defaultValue, description, group, hot, secure, feedback, module, localizer);
    }

    @Override
    protected Object parse(String value) {
        Set<String> values = new LinkedHashSet<String>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                values.add(item.trim());
            }
        }
        return values;
    }
}
