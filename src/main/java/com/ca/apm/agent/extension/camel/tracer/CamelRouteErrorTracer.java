package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Error tracer that takes the exception from the Exchange passed as the first argument. It reports
 * only when the second argument's simple class name is one of the allowed callback classes.
 */
public class CamelRouteErrorTracer extends MethodThrewErrorReportingTracer implements IInvocationDataParameterCallback {

	private Set<String> allowedCallBack = new HashSet<String>();
	
	/**
	 * Implemented constructor
	 * 
	 * @param agent
	 *            This parameter is the running agent.
	 * @param namedParameters
	 *            This parameter is used to hold the instance parameter values in a runtime probe builder.
	 * @param probeIdentification
	 *            This parameter is used to hold probe information in a runtime probe builder.
	 * @param instance
	 *            The deployed tracer instance.
	 */
	public CamelRouteErrorTracer(IAgent agent, AttributeListing namedParameters, ProbeIdentification probeIdentification, Object instance) {
		super(agent, namedParameters, probeIdentification, instance);
		// The allowed names are copied once at construction, so later changes to the source
		// collection do not affect this tracer.
		allowedCallBack.addAll(CamelUtils.getAllowedCallBackClasses());
	}

	/**
	 * Simply overrides the qualifyingExceptionWasThrown method of the super class. If this class can find an exception in the
	 * org.apache.camel.Exchange object, it will get that exception, set it as the InvocationData's exception and return true. If no exceptions
	 * were found from Exchange object, pass core to the super class to pass judgement.
	 * 
	 * @param data
	 * @return true/false
	 */
	@Override
	protected boolean qualifyingExceptionWasThrown(InvocationData data) {
		Object obj = data.getInvocationParameterAsObject(0);/*
												 * 0 is the index position of the 1st argument of the process(Exchange) method
												 */
		if (obj != null) {
			try {
				// Called through reflection, so this class has no compile-time dependency on the
				// Camel Exchange type.
				Object thrown = ReflectionUtils.invokeMethodOnObject(obj, "getException", new Class[0], new Object[0]);
				if (thrown != null) {
					// Stores the Exchange's exception on the invocation data so that the
					// superclass's error reporting uses it.
					data.IParameterizedMethodTracer_setThrownException(thrown);
					return true;
				}
			} catch (Exception e) {
				CamelUtils.getLogger().error(CamelUtils.getModule(),
										 "CamelRouteErrorTracer:Error in getting the exception from exchange object: " + e.getMessage());
				CamelUtils.getLogger().debug(e);
			}
		}

		// A null first argument, a null exception or a reflection failure all leave the decision
		// to the superclass.
		return (super.qualifyingExceptionWasThrown(data));
	}

	/**
	 * Overrides the constructErrorMessage method of the super class. If this class can find an exception in the org.apache.camel.Exchange
	 * object, it will get that exception and construct the error message based on that exception and return it otherwise pass control to the
	 * super class.
	 * 
	 * @param data
	 * @return String
	 */
	@Override
	protected String constructErrorMessage(InvocationData data) {
		Object obj = data.getInvocationParameterAsObject(0); 
		if (obj != null) { /*
							 * 0 is the index position of the 1st argument of the process(Exchange) method To get an exception use the method
							 * getException() on the org.apache.camel.Exchange object
							 */
			try {
				Object thrown = ReflectionUtils.invokeMethodOnObject(obj, "getException", new Class[0], new Object[0]);
				if (thrown != null) {
					// A thrown object that is not an Exception causes a ClassCastException. It is
					// caught below, and the message falls back to the superclass.
					Exception exc = ((Exception) thrown);
					return exc.getClass().getName() + ": " + exc.getMessage();
				}
			} catch (Exception ae) {
				CamelUtils.getLogger().error(CamelUtils.getModule(),
										 "CamelExchangeException:Error analyzing Exchange for exceptions: " + ae.getMessage());
				CamelUtils.getLogger().debug(ae);
			}
		}
		/* No exception found in the Exchange object, so fall back to the default implementation */
		return super.constructErrorMessage(data);
	}

	/**
	 * Overrides the ITracer_finishTrace() method. Reports the error metric and an error snapshot only when a qualifying exception
	 * was found and the callback argument is one of the allowed callback classes.
	 */
	@Override
	public void ITracer_finishTrace(int index, InvocationData data) {
		/* Only report the error if it's a qualifying error for this tracer */
		if (qualifyingExceptionWasThrown(data)) {

			// The invocation object is used only in the debug log below.
			Object invocationObject = data.getInvocationObject();
			// Index 1 is the callback argument. With fewer than two arguments the callback is
			// null, and nothing is reported.
			Object callback = (data.getInvocationParameterCount() > 1 ? data.getInvocationParameterAsObject(1)	: null);
			// Matching is by simple class name, so classes in different packages that share a
			// simple name are treated alike.
			if ((callback != null)	&& (allowedCallBack.contains(callback.getClass().getSimpleName()))) {

				if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) 
					CamelUtils.getLogger().debug(CamelUtils.getModule(),
												 "CamelRouteErrorTracer:Invocation object in ITracer_finishTrace:"+ invocationObject.getClass().getName());

				if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) 
					CamelUtils.getLogger().debug(CamelUtils.getModule(),"CamelRouteErrorTracer:Callback in ITracer_finishTrace:"+ callback.getClass().getName());

				/* OK, We got the error */
				String errorMessage = constructErrorMessage(data);
				/* Increment the error metric */
				incrementErrorMetric(data);
				constructAndSendErrorSnapshot(data, errorMessage);
				data.incrementErrorMetric();
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map) {
		try {
			// Adds RouteId to the parameters attached to the error data. A null route id is left
			// out, and any exception is logged with the map left unchanged.
			Object routeId = CamelUtils.getRouteFromUnitOfWork(data);
			if (routeId != null) {
				map.put("RouteId", routeId);
			}
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),
										 "CamelRouteErrorTracer:Error analyzing Exchange for exceptions: " + e.getMessage());
			CamelUtils.getLogger().debug(e);
		}
	}

}
