/*
 * Fills the placeholder tokens in a metric name template with values taken from a traced Camel
 * invocation. The constructor makes sure the shared Camel agent service is initialized before any
 * formatting happens. INameFormatter_format checks each token in array order, and each token it
 * finds is replaced by a CamelUtils helper or a private helper. Resolved endpoint URIs are cached
 * in the InvocationData under the token string itself, so later calls on the same data skip the
 * reflective lookup. Any exception during formatting is logged and the method returns null.
 */
package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * This name Formatter class formats the metric name of a camel route using a pre-defined acceptable formats.
 */
public class CamelNameFormatter implements INameFormatter {
    /**
     * The loop visits these tokens in this order, and each one's position must equal its constant
     * below, because that index selects the switch case.
     */
    private static final String[] PLACEHOLDERS = new String[] { "{route}", "{processLabel}", "{processFunction}", "{endpoint}", "{context}", "{filepath}", "{fileconsumerapp}" };
    private static final int PLACEHOLDER_ROUTE_NAME = 0;
    private static final int PLACEHOLDER_PROCESS_NAME = 1;
    private static final int PLACEHOLDER_PROCESS_FUNCTION_NAME = 2;
    private static final int PLACEHOLDER_NMR_ENDPOINT = 3;
    private static final int PLACEHOLDER_CAMEL_CONTEXT = 4;
    private static final int PLACEHOLDER_CAMEL_FILE_CONSUMER_PATH = 5;
    private static final int PLACEHOLDER_CAMEL_FILE_CONSUMER_APP = 6;

    public CamelNameFormatter(IAgent agent) {
        // Only the first formatter that finds the service uninitialized initializes it; later
        // constructions skip this step.
        if (!CamelAgentService.isCamelAgentIntialized()) {
            CamelAgentService.initialize(agent);
        }
    }

    /**
     * This service is used for actual formatting of the metric path.
     *
     * @param name The metric name
     * @param data The data object
     * @return formatted metric name
     */
    public String INameFormatter_format(String name, InvocationData data) {
        String result = null;
        if (name != null) {
            try {
                StringBuilder metricBldr = new StringBuilder();
                // A "formattedName" stored in the invocation data replaces the passed-in name as
                // the template, so that earlier result is the one that gets its tokens filled.
                if (data.get("formattedName") != null) {
                    name = (String) data.get("formattedName");
                }
                metricBldr.replace(0, metricBldr.length(), name);
                for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
                    // Only presence is tested here; CamelUtils.replaceAll is given the whole
                    // builder and the token.
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
                    if (index >= 0) {
                        // Example: for "Camel|{route}|{processFunction}", the route token is
                        // filled first, then the process function token is either replaced or
                        // removed together with a separator.
                        switch (placeholder) {
                        case PLACEHOLDER_ROUTE_NAME:
                            String routeId = CamelUtils.analyzeRoute(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], routeId);
                            break;
                        case PLACEHOLDER_PROCESS_NAME:
                            String processLabel = CamelUtils.analyzeProcessLabel(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], processLabel);
                            break;
                        case PLACEHOLDER_PROCESS_FUNCTION_NAME:
                            metricBldr = getProcessFunctionName(data, metricBldr, placeholder);
                            break;
                        case PLACEHOLDER_NMR_ENDPOINT:
                            String endpointURI = getNmrEndpointUri(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], endpointURI);
                            break;
                        case PLACEHOLDER_CAMEL_CONTEXT:
                            String camelContext = CamelUtils.getCamelContext(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], camelContext);
                            break;
                        case PLACEHOLDER_CAMEL_FILE_CONSUMER_PATH:
                            String filePath = CamelUtils.getFileConsumerPath(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], filePath);
                            break;
                        case PLACEHOLDER_CAMEL_FILE_CONSUMER_APP:
                            String fileConsumerAppName = CamelUtils.getFileConsumerAppName(data);
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], fileConsumerAppName);
                            break;
                        default:
                            break;
                        }
                    }
                }
                // This is reached only when no step threw; a null name or any exception leaves
                // result null.
                result = metricBldr.toString();

            } catch (Exception ex) {
                CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "CamelNameFormatter:Error in formatting camel processor name/processor function" + ex.getMessage());
                CamelUtils.getLogger().debug(ex);
            }

        }
        return result;
    }

    /**
     * This method is used to fetch the endpoint information for Nmr.
     *
     * @param data The data object
     * @return formatted name
     */
    private String getNmrEndpointUri(InvocationData data) {
        // This value is returned when the invocation object has no endpoint or a lookup fails.
        String endpointURI = "undefined";
        try {
            // The token string doubles as the cache key, so a second format call on the same data
            // reuses the earlier URI.
            Object endpointURICached = data.get(PLACEHOLDERS[PLACEHOLDER_NMR_ENDPOINT]);
            if (endpointURICached == null) {
                Object endpoint = data.getInvocationObject();
                Object camelEndpoint = ReflectionUtils.invokeMethodOnObject(endpoint, "getEndpoint", new Class[] {}, new Object[] {});
                // A null endpoint keeps "undefined", while a null getEndpointUri result makes
                // endpointURI null.
                endpointURI = (camelEndpoint != null) ? (String) ReflectionUtils.invokeMethodOnObject(camelEndpoint, "getEndpointUri", new Class[] {}, new Object[] {}) : endpointURI;
                endpointURI = (endpointURI != null) ? CamelUtils.formatToBeResourceSafe(endpointURI) : null;
                // Null URIs are not cached, so the lookup is retried on the next call.
                if (endpointURI != null) {
                    data.put(PLACEHOLDERS[PLACEHOLDER_NMR_ENDPOINT], endpointURI);
                }
            } else {
                endpointURI = (String) endpointURICached;
            }
        } catch (Exception e) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "CamelNameFormatter:Error getting ENDPOINT Formatting information: " + e.getMessage());
            CamelUtils.getLogger().debug(e);

        }
        return endpointURI;
    }

    /**
     * This method is used to fetch the process function name information based on excluded processor function list.
     *
     * @param data The data object
     * @return formatted name
     */
    private StringBuilder getProcessFunctionName(InvocationData data, StringBuilder metricBldr, int place) {

        // Each exclusion entry is a regular expression matched case-insensitively against the full
        // class name of the invocation object, since String.matches needs the whole string to
        // match.
        for (String processFuncName : CamelAgentService.getExcludedProcessorFunctionList()) {
            if (data.getInvocationObject().getClass() != null && data.getInvocationObject().getClass().getName().matches("(?i)" + processFuncName)) {
                int placeholderIndex = metricBldr.indexOf(PLACEHOLDERS[place]);
                // The token is removed along with the one character before it. Example:
                // "A|{processFunction}" has the token at index 2, so delete(1, 19) leaves "A".
                metricBldr.delete((placeholderIndex - 1), (placeholderIndex + PLACEHOLDERS[place].length()));
                return metricBldr;
            }
        }
        String processFunction = CamelUtils.analyzeProcessFunction(data);
        // With no function name, "|" plus the token is stripped; otherwise only the token is
        // replaced by the name.
        metricBldr = (processFunction == null) ? CamelUtils.replaceAll(metricBldr, "|" + PLACEHOLDERS[place], "") : CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[place], processFunction);

        return metricBldr;
    }

}
