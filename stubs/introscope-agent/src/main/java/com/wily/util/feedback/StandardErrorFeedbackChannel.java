/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util.feedback;

/** Writes the agent log to standard error; debug lines only when asked for. */
public class StandardErrorFeedbackChannel implements IModuleFeedbackChannel {
    private final boolean debug;

    public StandardErrorFeedbackChannel(boolean debug) {
        this.debug = debug;
    }

    private void log(String level, Object module, Object message) {
        System.err.println("[" + level + "] [" + (module == null ? "Agent" : module) + "] " + message);
    }

    @Override
    public boolean isDebugEnabled(Module module) {
        return debug;
    }

    @Override
    public void debug(Module module, String message) {
        if (debug) {
            log("DEBUG", module, message);
        }
    }

    @Override
    public void debug(String message) {
        debug(null, message);
    }

    @Override
    public void debug(Throwable throwable) {
        debug(null, String.valueOf(throwable));
    }

    @Override
    public void info(Module module, String message) {
        log("INFO", module, message);
    }

    @Override
    public void info(String message) {
        info(null, message);
    }

    @Override
    public void warn(Module module, String message) {
        log("WARN", module, message);
    }

    @Override
    public void error(Module module, String message) {
        log("ERROR", module, message);
    }

    @Override
    public void error(String message) {
        error(null, message);
    }

    @Override
    public void error(Throwable throwable) {
        error(null, String.valueOf(throwable));
    }
}
