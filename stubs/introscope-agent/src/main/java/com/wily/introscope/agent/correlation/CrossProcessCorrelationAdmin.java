/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.correlation;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

public final class CrossProcessCorrelationAdmin {
    private CrossProcessCorrelationAdmin() {
    }

    public static SharedCrossProcessData getCrossProcessCorrelationCache() {
        return SharedCrossProcessData.current();
    }

    public static String getTransactionIdFromCacheForSnapshot(InvocationData data) {
        return SharedCrossProcessData.current().getTransactionId();
    }
}
