/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

/** One call of a traced method, shared by the tracers of its probes. */
public class InvocationData {
    private final ProbeInformation probeInformation;
    private final Object invocationObject;
    private final Object[] parameters;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private long wallClockStartTime = System.currentTimeMillis();
    private IInvocationDataParameterCallback parameterCallback;
    private Object thrownException;
    private int errorCount;

    public InvocationData(ProbeInformation probeInformation, Object invocationObject, Object[] parameters) {
        this.probeInformation = probeInformation;
        this.invocationObject = invocationObject;
        this.parameters = parameters;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object getInvocationObject() {
        return invocationObject;
    }

    public Object getInvocationParameterAsObject(int index) {
        return parameters[index];
    }

    public int getInvocationParameterCount() {
        return parameters.length;
    }

    public ProbeInformation getProbeInformation() {
        return probeInformation;
    }

    public void storeWallClockStartTime() {
        wallClockStartTime = System.currentTimeMillis();
    }

    public long getWallClockElapsedTime() {
        return System.currentTimeMillis() - wallClockStartTime;
    }

    public void setParameterCallback(IInvocationDataParameterCallback callback) {
        parameterCallback = callback;
    }

    public IInvocationDataParameterCallback getParameterCallback() {
        return parameterCallback;
    }

    public void IParameterizedMethodTracer_setThrownException(Object thrown) {
        thrownException = thrown;
    }

    public Object getThrownException() {
        return thrownException;
    }

    /** Marks this call as one that failed. */
    public void incrementErrorMetric() {
        errorCount++;
    }

    public int getErrorCount() {
        return errorCount;
    }
}
