/*
 * Reaches Camel exchange and HTTP request objects only through reflection, so no compile-time
 * Camel types are needed. Two agent objects live on the exchange as properties:
 * "CamelWilyRouteObj", holding the route node list and first route, and
 * "CamelWilyCamelContextObj", holding the CamelContext of inserted routes. getWilyRouteObject and
 * insertRouteIntoContext create them on first use, while getCamelContext only reads.
 * DefaultChannelTracer calls getWilyRouteObject and updateRouteNodeOnExchange at route start and
 * getRouteNodeLinkedListFromExchange at finish. Most helpers catch and log every exception and
 * return null or false; getHTTPExchangeProperty and storeTimeInExchange pass reflection exceptions
 * to the caller.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelContext;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.ca.apm.agent.extension.camel.util.CamelWilyRouteObject;
import com.ca.apm.agent.extension.camel.util.RouteInfo;
import com.ca.apm.agent.extension.camel.util.RouteNodeLinkedList;
import com.wily.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.wily.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;

/**
 * Helper class to get various objects/valuea from Exchange
 *
 */
public class ExchangeHelper {
    private static final String GET_REQUEST_FIELDS = "getRequestFields";
    private static final String ADD_REQUEST_HEADER = "addRequestHeader";

    /**
     * Taken from CamelUtils once, when the class loads.
     */
    protected static final Module kModule = CamelUtils.getModule();

    /**
     * Throws so the class cannot be instantiated, not even reflectively; all members are static.
     */
    private ExchangeHelper() {
        throw new IllegalStateException("Exchange Helper class");
    }

    /**
     * Calls getRequestFields() and then getStringField(key) on its result; a non-String field
     * value makes the cast throw ClassCastException.
     */
    public static String getHTTPExchangeProperty(final Object exchangeObject, final String key)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final Object httpFieldsObject = ReflectionUtils.invokeMethodOnObject(exchangeObject, GET_REQUEST_FIELDS,
                new Class[]{}, new Object[]{});
        return (String) ReflectionUtils.invokeMethodOnObject(httpFieldsObject, "getStringField",
                new Class[]{String.class}, new Object[]{key});
    }

    /**
     * The time is written as a decimal string header, so 1500 becomes "1500".
     */
    public static void storeTimeInExchange(final Object exchangeObject, final String headerAgentTimeKeyName, final long date)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ReflectionUtils.invokeMethodOnObject(exchangeObject, ADD_REQUEST_HEADER, new Class[]{String.class, String.class},
                new Object[]{headerAgentTimeKeyName, Long.toString(date)});
    }

    /**
     * Unlike storeTimeInExchange, failures are logged and swallowed, so the header may silently be
     * missing.
     */
    public static void setExchangeCorrId(final Object httpFieldsObject, final String key, final String value) {
        try {
            ReflectionUtils.invokeMethodOnObject(httpFieldsObject, ADD_REQUEST_HEADER, new Class[]{String.class, String.class},
                    new Object[]{key, value});
        } catch (final Exception e) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in Setting corrleation Id in object");
            CamelUtils.getLogger().debug(e);
        }
    }

    /**
     * Any failure gives false, including a null result, whose unboxing throws inside the try.
     */
    public static boolean isResumed(Object continuation) {
    	boolean resumed = false;
    	try {
			resumed = ((Boolean)ReflectionUtils.invokeMethodOnObject(continuation, "isResumed", new Class[]{}, new Object[]{})).booleanValue();
		} catch (Exception e) {
			 CamelUtils.getLogger().error(kModule, "ExchangeHelper:Error reading is resumed information: " + e.getMessage());
			 CamelUtils.getLogger().debug(e);
		}
    	return resumed;
    }
    
    /**
     * Same pattern as isResumed: false on any failure or null result.
     */
    public static boolean isNew(Object continuation) {
    	boolean isNew = false;
    	try {
			isNew = ((Boolean)ReflectionUtils.invokeMethodOnObject(continuation, "isNew", new Class[]{}, new Object[]{})).booleanValue();
		} catch (Exception e) {
			 CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error reading is new information: " + e.getMessage());
			 CamelUtils.getLogger().debug(e);
		}
    	return isNew;
    }
    
    /**
     * May attach a fresh route object to the exchange as a side effect of getWilyRouteObject;
     * returns null when that object or its list is missing.
     */
    public static RouteNodeLinkedList getRouteNodeLinkedListFromExchange(Object exchange) {
    	RouteNodeLinkedList routeNodeLinkedList =null;
    	try {
    		CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
    		if ( camelWilyRouteObj !=null && camelWilyRouteObj.getRouteNodeLinkedList() !=null ) {
				routeNodeLinkedList = camelWilyRouteObj.getRouteNodeLinkedList();
    		}
		} catch (Exception ex) {
    		  CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in reading WilyRouteNode in getRouteNodeLinkedListFromExchange: " + 
    				  ex.getMessage());
    		  CamelUtils.getLogger().error(ex); 	
		}
    	return routeNodeLinkedList;
    }
    
    public static void insertRouteIntoContext (Object exchange, Object routeId, String path, InvocationData invocationData) {
    	CamelContext camelContext = null;
    	try {
    			Object camelContextObject = ReflectionUtils.invokeMethodOnObject(exchange, "getProperty", new Class[]{String.class}, new Object[]{"CamelWilyCamelContextObj"});
    			if ( camelContextObject ==null) {
    				camelContext = new CamelContext();
    				ReflectionUtils.invokeMethodOnObject(exchange, "setProperty", new Class[]{String.class, Object.class}, new Object[]{"CamelWilyCamelContextObj", camelContext});
    			} else {
    				camelContext = (CamelContext)camelContextObject;
    			}
    			// The first route in an empty context reuses the transaction id cached for the
    			// snapshot; every later route gets a freshly generated GUID key.
    			String ttid = camelContext.length() == 0 ? CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(invocationData): GUIDGenerator.getInstance().generateKey();
    			// Each route is stamped with the current wall-clock time in milliseconds.
    			camelContext.insertRoute(routeId.toString(), System.currentTimeMillis(), path,ttid);
    	} catch (Exception ex) {
  		  CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in reading WilyRouteObject in getWilyRouteObject: " + ex.getMessage());
  		  CamelUtils.getLogger().error(ex); 	
    	}
    }
    
    /**
     * Only reads the property and never creates it; the result is null when the property is absent
     * or the reflective call fails.
     */
    public static CamelContext getCamelContext(Object exchange) {
    	Object camelContextObject = null;
    	try {
			camelContextObject = ReflectionUtils.invokeMethodOnObject(exchange, "getProperty", new Class[]{String.class}, new Object[]{"CamelWilyCamelContextObj"});
    	} catch (Exception ex) {
  		  CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in getting routeid in exchange: "+ ex.getMessage());
  		  CamelUtils.getLogger().error(ex); 	
		}
    	return (CamelContext)camelContextObject;
    }
    
    /**
     * Get-or-create: a missing property is replaced by a new CamelWilyRouteObject stored back on
     * the exchange, so later calls see the same object. The result is null only when reflection
     * fails.
     */
    public static CamelWilyRouteObject getWilyRouteObject(Object exchange) {
    	Object camelRouteNodeObject = null;
    	CamelWilyRouteObject routeObj = null;
    	try {
    		camelRouteNodeObject = ReflectionUtils.invokeMethodOnObject(exchange, "getProperty", new Class[]{String.class}, new Object[]{"CamelWilyRouteObj"});
    		if ( camelRouteNodeObject !=null) {
    			routeObj = (CamelWilyRouteObject)camelRouteNodeObject;
    		} else {
    			routeObj = new CamelWilyRouteObject ();
    			ReflectionUtils.invokeMethodOnObject(exchange, "setProperty", new Class[]{String.class, Object.class}, new Object[]{"CamelWilyRouteObj", routeObj});	
    		}
    	} catch (Exception ex) {
    		  CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in reading WilyRouteObject in getWilyRouteObject: " + ex.getMessage());
    		  CamelUtils.getLogger().error(ex); 	
		}
    	return routeObj;
    }
    
    public static void updateRouteNodeOnExchange(Object exchange, RouteNodeLinkedList routeNodeLinkedList, String currentRoute, CamelWilyRouteObject camelWilyRouteObj, String camelContext) {
    	try {
			// A null list makes the whole call a no-op.
			if ( routeNodeLinkedList !=null ) {
					RouteInfo routeInfo = new RouteInfo();
					routeInfo.setRouteId(currentRoute);
					routeInfo.setCamelContext(camelContext);
					// Each new node starts with an invocation count of 1.
					routeInfo.setInvocationCount(1);
					if (CamelUtils.getExchangeFromEndPoint(exchange) !=null ) {
						routeInfo.setFromEndPoint(CamelUtils.getExchangeFromEndPoint(exchange));
					}
					// The same RouteInfo is passed first to addNode and then to push on the
					// exchange's list.
					routeNodeLinkedList.addNode(routeInfo);
					routeNodeLinkedList.push(routeInfo);
					// Only the first route started on this exchange is recorded as the first
					// route; later routes leave it unchanged.
					if(camelWilyRouteObj.getFirstRoute()==null){
		        		camelWilyRouteObj.setFirstRoute(currentRoute);
		        	}
		        	if ( CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule()) ) {
		        		CamelUtils.getLogger().debug(CamelUtils.getModule(),"ExchangeHelper:RouteInfo added to routeNodeLinkedList while starting route:" + routeInfo);
		        	}
					// Stores the object back under the same property, so the exchange holds the
					// updated route state.
					ReflectionUtils.invokeMethodOnObject(exchange, "setProperty", new Class[]{String.class, Object.class}, new Object[]{"CamelWilyRouteObj", camelWilyRouteObj});
			}
   	} catch (Exception ex) {
  		  CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in reading RouteNodeLinkedList object from exchange" +
  		  		" in updateRouteNodeOnExchange: " + ex.getMessage());
  		  CamelUtils.getLogger().error(ex); 	
    	}
    }
}
