/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util.feedback;

public class Module {
    private final String name;

    public Module(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
