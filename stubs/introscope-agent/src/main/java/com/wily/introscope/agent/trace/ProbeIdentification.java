/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace;

/** A traced method of one class, with the metric name template its directive gives. */
public class ProbeIdentification {
    private final String probeClassName;
    private final String methodName;
    private final String metricName;

    public ProbeIdentification(String probeClassName, String methodName, String metricName) {
        this.probeClassName = probeClassName;
        this.methodName = methodName;
        this.metricName = metricName;
    }

    public String getProbeClassName() {
        return probeClassName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMetricName() {
        return metricName;
    }
}
