/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;

/**
 * A correlation id made the current thread's: a new one, or one adopted from an incoming header
 * "id[,key=value...]" whose parameters become the thread's incoming cross-process parameters.
 */
public class CorrelationId {
    private final String id;

    public CorrelationId() {
        id = GUIDGenerator.getInstance().generateKey();
        SharedCrossProcessData.current().setCorrelationID(id);
    }

    public CorrelationId(String header) {
        String[] parts = header.split(",");
        id = parts[0];
        SharedCrossProcessData data = SharedCrossProcessData.current();
        data.setCorrelationID(id);
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals > 0) {
                data.paramsIn.put(parts[i].substring(0, equals), parts[i].substring(equals + 1));
            }
        }
    }

    public String getOutgoingCorrelationIdStrippedForHeader() {
        return id;
    }
}
