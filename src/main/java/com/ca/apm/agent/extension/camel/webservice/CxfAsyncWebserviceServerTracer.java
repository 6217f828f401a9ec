/*
 * Measures asynchronous CXF server calls in Camel by inspecting a continuation passed as
 * invocation parameter 1. When the continuation is new, start adds one to the agent's Concurrent
 * Invocations counter and to atomicInvocations. When it is resumed, start restores correlation
 * from the exchange's CorID property, and finish records the response time and responses per
 * interval while lowering both counts. Exceptions from the reflective calls inside the try blocks
 * are caught and logged.
 */
package com.ca.apm.agent.extension.camel.webservice;

import com.ca.apm.agent.extension.camel.tracer.ExchangeHelper;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class CxfAsyncWebserviceServerTracer extends ASingleInstanceTracerFactory {
	/**
	 * Tracer-local count of calls that have been counted as started but not yet finished. It gates
	 * the decrement of the agent's counter in reportExitMetrics.
	 */
	private AtomicInteger atomicInvocations = new AtomicInteger(0);
	
	protected static final Module kModule = CamelUtils.getModule();
	private static IModuleFeedbackChannel logger = CamelUtils.getLogger();

	public CxfAsyncWebserviceServerTracer(IAgent agent, AttributeListing invocationParameters,
			ProbeIdentification probeIdentification, Object tracerFactoryKey) {
		super(agent, invocationParameters, probeIdentification, tracerFactoryKey);
	}

	@Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // Unlike startTrace, no null check is made here, so a null continuation goes straight to
        // ExchangeHelper.isResumed. Metrics are reported only for a resumed continuation.
        Object continuation = invocationData.getInvocationParameterAsObject(1);
		try {
			if (ExchangeHelper.isResumed(continuation)) {
				if (logger.isDebugEnabled(kModule)) {
					logger.debug(kModule, "invoking CI decrement : " + atomicInvocations.get());
				}
                reportExitMetrics(invocationData);
				if (logger.isDebugEnabled(kModule)) {
					logger.debug(kModule, "returned from CI decrement : " + atomicInvocations.get());
				}
				
			}
		} catch (Exception e) {
			logger.error(kModule, "ASyncCXFServerTracer:Error reporting Web Service metrics: " + e.getMessage());
			logger.debug(e);
		}
	}

	@Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        Object continuation = invocationData.getInvocationParameterAsObject(1);
        // Stored before the state checks, so it is set on every call whether or not metrics
        // follow.
        invocationData.storeWallClockStartTime();
        try {
            if (continuation != null && ExchangeHelper.isNew(continuation)) {
                if (logger.isDebugEnabled(kModule)) {
                    logger.debug(kModule, "invoking CI increment : " + atomicInvocations.get());
                }
                reportEntryMetrics(invocationData);
                if (logger.isDebugEnabled(kModule)) {
                    logger.debug(kModule, "returned from CI increment : " + atomicInvocations.get());
                }
            }
            else if (continuation != null && ExchangeHelper.isResumed(continuation)) {
                // On resume, the continuation's getObject yields the Camel exchange, whose
                // properties carry the correlation to restore.
                Object camelExchange = ReflectionUtils.invokeMethodOnObject(continuation, "getObject", new Class<?>[0], new Object[0]);
                doCorrelation(camelExchange);
            }
		} catch (Exception e) {
			logger.error(kModule, "ASyncCXFServerTracer:Error reporting Web Service metrics: " + e.getMessage());
			logger.debug(e);
		}
	}

    private void doCorrelation(Object exchange) {
        try {
            // Any reflection failure is caught here and logged with its own message, rather than
            // by startTrace.
            Object result = ReflectionUtils.invokeMethodOnObject(exchange, "getProperty", new Class<?>[] { String.class }, new Object[] { "CorID" });
            handleInboundCorrelation(result);
        } catch (Exception e) {
            logger.error(kModule, "ASyncCXFServerTracer:Error reading correlation information from exchange: " + e.getMessage());
            logger.debug(e);
        }
    }

    private void handleInboundCorrelation(Object result) {
        if (result != null) {
            // A non-String property throws ClassCastException, which doCorrelation logs. split
            // drops trailing empty strings, so a value made only of commas gives an empty array
            // and no correlation, while "a,b" gives "a" as the id.
            String[] resultArray = ((String) result).split(",");
            String correlationId = resultArray.length > 0 ? resultArray[0] : null;
            if (correlationId != null) {
                SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache();
                // A CorrelationId is built from the whole property value only when the cached id
                // is absent or differs from the first comma field. For example, a cached "a" and a
                // property "a,b" skip it.
                if (crossProcessData.getCorrelationID() == null || !crossProcessData.getCorrelationID().equals(correlationId)) {
                    new CorrelationId((String) result);
                }
            }
        }
    }

    private void reportExitMetrics(InvocationData invocationData) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String componentName = formatParameterizedName(invocationData);
        Object continuation = invocationData.getInvocationParameterAsObject(1);
		if (continuation != null) {
			Object camelExchange = ReflectionUtils.invokeMethodOnObject(continuation, "getObject",
					new Class<?>[0], new Object[0]);
			if (camelExchange != null) {
				// Elapsed time runs from the exchange's creation, not from the wall-clock start
				// stored in startTrace. For example, created at 1000 ms and finished at 1250 ms
				// records 250.
				long timeSpent = 0;
				// Camel 3 exposes creation as a long from getCreated, while other versions keep a
				// Date in the CamelCreatedTimestamp property. A null result from either path
				// throws NullPointerException, which finishTrace catches and logs.
				if (isVersionThree()) {
					long createdTime = (Long) ReflectionUtils.invokeMethodOnObject(camelExchange, "getCreated",
							new Class<?>[0], new Object[0]);
					timeSpent = System.currentTimeMillis() - createdTime;
				} else {
					Date creationDate = (Date) ReflectionUtils.invokeMethodOnObject(camelExchange, "getProperty",
							new Class<?>[] { String.class }, new Object[] { "CamelCreatedTimestamp" });
					timeSpent = System.currentTimeMillis() - creationDate.getTime();
				}
				// getAndUpdate returns the old count and lowers it only when it is positive. With
				// 2 it becomes 1 and all three metrics are reported; with 0 it stays 0 and nothing
				// is recorded, so an exit without a matching entry never decrements Concurrent
				// Invocations.
				if (atomicInvocations.getAndUpdate(invocations -> invocations > 0 ? invocations - 1 : invocations) > 0) {
					getDataAccumulatorFactory()
							.safeGetIntegerFluctuatingCounterDataAccumulator(
									componentName + ":" + "Concurrent Invocations")
							.IIntegerFluctuatingCounterDataAccumulator_decrement();
					getDataAccumulatorFactory()
							.safeGetIntegerAverageDataAccumulator(
									componentName + ":" + "Average Response Time (ms)")
							.IIntegerAggregatingDataAccumulator_recordDataPoint((int) timeSpent);
					getDataAccumulatorFactory()
							.safeGetLongIntervalCounterDataAccumulator(
									componentName + ":" + "Responses Per Interval")
							.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
			}
		}
    }
        
	private void reportEntryMetrics(InvocationData invocationData) {
		String componentName = formatParameterizedName(invocationData);
		if (logger.isDebugEnabled(kModule)) {
			logger.debug(kModule, "concurrent invocations of " + componentName + "  incrementing from : "
					+ atomicInvocations.get());
		}
		// Both counts rise together here, and reportExitMetrics lowers them together under the
		// same componentName from formatParameterizedName.
		getDataAccumulatorFactory()
				.safeGetIntegerFluctuatingCounterDataAccumulator(
						componentName + ":" + "Concurrent Invocations")
				.IIntegerFluctuatingCounterDataAccumulator_increment();
		atomicInvocations.getAndIncrement();
		if (logger.isDebugEnabled(kModule)) {
			logger.debug(kModule, "concurrent invocations of " + componentName + "  incremented to : "
					+ atomicInvocations.get());
		}
	}

	@Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {

	}

	@Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {

	}

	@Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
    public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Only a version of exactly 3 selects the getCreated path in reportExitMetrics; every other
	 * value reads the timestamp property.
	 */
	public boolean isVersionThree() {
		int version = CamelUtils.getVersion();
		return version == 3;
	}
}
