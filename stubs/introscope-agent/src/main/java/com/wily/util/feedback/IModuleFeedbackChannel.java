/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
    boolean isDebugEnabled(Module module);

    void debug(Module module, String message);

    void debug(String message);

    void debug(Throwable throwable);

    void info(Module module, String message);

    void info(String message);

    void warn(Module module, String message);

    void error(Module module, String message);

    void error(String message);

    void error(Throwable throwable);
}
