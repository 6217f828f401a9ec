/*
 * Builds a metric name by replacing the "{RestUrl}" token in a name template with the path of an
 * intercepted Restlet request. INameFormatter_format copies the name into a per-thread builder,
 * looks for each placeholder and, when it finds one, calls getRestletRequestUrl. That method reads
 * the first invocation argument's original reference through reflection in getReferenceUrl and
 * strips the host part. The resulting path is cached in the invocation data under "RestletUrl",
 * and errors are logged rather than thrown.
 */
package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * Formats the name of a restlet request with its URL.
 */
public class RestletNameFormatter implements INameFormatter {
	
    /**
     * Each entry's array index is the case value used in the switch in INameFormatter_format, so a
     * new token needs both a matching constant and a case.
     */
    private static final String[] PLACEHOLDERS = { "{RestUrl}"};
    private static final int PLACEHOLDER_REST_REQUEST_URL = 0;
    
    public RestletNameFormatter(IAgent agent) {
	}

	// cache the resource safe String builder in a thread local variable to avoid
	// creating it every time.
	private static ThreadLocal<Object> nameFormatterBuilder = CamelUtils
			.getNameFormatterString();
    /**
     * {@inheritDoc}
     */
    @Override
    public void unload() {
		// Clears the builder only for the calling thread.
		nameFormatterBuilder.remove();
    }
	    
    /**
     * {@inheritDoc}
     */
    @Override
    public String INameFormatter_format(String name, InvocationData data) {
        // Stays null when name is null or formatting throws, so the caller receives null in those
        // cases.
        String result = null;
        if (name != null) {
            try {
				StringBuilder metricBldr = (StringBuilder) nameFormatterBuilder
						.get();
				// Overwrites whatever an earlier call on this thread left in the reused builder.
				metricBldr.replace(0, metricBldr.length(), name);
                for(int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
                    // A name without the token is returned unchanged; for example, "Restlet|Call"
                    // comes back as is.
                    if (index >= 0) {
                        switch(placeholder) {
                        case PLACEHOLDER_REST_REQUEST_URL:
                        	String destination = getRestletRequestUrl(data);
                            // Reassigned because the replaced text is taken from what
                            // CamelUtils.replaceAll returns.
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], destination);
                            break;
                        }
                    }
                }
                result = metricBldr.toString();
            } catch (Exception ex) {
            	CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "RestletNameFormatter:Error in formatting the Rest Url" + ex.getMessage());
            	CamelUtils.getLogger().debug(ex);
            } 
        }
        return result;
    }
    
    
    /**
     * gives remaining part of the  URL to be appended to hostname
     * @param data invocation data
     * @return String
     */
    private String getRestletRequestUrl(InvocationData data) {
    	String requestUrl = null;
    	// Requires more than one invocation argument even though only the first is read; with one
    	// or none, the URL is null.
    	if(data.getInvocationParameterCount() > 1) {
    		Object restletRequest = data.getInvocationParameterAsObject(0);
    		Object requestObj =  data.get("RestletUrl");
    		if(requestObj == null) {
    			try {
    				if(restletRequest != null) {
    					requestUrl = getReferenceUrl(restletRequest);
    					if(requestUrl != null) {
    						// Only a found URL is cached, so a failed lookup is retried on the
    						// next call with the same data.
    						data.put("RestletUrl", requestUrl);
    					}
    				}
    			}
    			catch(Exception ex) {
    				CamelUtils.getLogger().error(CamelUtils.getModule(),
                            "RestletNameFormatter:Error in getRestletRequestUrl" + ex.getMessage());
    				CamelUtils.getLogger().debug(ex);
    			}
    		}
    		else {
    			requestUrl = (String) requestObj;
    		}
    	}
    	return requestUrl;
    }
    
    /**
     * Finds reference url corresponding to the object and returns the intectepted part of it
     * 
     * @param restletRequest restlet request
     * @return String
     */
    private String getReferenceUrl(Object restletRequest) {
    	String requestUrl = null;
    	String hostRefUrl = null;
    	try {
    		Object referenceObj = ReflectionUtils.invokeMethodOnObject(restletRequest, "getOriginalRef", new Class[0], new Object[0]);
    		if(referenceObj !=null ) {
    			Object referenceUrl = ReflectionUtils.invokeMethodOnObject(referenceObj, "getIdentifier", new Class[0], new Object[0]);
    			Object hostRef = ReflectionUtils.invokeMethodOnObject(referenceObj, "getHostIdentifier", new Class[0], new Object[0]);
    			if(referenceUrl != null) {
    				requestUrl =  (String) referenceUrl ;
    				if(hostRef != null) {
    					hostRefUrl =  (String) hostRef ;
    					requestUrl = hostRefUrl.length() > 0 ?requestUrl.substring(hostRefUrl.length()): requestUrl;
    				}
    			}
    			
    		}
    	}
    	catch (Exception ex) {
    		CamelUtils.getLogger().error(CamelUtils.getModule(),
                    "RestletNameFormatter:Error in getReferenceUrl" + ex.getMessage());
    		CamelUtils.getLogger().debug(ex);
    	}
		// Null when there is no original reference or identifier, or when reflection throws.
		return requestUrl;
    	
    }	
    

}
