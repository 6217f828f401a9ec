/*
 * Builds metric names for CXF web service calls by filling the {servicename}, {operationname} and
 * {Request-Reply} placeholders in a name template. INameFormatter_format copies the template into
 * a per-thread StringBuilder and checks for each placeholder in array order. It calls the matching
 * lookup only when that placeholder is present. The lookups read the traced call's parameter 0 as
 * the exchange and parameter 1 as the continuation, using reflection. In the non-version-3 path,
 * getServiceName stores the binding operation's name in the invocation data under QNAME, and
 * getOperation reuses it; this works because the service placeholder is handled before the
 * operation placeholder.
 */
package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * formats the name of camel cxf service.
 */
public class CxfWebServiceServerNameFormatter implements INameFormatter {
	
	private static final String GET_BINDING_OPERATION_INFO = "getBindingOperationInfo";
	private static final String GET_BINDING = "getBinding";
	private static final String GET_BINDING_INFO = "getBindingInfo";
	private static final String GET_SERVICE = "getService";
	private static final String GET_NAME = "getName";
	private static final String GET_NAMESPACE_URI = "getNamespaceURI";
	private static final String GET_LOCAL_PART = "getLocalPart";
	private static final String Q_NAME = "QNAME";
    /**
     * Array positions must match the PLACEHOLDER_ constants, since the switch picks the lookup by
     * index; this order also makes the service lookup, which may cache QNAME, run before the
     * operation lookup.
     */
    private static final String[] PLACEHOLDERS = { "{servicename}", "{operationname}", "{Request-Reply}"};
    private static final String IS_NEW = "isNew";
    private static final String IS_RESUMED = "isResumed";
    public static final int PLACEHOLDER_SERVICE_NAME = 0;
    public static final int PLACEHOLDER_OPERATION_NAME = 1;
    public static final int PLACEHOLDER_PRODUCER_PROCESSING_TYPE = 2;
    // cache the resource safe String builder in a thread local variable to avoid
	// creating it every time.
	private static ThreadLocal<Object> nameFormatterBuilder = CamelUtils
			.getNameFormatterString();
    /**
     * {@inheritDoc}
     */
    @Override
    public void unload() {
		// ThreadLocal.remove clears only the calling thread's builder; builders held by other
		// threads are left in place.
		nameFormatterBuilder.remove();
    }
    public CxfWebServiceServerNameFormatter(IAgent agent) {
	}

	    
    /**
     * {@inheritDoc}
     */
    @Override
    public String INameFormatter_format(String name, InvocationData data) {
        String result = null;
        if (name != null) {
            try {
				// The per-thread builder is reused across calls instead of allocating one each
				// time; the cast expects CamelUtils to supply a StringBuilder.
				StringBuilder metricBldr = (StringBuilder) nameFormatterBuilder
						.get();
				// Overwrites whatever the previous call on this thread left, so the buffer holds
				// exactly the template, for example "WS|{servicename}|{operationname}".
				metricBldr.replace(0, metricBldr.length(), name);
                for(int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
                    // A single indexOf decides whether the lookup runs at all, so a template
                    // without this placeholder costs no reflection.
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
                    if (index >= 0) {
                        switch(placeholder) {
                        case PLACEHOLDER_SERVICE_NAME:
                        	String serviceName = getServiceName(data);
                            // The builder returned by CamelUtils.replaceAll is the one used for
                            // later placeholders and for the result.
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], serviceName);
                            break;
                        case PLACEHOLDER_OPERATION_NAME:
                        	String operationName = getOperation(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], operationName);
                            break;
                        case PLACEHOLDER_PRODUCER_PROCESSING_TYPE:
                        	String requestReply = getProducerProcessingType(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder],  requestReply);
                            break;
                        }
                    }
                }
                result = metricBldr.toString();
            } catch (Exception ex) {
            	CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "CxfWebServiceServerNameFormatter:Error in formatting the Cxf Server Url" + ex.getMessage());
            	CamelUtils.getLogger().debug(ex);
            } 
        }
        return result;
    }

    /**
     *  Gives service name corresponding to service
     * @param data invocation data
     * @return service name, or "default" if it cannot be determined
     */
    public String getServiceName(InvocationData data) {
        // Every reflective step below is guarded by a null check on the previous one, so a missing
        // link at any point leaves "default".
        Object exchange = data.getInvocationParameterAsObject(0);
        String service = "default";
        try {
        	// Version 3 walks binding, binding info, service and then its name; other versions use
        	// the namespace URI of the binding operation's name instead.
        	if(CamelUtils.getVersion()==3){
				 Object binding = ReflectionUtils.invokeMethodOnObject(exchange, GET_BINDING, new Class[0], new Object[0]);
	                Object bindingInfo = binding != null ? ReflectionUtils.invokeMethodOnObject(binding, GET_BINDING_INFO, new Class[0], new Object[0]) : null;
	                Object serviceObject = bindingInfo != null ? ReflectionUtils.invokeMethodOnObject(bindingInfo, GET_SERVICE, new Class[0], new Object[0]) : null;
	                Object serviceName = serviceObject != null ? ReflectionUtils.invokeMethodOnObject(serviceObject, GET_NAME, new Class[0], new Object[0]) : null;
	                service = serviceName == null? service : CamelUtils.formatToBeResourceSafe(serviceName.toString());
			}
			else {
				//for versions other than 3
				Object operationInfo = ReflectionUtils.invokeMethodOnObject(exchange, GET_BINDING_OPERATION_INFO, new Class[0], new Object[0]);
				 Object qName =  operationInfo != null ? ReflectionUtils.invokeMethodOnObject(operationInfo, GET_NAME, new Class[0], new Object[0]) : null;
				if (qName != null) {
					// Caching the name lets getOperation, called later in the same format pass,
					// skip its two reflective calls.
					data.put(Q_NAME, qName);
				}
				Object serviceObject = qName != null ? ReflectionUtils.invokeMethodOnObject(qName, GET_NAMESPACE_URI, new Class[0], new Object[0]) : null;
				if(serviceObject != null) {
					 // A non-String namespace would throw ClassCastException here; the catch below
					 // then returns "default".
					 service = (String) serviceObject ;
			         service = CamelUtils.formatToBeResourceSafe(service);
			        }
			}
        }
        catch(Exception e) {
        	// Failures are logged rather than rethrown, so a bad lookup still yields a usable name
        	// segment.
        	CamelUtils.getLogger().error( CamelUtils.getModule(), "CxfWebServiceServerNameFormatter:Error analyzing Web Service Name " + e.getMessage());
        	CamelUtils.getLogger().debug( e);
        }
        return service;
    }
    
    /**
     *  Gives operator name  corresponding to service
     * @param data invocation data
     * @return operation name, or "default" if it cannot be determined
     */
    public String getOperation(InvocationData data) {
        Object exchange = data.getInvocationParameterAsObject(0);
        // In the version 3 path getServiceName caches nothing, so this is null and the operation
        // info is looked up here instead.
        Object qNameObject = data.get(Q_NAME);
        String operation = "default";
        try {
        	if(qNameObject == null) {
				Object operationInfo = ReflectionUtils.invokeMethodOnObject(exchange, GET_BINDING_OPERATION_INFO, new Class[0], new Object[0]);
	            qNameObject =  operationInfo == null ? null :  ReflectionUtils.invokeMethodOnObject(operationInfo, GET_NAME, new Class[0], new Object[0]);
			}
	         
	        Object operationObject = qNameObject != null ? ReflectionUtils.invokeMethodOnObject(qNameObject, GET_LOCAL_PART, new Class[0], new Object[0]) : null;
	        // If the local part is missing, the result stays "default".
	        if(operationObject != null) {
	        	operation = (String) operationObject;
	        	operation = CamelUtils.formatToBeResourceSafe(operation);
	        }
        }
        catch(Exception e) {
        	CamelUtils.getLogger().error( CamelUtils.getModule(), "CxfWebServiceServerNameFormatter:Error analyzing Web Service Operation " + e.getMessage());
        	CamelUtils.getLogger().debug( e);
        }
        return operation;
    }
    
    
   /**
    * Gives request/Reply Processing information
    * @param data invocation data
    * @return "Request", "Reply" or an empty string
    */
    private String getProducerProcessingType(InvocationData data) {
    	String requestReply = "";
        // isNew is checked first, so a continuation that reports both new and resumed is labelled
        // "Request".
        Object continuation = data.getInvocationParameterAsObject(1);
        try {
            if(isNew(continuation)) {
                requestReply = "Request";
            } else if( isResumed(continuation)) {
                requestReply = "Reply";
            } else {
            	// With neither flag set, the empty string is returned, so the placeholder is
            	// replaced by nothing.
            	CamelUtils.getLogger().error( CamelUtils.getModule(), "CxfWebServiceServerNameFormatter:Web Service request which is not new or resumed");
            }
        } catch (Exception e) {
        	CamelUtils.getLogger().error( CamelUtils.getModule(), "CxfWebServiceServerNameFormatter:Error reporting Web Service metrics: "  + e.getMessage());
        	CamelUtils.getLogger().debug( e);
        }
        return requestReply;
    }

    private boolean isResumed(Object continuation) {
        boolean resumed = false;
        try {
            // If the reflective call returns null, unboxing throws NullPointerException; that is
            // caught here, so the status reads as false.
            resumed = (Boolean) ReflectionUtils.invokeMethodOnObject(continuation, IS_RESUMED, new Class[0], new Object[0]);
        } catch (Exception e) {
        	CamelUtils.getLogger().error( CamelUtils.getModule(), "CxfWebServiceServerNameFormatter:Failed to get contination status");
        }
        
        return resumed;
    }

    private boolean isNew(Object continuation) {
        boolean isNew = false;
        try {
            // The same rule holds here: any failure, including a null result, yields false.
            isNew = (Boolean) ReflectionUtils.invokeMethodOnObject(continuation, IS_NEW, new Class[0], new Object[0]);
        } catch (Exception e) {
        	CamelUtils.getLogger().error( "CxfWebServiceServerNameFormatter:Failed to get contination status");
        }
        
        return isNew;
    }
}
