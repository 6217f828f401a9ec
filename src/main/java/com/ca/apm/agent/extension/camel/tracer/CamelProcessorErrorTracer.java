package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class CamelProcessorErrorTracer extends MethodThrewErrorReportingTracer implements IInvocationDataParameterCallback {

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
    public CamelProcessorErrorTracer(IAgent agent, AttributeListing namedParameters, ProbeIdentification probeIdentification, Object instance) {
        super(agent, namedParameters, probeIdentification, instance);
    }

    /**
     * Simply overrides the qualifyingExceptionWasThrown method of the super class. If this class can find an execption in the
     * org.apache.camel.Exchange object, it will get that exception, set it as the InvocationData's exception and return true. If no
     * exceptions were found from Exchange object, pass core to the super class to pass judgement.
     * 
     * @param data
     * @return true/false
     */
    @Override
    protected boolean qualifyingExceptionWasThrown(InvocationData data) {
        Object obj = data.getInvocationParameterAsObject(0);/*
                                                             * 0 is the index position of the 1st argument of the process(Exchange) method
                                                             */
        if (obj != null)
            try {
                Object thrown = ReflectionUtils.invokeMethodOnObject(obj, "getException", new Class[0], new Object[0]);
                if (thrown != null) {
                    data.IParameterizedMethodTracer_setThrownException(thrown);
                    return true; /* Short-circuit to skip needlessly checking the thrown exception */
                }
            } catch (Exception e) {
                CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "CamelProcessorErrorTracer:Error in getting the exception from exchange object: " + e.getMessage());
                CamelUtils.getLogger().debug(e);
            }
        /* No exception found in the Exchange object, so use the default implementation */
        return (super.qualifyingExceptionWasThrown(data));
    }

    /**
     * Overrides the constructErrorMessage method of the super class. If this class can find an execption in the org.apache.camel.Exchange
     * object, it will get that exception and construct the error message based on that exception and return it otherwise pass control to the
     * super class.
     * 
     * @param data
     * @return String
     */
    @Override
    protected String constructErrorMessage(InvocationData data) {
        String msg;
        Object obj = data.getInvocationParameterAsObject(0);
        if (obj != null) { /*
                            * 0 is the index position of the 1st argument of the process(Exchange) method To get an exception use the
                            * method getException() on the org.apache.camel.Exchange object
                            */
            try {
                Object thrown = ReflectionUtils.invokeMethodOnObject(obj, "getException", new Class[0], new Object[0]);
                if (thrown != null) {
                    Exception exc = ((Exception) thrown);
                    msg = exc.getClass().getName() + ": " + exc.getMessage();
                    return msg;
                }
            } catch (Exception ae) {
                CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "CamelProcessorErrorTracer:Error analyzing Exchange for exceptions: " + ae.getMessage());
                CamelUtils.getLogger().debug(ae);
            }
        }
        /* No exception found in the Exchange object, so fall back to the default implementation */
        return super.constructErrorMessage(data);
    }

    /**
     * Overrides the ITracer_finishTrace() method. Reports the error metric and an error snapshot only when a qualifying exception
     * was found.
     */
    public void ITracer_finishTrace(int index, InvocationData data) {
        /* Only report the error if it's a qualifying error for this tracer */
        if (qualifyingExceptionWasThrown(data)) {
            /* OK, set up the partial error message */
            String errorMessage = constructErrorMessage(data);
            /* Increment the error metric */
            incrementErrorMetric(data);
            try {
                if (data != null) {
                    if (errorMessage != null) {
                        /* Then report the error */
                        constructAndSendErrorSnapshot(data, errorMessage);
                    }
                    data.incrementErrorMetric();
                }
            } catch (Exception ex) {
                CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "Failed in ITracer_finishTrace of CamelProcessorErrorTracer:" + ex.getMessage());
            }
        }
    }
    
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map) {
        try {
			
            Object processLabel = CamelUtils.analyzeProcessLabel(data);
            if (processLabel != null) {
                map.put("ProcessName", processLabel);
                Object processFuncLabel = CamelUtils.analyzeProcessFunction(data);
	            if (processFuncLabel != null)
	                map.put("ProcessFunction", processFuncLabel);
            }
		} catch (Exception e) {
	        CamelUtils.getLogger().error(CamelUtils.getModule(),"CamelProcessorErrorTracer:Error in IInvocationDataParameterCallback_addParameters: " + e.getMessage());
	        CamelUtils.getLogger().debug(e);
		}	
    }
}
