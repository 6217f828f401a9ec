/*
 * Marks a CXF request context at the start of a trace. It reads the invocation context map from
 * the message passed as parameter 1, finds its RequestContext map, and stores a NEW status and the
 * current time in milliseconds under com.wily.ws keys. Nothing is done at finish or in the stack
 * element hooks. A missing map is logged as a warning and any reflective or cast failure as an
 * error, so the traced call itself continues.
 */
package com.ca.apm.agent.extension.camel.webservice;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class CxfWebServiceClientSettingTracer extends ASingleInstanceTracerFactory {

	public CxfWebServiceClientSettingTracer(IAgent agent, AttributeListing invocationParameters,
			ProbeIdentification probeIdentification, Object tracerFactoryKey) {
		super(agent, invocationParameters, probeIdentification, tracerFactoryKey);
	}

	@Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

	}

	@Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		Object message = invocationData.getInvocationParameterAsObject(1);
		try {
			// The message is queried through its get(Object) method with the CXF invocation
			// context key; a failing reflective call lands in the catch block below.
			Object mapObject = ReflectionUtils.invokeMethodOnObject(message, "get", new Class<?>[] { Object.class },
					new Object[] { "org.apache.cxf.invocation.context" });
			if (mapObject != null) {
				// These casts are unchecked: a value that is not a Map throws ClassCastException
				// when used, and that is logged as an error below.
				Map<Object, Object> invocationContextMap = (Map<Object, Object>) mapObject;
				Map<Object, Object> requestContextMap = (Map<Object, Object>) invocationContextMap
						.get("RequestContext");
				if (requestContextMap != null) {
					// put replaces any status or start time already in the map, so a repeated
					// start on the same request keeps only the latest time.
					requestContextMap.put("com.wily.ws.status", "NEW");
					requestContextMap.put("com.wily.ws.starttime", System.currentTimeMillis());
				} else {
					CamelUtils.getLogger().warn(CamelUtils.getModule(), "CXFSettingTracer:No request context found for web service information");
				}
			} else {
				CamelUtils.getLogger().warn(CamelUtils.getModule(), "CXFSettingTracer:No invocation context found for web service information");
			}
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(), "CXFSettingTracer:Error setting Web Service Client information " + e.getMessage());
			CamelUtils.getLogger().debug(e);
		}
	}

	@Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {
		
		
	}

	@Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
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

	
}
