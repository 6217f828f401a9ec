/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.StandardErrorFeedbackChannel;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in agent: it keeps the agent properties, metrics and queued events, loads probe directives, and
 * calls the tracers of each probe when the host reports a traced method's entry and exit.
 */
public class Agent implements IAgent {
    private final IndexedProperties properties;
    private final IModuleFeedbackChannel feedback;
    private final ConfigurationManager configurationManager;
    private final DataAccumulatorFactory dataAccumulatorFactory = new DataAccumulatorFactory();
    private final List<Object> events = new CopyOnWriteArrayList<Object>();
    private final Map<String, String> tracerClasses = new HashMap<String, String>();
    private final Map<String, Map<String, String>> tracerParameters = new HashMap<String, Map<String, String>>();
    private final List<Probe> probes = new ArrayList<Probe>();
    private final ConcurrentMap<String, ASingleInstanceTracerFactory> tracers = new ConcurrentHashMap<String, ASingleInstanceTracerFactory>();

    /** Starts the agent with these agent properties; AgentShim hands it out from then on. */
    public Agent(Properties values) {
        properties = new IndexedProperties(values);
        feedback = new StandardErrorFeedbackChannel(properties.getBooleanProperty("introscope.agent.log.debug"));
        configurationManager = new ConfigurationManager(properties);
        AgentShim.setAgent(this);
    }

    @Override
    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    @Override
    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    @Override
    public Object IAgent_getStringLocalizer() {
        return null;
    }

    @Override
    public IndexedProperties IAgent_getIndexedProperties() {
        return properties;
    }

    @Override
    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
        return dataAccumulatorFactory;
    }

    @Override
    public void IAgent_queueEvent(Object event) {
        events.add(event);
    }

    public List<Object> getEvents() {
        return events;
    }

    /**
     * A traced method named by a directive, on its class or, with inherits, on every class that extends it. An
     * inherits probe is matched against the class of the traced object when there is one, so that it also reaches a
     * method that the class inherits from a superclass traced through another probe.
     */
    public static class Probe {
        public final String className;
        public final String methodName;
        public final String descriptor;
        public final boolean inherits;
        final String tracerName;
        final String metricName;

        Probe(String className, String method, String tracerName, String metricName, boolean inherits) {
            this.className = className;
            this.methodName = method.substring(0, method.indexOf('('));
            this.descriptor = method.substring(methodName.length());
            this.tracerName = tracerName;
            this.metricName = metricName;
            this.inherits = inherits;
        }

        boolean matches(Class<?> type, String method, String methodDescriptor) {
            if (!methodName.equals(method) || !descriptor.equals(methodDescriptor)) {
                return false;
            }
            for (Class<?> c = type; c != null; c = inherits ? c.getSuperclass() : null) {
                if (c.getName().equals(className) || inherits && implementsNamed(c, className)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean implementsNamed(Class<?> type, String name) {
            for (Class<?> c : type.getInterfaces()) {
                if (c.getName().equals(name) || implementsNamed(c, name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Loads the directive kinds SetTracerClassMapping, SetTracerParameter, TraceOneMethodWithParametersOfClass and ...IfInherits. */
    public void loadDirectives(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String kind = line.substring(0, line.indexOf(':'));
            String[] words = line.substring(kind.length() + 1).trim().split("\\s+", kind.equals("SetTracerParameter") ? 3 : 4);
            if (kind.equals("SetTracerClassMapping")) {
                tracerClasses.put(words[0], words[1]);
            } else if (kind.equals("SetTracerParameter")) {
                if (!tracerParameters.containsKey(words[0])) {
                    tracerParameters.put(words[0], new HashMap<String, String>());
                }
                tracerParameters.get(words[0]).put(words[1], words[2]);
            } else if (kind.startsWith("TraceOneMethodWithParameters")) {
                probes.add(new Probe(words[0], words[1], words[2], words[3].replace("\"", ""), kind.endsWith("IfInherits")));
            } else {
                throw new IOException("Unknown directive: " + line);
            }
        }
    }

    public List<Probe> getProbes() {
        return probes;
    }

    /** A call in progress: its invocation data and the tracers started on it. */
    public static class Invocation {
        public final InvocationData data;
        final List<ASingleInstanceTracerFactory> started = new ArrayList<ASingleInstanceTracerFactory>();

        Invocation(InvocationData data) {
            this.data = data;
        }
    }

    /** Reports the entry of a traced method of the declaring class: starts the tracers of its probes, in directive order. */
    public Invocation enter(Class<?> declaringClass, String methodName, String descriptor, Object invocationObject, Object[] arguments) {
        Invocation invocation = null;
        for (int i = 0; i < probes.size(); i++) {
            Probe probe = probes.get(i);
            Class<?> type = probe.inherits && invocationObject != null ? invocationObject.getClass() : declaringClass;
            ASingleInstanceTracerFactory tracer = probe.matches(type, methodName, descriptor)
                    ? tracer(i + " " + declaringClass.getName(), probe, declaringClass, invocationObject) : null;
            if (tracer == null || tracer.ITracerFactory_isShutoff()) {
                continue;
            }
            if (invocation == null) {
                invocation = new Invocation(new InvocationData(new ProbeInformation(tracer.getProbeIdentification(), this), invocationObject, arguments));
            }
            try {
                tracer.ITracer_startTrace(0, invocation.data);
                invocation.started.add(tracer);
            } catch (RuntimeException e) {
                feedback.error("Tracer " + probe.tracerName + " failed to start: " + e);
            }
        }
        return invocation;
    }

    private ASingleInstanceTracerFactory tracer(String key, Probe probe, Class<?> declaringClass, Object invocationObject) {
        ASingleInstanceTracerFactory tracer = tracers.get(key);
        if (tracer == null) {
            Map<String, String> parameters = tracerParameters.get(probe.tracerName);
            try {
                tracer = (ASingleInstanceTracerFactory) Class.forName(tracerClasses.get(probe.tracerName))
                        .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                        .newInstance(this, new AttributeListing(parameters == null ? new HashMap<String, String>() : parameters),
                                new ProbeIdentification(declaringClass.getName(), probe.methodName, probe.metricName), invocationObject);
            } catch (ReflectiveOperationException | RuntimeException e) {
                feedback.error("Cannot create tracer " + probe.tracerName + ": " + e);
                return null;
            }
            ASingleInstanceTracerFactory existing = tracers.putIfAbsent(key, tracer);
            tracer = existing == null ? tracer : existing;
        }
        return tracer;
    }

    /**
     * Reports the exit of the call, with what it threw: finishes its tracers in reverse order and queues the
     * parameters a tracer's parameter callback adds, as a transaction component.
     */
    public void exit(Invocation invocation, Throwable thrown) {
        if (invocation == null) {
            return;
        }
        InvocationData data = invocation.data;
        if (thrown != null) {
            data.IParameterizedMethodTracer_setThrownException(thrown);
        }
        for (int i = invocation.started.size() - 1; i >= 0; i--) {
            try {
                invocation.started.get(i).ITracer_finishTrace(0, data);
            } catch (RuntimeException e) {
                feedback.error("Tracer failed to finish: " + e);
            }
        }
        IInvocationDataParameterCallback callback = data.getParameterCallback();
        if (callback != null) {
            Map<Object, Object> parameters = new TreeMap<Object, Object>();
            callback.IInvocationDataParameterCallback_addParameters(data, parameters);
            Map<String, String> values = new TreeMap<String, String>();
            for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
                values.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
            IAgent_queueEvent(TransactionComponentData.createMilliSecTransactionComponentData(probe.getProbeClassName() + "."
                    + probe.getMethodName(), 0, data.getWallClockElapsedTime(), values, TransactionComponentData.kNoCalledComponents));
        }
    }

    /** Prints every metric with its value, then the queued events. */
    public void print(PrintStream out) {
        for (Map.Entry<String, DataAccumulator> metric : dataAccumulatorFactory.getMetrics().entrySet()) {
            out.println(metric.getKey() + " = " + metric.getValue().getValue());
        }
        for (Object event : events) {
            out.println(event);
        }
    }
}
