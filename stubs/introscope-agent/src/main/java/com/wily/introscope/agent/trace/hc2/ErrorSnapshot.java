/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace.hc2;

import java.util.Map;

/** An error snapshot queued to the agent. */
public class ErrorSnapshot {
    private final String componentName;
    private final String message;
    private final Map<String, Object> parameters;

    public ErrorSnapshot(String componentName, String message, Map<String, Object> parameters) {
        this.componentName = componentName;
        this.message = message;
        this.parameters = parameters;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "Error snapshot " + componentName + ": " + message + " " + parameters;
    }
}
