package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * This class is used to format the metric name of CXF WebService client. Provides services for metric name formatting of CXF WebService client and below is a list of token and their meanings:
 *
 * Token Meaning
 * {Synch-Asynch} Client request  processing type based on data available in InvocationData
 * {namespace} Client request  Name space URI
 * {operationname} Client request operation name
 */
public class CxfWebServiceClientNameFormatter implements INameFormatter {
    private static final String GET_LOCAL_PART = "getLocalPart";
    private static final String GET_NAMESPACE_URI = "getNamespaceURI";
    private static final String GET_NAME = "getName";
    private static final String GET_SERVICE = "getService";
    private static final String GET_ENDPOINT = "getEndpoint";
    private static final String UNDEFINED = "undefined";
    private static final String OPERATIONNAME = "{operationname}";
    private static final String NAMESPACE = "{namespace}";
    private static final String OPERATION_OBJECT = "OperationObject";
    /**
     * Array order must match the index constants below. Namespace is resolved before operation
     * name, so the qname it caches is reused by getOperationName.
     */
    private static final String[] PLACEHOLDERS = new String[] { "{Synch-Asynch}", NAMESPACE, OPERATIONNAME };
    private static final int PLACEHOLDER_REQUEST_PROCESSING_TYPE = 0;
    private static final int PLACEHOLDER_NAMESPACE = 1;
    private static final int PLACEHOLDER_OPERATION_NAME = 2;

    public CxfWebServiceClientNameFormatter(IAgent agent) {

    }

    /**
     * One builder per thread, reused across calls to avoid allocating per format.
     */
    private static ThreadLocal<Object> nameFormatterBuilder = CamelUtils.getNameFormatterString();

    public void unload() {
        // Removes only the calling thread's builder. Other threads keep theirs.
        nameFormatterBuilder.remove();
    }

    /**
     * This service is used for actual formatting of the metric path.
     *
     * @param name The metric name
     * @param data The data object
     * @return formatted metric name
     */
    @Override
    public String INameFormatter_format(String name, InvocationData data) {
        String result = null;
        if (name != null) {
            try {
                // The builder still holds the previous call's text. The replace below overwrites
                // it all, and toString copies the result out before the builder is reused.
                StringBuilder metricBldr = (StringBuilder) nameFormatterBuilder.get();
                metricBldr.replace(0, metricBldr.length(), name);
                for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
                    if (index >= 0) {
                        switch (placeholder) {
                        case PLACEHOLDER_REQUEST_PROCESSING_TYPE:
                            String syncAsync = getClientRequestProcessingType(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], syncAsync);
                            break;
                        case PLACEHOLDER_NAMESPACE:
                            String nameSpace = getNameSpace(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], nameSpace);
                            break;
                        case PLACEHOLDER_OPERATION_NAME:
                            String operationName = getOperationName(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], operationName);
                            break;
                        }
                    }
                }
                result = metricBldr.toString();
            } catch (Exception ex) {
                CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "CxfWebServiceClientNameFormatter:Error in formatting the Cxf WebService Client Url" + ex.getMessage());
                CamelUtils.getLogger().debug(ex);
            }
        }
        return result;
    }

    /**
     * Method to get Sync/Async type of invocation.
     *
     * @param data InvocationData
     * @return string sync or async type
     */
    private String getClientRequestProcessingType(InvocationData data) {
        String syncAsync = "Sync";
        // Parameter 0 is the client callback. Any non-null value marks the request as Async.
        Object clientCallback = data.getInvocationParameterAsObject(0);
        if (clientCallback != null) {
            syncAsync = "Async";
        }
        return syncAsync;
    }

    /**
     * This method is used to get qname object name space and operation name.
     *
     * @param data The data object
     * @return qname object
     */
    private Object getOperationObject(InvocationData data) {
        // The qname comes from getEndpoint().getService().getName() on the invocation object. It
        // is null if any step returns null, and only a non-null qname is cached.
        Object qName = null;
        Object endpoint = data.getInvocationObject();
        try {
            if (endpoint != null) {
                Object camelEndpoint = ReflectionUtils.invokeMethodOnObject(endpoint, GET_ENDPOINT, new Class[] {}, new Object[] {});
                Object serviceObject = (camelEndpoint != null) ? ReflectionUtils.invokeMethodOnObject(camelEndpoint, GET_SERVICE, new Class[] {}, new Object[] {}) : null;
                qName = (serviceObject != null) ? ReflectionUtils.invokeMethodOnObject(serviceObject, GET_NAME, new Class[] {}, new Object[] {}) : null;
                if (qName != null) {
                    // Cached under "OperationObject" so the namespace and operation-name lookups
                    // share one reflection walk.
                    data.put(OPERATION_OBJECT, qName);
                }
            }
        } catch (Exception e) {
            // Logged without the exception message. The method then returns null, and callers fall
            // back to "undefined".
            CamelUtils.getLogger().error(CamelUtils.getModule(), "CxfWebServiceClientNameFormatter: Failed in getting the qname for CXF WebService client");
        }

        return qName;
    }

    /**
     * This method is used to get name space uri.
     *
     * @param data The data object
     * @return namespace uri
     */
    private String getNameSpace(InvocationData data) {
        String nameSpace = UNDEFINED;
        // A namespace already resolved for this invocation is reused without reflection.
        Object nameSpaceObject = data.get(NAMESPACE);
        if (nameSpaceObject != null) {
            nameSpace = (String) nameSpaceObject;

        } else {
            nameSpaceObject = data.get(OPERATION_OBJECT);
            if (nameSpaceObject == null) {
                nameSpaceObject = getOperationObject(data);
            }
            try {
                // If getNamespaceURI returns null, this method returns null and nothing is cached.
                nameSpace = (nameSpaceObject != null) ? (String) ReflectionUtils.invokeMethodOnObject(nameSpaceObject, GET_NAMESPACE_URI, new Class[] {}, new Object[] {}) : nameSpace;
                nameSpace = (nameSpace != null) ? CamelUtils.formatToBeResourceSafe(nameSpace) : null;

                if (nameSpace != null) {
                    data.put(NAMESPACE, nameSpace);
                }

            } catch (Exception e) {
                CamelUtils.getLogger().error("CxfWebServiceClientNameFormatter: Failed in getting the namespace for CXF WebService client");
            }
        }

        return nameSpace;
    }

    /**
     * This method is used to get operation name.
     *
     * @param data The data object
     * @return operationName from qname
     */
    private String getOperationName(InvocationData data) {
        String operationName = UNDEFINED;
        try {
            Object operationObject = data.get(OPERATION_OBJECT);
            if (operationObject == null) {
                operationObject = getOperationObject(data);
            }
            // Falls back to "undefined" when no qname is available. A null local part is returned
            // as null, unformatted and uncached.
            operationName = (operationObject != null) ? (String) ReflectionUtils.invokeMethodOnObject(operationObject, GET_LOCAL_PART, new Class[] {}, new Object[] {}) : operationName;
            if (operationName != null) {
                operationName = CamelUtils.formatToBeResourceSafe(operationName);
                // Stored under the "{operationname}" key, while this method itself looks up the
                // qname cache.
                data.put(OPERATIONNAME, operationName);
            }
        } catch (Exception e) {
            CamelUtils.getLogger().error("CxfWebServiceClientNameFormatter:Error getting Operation name for cxf webclient: " + e.getMessage());
            CamelUtils.getLogger().debug(e);

        }
        return operationName;
    }

}
