/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {
    public AgentNotAvailableException(String message) {
        super(message);
    }
}
