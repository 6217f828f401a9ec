/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * The correlation id, transaction id and cross-process parameters of the current thread; a new correlation id
 * starts a new transaction.
 */
public class SharedCrossProcessData {
    private static final ThreadLocal<SharedCrossProcessData> CURRENT = new ThreadLocal<SharedCrossProcessData>() {
        @Override
        protected SharedCrossProcessData initialValue() {
            return new SharedCrossProcessData();
        }
    };

    private String correlationID;
    private String transactionId = GUIDGenerator.getInstance().generateKey();
    final Map<String, String> paramsIn = new HashMap<String, String>();
    private final Map<String, String> paramsOut = new HashMap<String, String>();

    public static SharedCrossProcessData current() {
        return CURRENT.get();
    }

    public String getCorrelationID() {
        return correlationID;
    }

    void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
        transactionId = GUIDGenerator.getInstance().generateKey();
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getStringParamIn(String key) {
        return paramsIn.get(key);
    }

    public void addParamOut(String key, String value) {
        paramsOut.put(key, value);
    }

    public Map<String, String> getParamsOut() {
        return paramsOut;
    }
}
