/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.spec.server.transactiontrace;

import java.util.Map;

/** One component of a transaction trace, as queued to the agent. */
public class TransactionComponentData {
    public static final TransactionComponentData[] kNoCalledComponents = new TransactionComponentData[0];

    private final String componentName;
    private final long startTime;
    private final long duration;
    private final Map<String, String> parameters;

    private TransactionComponentData(String componentName, long startTime, long duration, Map<String, String> parameters) {
        this.componentName = componentName;
        this.startTime = startTime;
        this.duration = duration;
        this.parameters = parameters;
    }

    public static TransactionComponentData createMilliSecTransactionComponentData(String componentName, long startTime,
            long duration, Map<String, String> parameters, TransactionComponentData[] calledComponents) {
        return new TransactionComponentData(componentName, startTime, duration, parameters);
    }

    public String getComponentName() {
        return componentName;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "Transaction component " + componentName + " (" + duration + " ms) " + parameters;
    }
}
