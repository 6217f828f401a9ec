/*
 * Turns the agent's loaded probes into bytecode advice. install ORs every probe into one type
 * matcher and one method matcher, then retransforms matching classes so that each non-abstract
 * matched method runs Hooks on entry and exit. Hooks call the static enter and exit, which pass
 * the call to the stored agent and hand the invocation it returns back to exit. A thread-local
 * flag keeps the agent's own calls from being traced. A second call to install throws.
 */
package com.ca.apm.agent.extension.camel.example;

import static net.bytebuddy.matcher.ElementMatchers.hasDescriptor;
import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.none;
import static net.bytebuddy.matcher.ElementMatchers.not;

import com.wily.introscope.agent.Agent;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * Does the agent's instrumentation part: every method that a loaded directive names reports its entry and exit,
 * with its object and arguments, to the stand-in agent, as the real agent's probes would.
 */
public final class ProbeInstaller {

    /**
     * Set once by install and read by every hook, which can reach only static members.
     */
    private static Agent agent;
    /**
     * Non-null while this thread is inside the agent, so nested traced calls are skipped.
     */
    private static final ThreadLocal<Boolean> IN_AGENT = new ThreadLocal<>();

    private ProbeInstaller() {
    }

    public static synchronized void install(Agent started) {
        if (agent != null) {
            throw new IllegalStateException("probes are installed already");
        }
        agent = started;
        // Starts from none() so each probe can be OR-ed in; with no probes, no class is
        // transformed.
        ElementMatcher.Junction<TypeDescription> types = none();
        ElementMatcher.Junction<MethodDescription> methods = none();
        for (Agent.Probe probe : started.getProbes()) {
            // Inheriting probes match any subtype of the named class, the others only that exact
            // class.
            types = types.or(probe.inherits ? hasSuperType(named(probe.className)) : named(probe.className));
            methods = methods.or(named(probe.methodName).and(hasDescriptor(probe.descriptor)));
        }
        // Methods are not paired with their probe's type: a name and descriptor from any probe are
        // advised in every matched type.
        ElementMatcher.Junction<MethodDescription> traced = methods.and(not(isAbstract()));
        // Retransformation without format changes lets already loaded classes get advice, which
        // only adds code to method bodies.
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .ignore(nameStartsWith("net.bytebuddy.").or(nameStartsWith("com.wily.")).or(nameStartsWith("java.")))
                .type(types)
                .transform((builder, type, loader, module, domain) -> builder.visit(Advice.to(Hooks.class).on(traced)))
                .installOn(ByteBuddyAgent.install());
    }

    /** Entry of a traced method; calls made by the tracers themselves are not traced. */
    public static Object enter(Class<?> type, String method, String descriptor, Object self, Object[] arguments) {
        // Returning null here also makes the paired exit do nothing.
        if (IN_AGENT.get() != null) {
            return null;
        }
        IN_AGENT.set(Boolean.TRUE);
        try {
            return agent.enter(type, method, descriptor, self, arguments);
        } finally {
            IN_AGENT.remove();
        }
    }

    public static void exit(Object invocation, Throwable thrown) {
        if (invocation == null || IN_AGENT.get() != null) {
            return;
        }
        IN_AGENT.set(Boolean.TRUE);
        try {
            agent.exit((Agent.Invocation) invocation, thrown);
        } finally {
            IN_AGENT.remove();
        }
    }

    /**
     * The advice code is copied into each traced method, so it only calls the public static
     * methods.
     */
    static final class Hooks {
        @Advice.OnMethodEnter
        static Object enter(@Advice.Origin Class<?> type, @Advice.Origin("#m") String method, @Advice.Origin("#d") String descriptor,
                @Advice.This(optional = true) Object self, @Advice.AllArguments Object[] arguments) {
            return ProbeInstaller.enter(type, method, descriptor, self, arguments);
        }

        /**
         * With onThrowable, exit also runs when the method throws; on a normal return, thrown is
         * null.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void exit(@Advice.Enter Object invocation, @Advice.Thrown Throwable thrown) {
            ProbeInstaller.exit(invocation, thrown);
        }
    }
}
