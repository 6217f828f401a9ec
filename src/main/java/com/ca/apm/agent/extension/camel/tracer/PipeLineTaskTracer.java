/*
 * Closes a Camel 3 route when its pipeline task finishes. It works with PipelineTracerV3, which
 * pushes route entries onto the exchange's CamelContext and increments their concurrent-invocation
 * counters. On start, the task's reflected "index" field is saved in the invocation data; on
 * finish it is read again, and the route is closed only if the index has not grown past the saved
 * value. Closing pops the top route entry and reports concurrency, response time, response and
 * error metrics for it, and also under the "Child Routes" path of a differently named parent that
 * remains. With 3.x trace support on, a popped nested route is also queued on the agent as its own
 * transaction component.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelContext;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PipeLineTaskTracer  extends ASingleInstanceTracerFactoryHC {


	/**
	 * Name of the reflected task field, and also the invocation-data key under which its value at
	 * start is kept for comparison in finishTrace.
	 */
	public final static String INDEX="index";
	private final IAgent agent;
	/**
	 * Read once from the agent property; when true, nested routes produce a queued transaction
	 * component through createTrace.
	 */
	boolean support3xTrace;
	/**
	 * Camel major version captured at construction; ITracerFactory_isShutoff turns the factory off
	 * for any value other than 3.
	 */
	int version;


	public PipeLineTaskTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object tracedObject) {
		super(agent, parameters, probeIdentification, tracedObject);
		this.agent = agent;
		this.support3xTrace = agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.camel.3.x.trace.support");
		this.version = CamelUtils.getVersion();
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int traceChannelNumber,
			IStackElement stackElementAtStart) {


	}

	@Override
	public void ITracer_startTrace(int traceChannelNumber, InvocationData data) {
		Object task = data.getInvocationObject();
		try {
			// The index may be an Integer or an AtomicInteger; a null field value or any other
			// type stores 0. If reflection throws, nothing is stored and only a log entry is
			// written.
			Object index = ReflectionUtils.getFieldValueOfObject(task
					.getClass(), task, INDEX);
			int num = 0;
			if (index != null) {
				if (index instanceof Integer)
					num = ((Integer) index).intValue();
				else if (index instanceof AtomicInteger)
					num = ((AtomicInteger) index).get();
			}
			data.put(INDEX, num);
		} catch (Exception ex) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),
					"error getting processor index: " + ex.getMessage());
			CamelUtils.getLogger().debug(ex);
		}

	}

	/**
	 * Needs a CamelContext on the exchange holding at least one route entry, otherwise nothing is
	 * reported. Elapsed time comes from the popped entry: a start of 1000 and an eventTime of 1250
	 * record 250 ms.
	 */
	private void updateData(Object exchange, long eventTime)
	{
		CamelContext camelcontext = ExchangeHelper.getCamelContext(exchange);
		if(camelcontext == null)
			return;
		CamelContext.Routeinfo routeInfo = camelcontext.popTop();
		if(routeInfo == null)
			return;
		reportMetrics(routeInfo.getMetricPath(), eventTime-routeInfo.getStartTime(), camelcontext.getException() != null);
		// Checked after the pop, so only a nested route with a caller still below it gets its own
		// component; a top-level route leaves length 0.
		if(this.support3xTrace && camelcontext.length() >= 1)
			createTrace(camelcontext,routeInfo,eventTime,camelcontext.getException());

		// After the pop, the top entry is the caller. Child-route metrics are skipped when the
		// caller has the same name as the finished route.
		CamelContext.Routeinfo parentRouteInfo = camelcontext.peek();
		if(parentRouteInfo != null && !(parentRouteInfo.getName().equals(routeInfo.getName())))
			reportMetrics(parentRouteInfo.getMetricPath() +"|"+"Child Routes" +"|"+routeInfo.getName(), eventTime-routeInfo.getStartTime(), camelcontext.getException() != null);



		// Cleared so that an error already counted for this route is not counted again for the
		// route popped next.
		camelcontext.setException(null);

	}
	@Override
	public void ITracer_finishTrace(int traceChannelNumber, InvocationData data) {

		long eventTime = System.currentTimeMillis();
		Object task = data.getInvocationObject();
		int num = 0;
		try {
			Object index = ReflectionUtils.getFieldValueOfObject(task
					.getClass(), task, INDEX);
			if (index != null) {
				if (index instanceof Integer)
					num = ((Integer) index).intValue();
				else if (index instanceof AtomicInteger)
					num = ((AtomicInteger) index).get();
				// The saved start value is unboxed here. If the current index is larger, for
				// example saved 2 and now 3, this finish returns without popping or reporting
				// anything.
				int old = (Integer) data.get(INDEX);
				if(old < num)
					return;
			}
		} catch (Exception ex) {
			// The exception is logged and not rethrown, so a failed index check still falls
			// through to createMetrics and closes the route.
			CamelUtils.getLogger().error(CamelUtils.getModule(),
					"error getting processor index: " + ex.getMessage());
			CamelUtils.getLogger().debug(ex);
		}
		createMetrics(task,eventTime);

	}
	/**
	 * Reads the task's "exchange" field by reflection; if that fails, the exchange stays null and
	 * updateData is still called with it.
	 */
	private void createMetrics(Object task, long eventTime)
	{ Object exchange = null;
	try {
		exchange = ReflectionUtils
				.getFieldValueOfObject(task.getClass(),
						task, "exchange");

	} catch (Exception ex) {
		CamelUtils.getLogger().error(CamelUtils.getModule(),
				"error creating metrics: " + ex.getMessage());
		CamelUtils.getLogger().debug(ex);
	}
	updateData(exchange,eventTime);

	}

	@Override

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {

		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {

		return this.version!=3;
	}

	@Override
	public void doOnStartTrace(int traceChannelNumber, IStackElement stackable, ITransactionElement transaction) {
		// not needed
	}

	@Override
	public void doOnEndTrace(int traceChannelNumber, IStackElement stackElementAtStart,
			ITransactionElement transaction) {



		// not needed
	}

	/**
	 * Each metric name is the given path, a colon and a label. Concurrent Invocations is
	 * decremented here to balance the increment PipelineTracerV3 makes when the route starts. The
	 * elapsed time is narrowed to int for the average.
	 */
	private void reportMetrics(String routeName, long elapsedTime,
			boolean hasError) {

		getDataAccumulatorFactory()
				.safeGetIntegerFluctuatingCounterDataAccumulator(
						routeName + ":" + "Concurrent Invocations")
				.IIntegerFluctuatingCounterDataAccumulator_decrement();

		getDataAccumulatorFactory()
				.safeGetIntegerAverageDataAccumulator(
						routeName + ":" + "Average Response Time (ms)")
		.IIntegerAggregatingDataAccumulator_recordDataPoint((int) elapsedTime);

		getDataAccumulatorFactory()
				.safeGetLongIntervalCounterDataAccumulator(
						routeName + ":" + "Responses Per Interval")
		.ILongIntervalCounterDataAccumulator_addSingleIncident();
		if (hasError) {
			getDataAccumulatorFactory()
					.safeGetLongIntervalCounterDataAccumulator(
							routeName + ":" + "Errors Per Interval")
			.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}

	}



	/**
	 * Builds a millisecond component that spans from the route's start time to eventTime, is named
	 * by the route's metric path and has no called components. Its parameters carry the
	 * cross-process correlation id, the route's own trace id and the trace id of the entry now on
	 * top as the caller. The caller id is an empty string when no entry remains. An exception,
	 * when given, is cast to Exception to read its message.
	 */
	private void createTrace(CamelContext camelcontext, CamelContext.Routeinfo routeInfo, long eventTime, Object exception)
	{
		long starttime = routeInfo.getStartTime();
		long duration = eventTime - starttime;
		String componentName = routeInfo.getMetricPath();
		SharedCrossProcessData sharedcrossprocessdata = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
		String corid = sharedcrossprocessdata.getCorrelationID();
		String txntraceid = routeInfo.getTtid();
		String callertxntraceid = camelcontext.peek() != null?camelcontext.peek().getTtid():"";
		Map<String,String> param = new HashMap();
		if(exception != null)
			param.put("Error Message",((Exception) exception).getMessage());

		param.put("Trace Type","Normal");
		param.put("CorCrossProcessData",corid);
		param.put("TxnTraceId",txntraceid);
		if(callertxntraceid!=null)
			param.put("CallerTxnTraceId",callertxntraceid);
		TransactionComponentData result = TransactionComponentData.createMilliSecTransactionComponentData(componentName, starttime, duration, param, TransactionComponentData.kNoCalledComponents);
		// When trace support is on, PipelineTracerV3 starts no blame point for nested routes; this
		// queued event records them instead.
		agent.IAgent_queueEvent(result);
	}
}
