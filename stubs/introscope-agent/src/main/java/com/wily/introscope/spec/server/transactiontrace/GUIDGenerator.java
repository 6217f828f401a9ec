/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.spec.server.transactiontrace;

import java.util.UUID;

public final class GUIDGenerator {
    private static final GUIDGenerator INSTANCE = new GUIDGenerator();

    public static GUIDGenerator getInstance() {
        return INSTANCE;
    }

    public String generateKey() {
        return UUID.randomUUID().toString();
    }
}
