/*
 * Builds a metric name for a CXF REST server call by filling placeholders in a template name with
 * values taken from the intercepted invocation. INameFormatter_format copies the template into a
 * per-thread StringBuilder, then looks for each placeholder in a fixed order and substitutes the
 * value found by one of three reflective lookups. The lookups read invocation parameter 0 or the
 * invoked object's "endpoint" field, and each falls back to "Default" when its lookup fails.
 * unload clears this thread's builder.
 */
package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * This name Formatter class formats the metric name of a cxf rs server using a pre-defined acceptable formats.
 */
public class CXFRestServerNameFormatter implements INameFormatter {

    /**
     * Array positions must match the three PLACEHOLDER_ index constants below, because the switch
     * in INameFormatter_format picks the lookup by position.
     */
    private static final String[] PLACEHOLDERS = new String[] { "{basepath}", "{httpurl}", "{bundlename}" };
    private static final String EXCHANGE_GET_IN_MESSAGE = "getInMessage";
    private static final String HTTP_REQUEST_PATH = "getPath";
    private static final int PLACEHOLDER_BASE_PATH = 0;
    private static final int PLACEHOLDER_HTTP_URL_PATH = 1;
    private static final int PLACEHOLDER_BUNDLE_NAME_PATH = 2;

    public CXFRestServerNameFormatter(IAgent agent) {

    }

    /**
     * Shared by every instance, but each thread gets its own value, so concurrent formatting never
     * touches the same builder; the format method casts the value to StringBuilder.
     */
    private static ThreadLocal<Object> nameFormatterBuilder = CamelUtils.getNameFormatterString();

    /**
     * Removes only the calling thread's builder; other threads keep theirs.
     */
    public void unload() {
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
                StringBuilder metricBldr = (StringBuilder) nameFormatterBuilder.get();
                // Overwrites whatever the previous call on this thread left in the reused builder,
                // so the template always starts clean.
                metricBldr.replace(0, metricBldr.length(), name);
                // Placeholders are handled in array order, so text inserted for an earlier
                // placeholder is searched again for later ones; for example, a base path
                // containing "{bundlename}" would have that text replaced too.
                for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
                    // A lookup runs only when its placeholder is present, so templates without
                    // placeholders pay no reflection cost.
                    if (index >= 0) {
                        switch (placeholder) {
                        case PLACEHOLDER_BASE_PATH:
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], getRequestUrl(data));
                            break;
                        case PLACEHOLDER_HTTP_URL_PATH:
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], getHttpClientUrl(data));
                            break;
                        case PLACEHOLDER_BUNDLE_NAME_PATH:
                            metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], getBundleNameFromRestEndPoint(data));
                            break;
                        default:
                            break;
                        }
                    }
                }
                // A null name, or any exception during substitution, leaves result null.
                result = metricBldr.toString();
            } catch (Exception ex) {
                CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "CXFRestServerNameFormatter:Failed in getting the cxf rest/http request url");
                CamelUtils.getLogger().debug(ex);
            }
        }
        return result;
    }

    /**
     * Method to get camel Bundle name from CXF Rs Invoker object.
     *
     * @param data The data object
     * @return bundlename
     */
    private String getBundleNameFromRestEndPoint(InvocationData data) {
        Object camelBundleName = null;
        String camelBundleNameString = "Default";
        try {
            Object cxfRsInvokerObj = data.getInvocationObject();
            // Reads the invoked object's "endpoint" field reflectively, then asks that endpoint
            // for its Camel context, from which CamelUtils derives the bundle name.
            Object endPoint = ReflectionUtils.getFieldValueOfObject(cxfRsInvokerObj.getClass(), cxfRsInvokerObj, "endpoint");
            if (endPoint != null) {
                Object context = ReflectionUtils.invokeMethodOnObject(endPoint, "getCamelContext", new Class[] {}, new Object[] {});
                if (context != null) {
                    camelBundleName = CamelUtils.getBundleObjectFromContext(context);
                }
            }

        } catch (Exception e) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "CXFRestServerNameFormatter:Failed in getBundleNameFromRestEndPoint");
        }
        // A missing endpoint, context or bundle, or a failed lookup, leaves the name as "Default".
        if (camelBundleName != null) {
            camelBundleNameString = (String) camelBundleName;
        }

        return camelBundleNameString;
    }

    /**
     * This method is used to get the rest service requested url.
     *
     * @param data The data object
     * @return requested URL
     */
    private String getRequestUrl(InvocationData data) {
        String requestUrl = "Default";
        // The base path is cached on the invocation data under the "{basepath}" key, so a repeated
        // lookup for the same invocation skips the reflection below.
        Object requestUrlObj = data.get(PLACEHOLDERS[PLACEHOLDER_BASE_PATH]);
        if (requestUrlObj != null) {
            requestUrl = (String) requestUrlObj;
        } else {
            try {
                // Parameter 0 is expected to be the CXF exchange; the request URI is read from its
                // in-message under the "org.apache.cxf.request.uri" key.
                Object cxfExchange = data.getInvocationParameterAsObject(0);
                Object msgObj = ReflectionUtils.invokeMethodOnObject(cxfExchange, EXCHANGE_GET_IN_MESSAGE, new Class[] {}, new Object[] {});
                requestUrl = (msgObj != null)
                        ? (String) ReflectionUtils.invokeMethodOnObject(msgObj, "get", new Class[] { Object.class }, new Object[] { "org.apache.cxf.request.uri" })
                        : requestUrl;
                // Only a real URI is cached, so a later lookup can retry when this one produced
                // nothing.
                if (requestUrl != null && !requestUrl.equals("Default")) {
                    data.put(PLACEHOLDERS[PLACEHOLDER_BASE_PATH], requestUrl);
                }

            } catch (Exception e) {
                CamelUtils.getLogger().error(CamelUtils.getModule(), "CXFRestServerNameFormatter:Failed in getting the cxf rest url");
            }
        }
        return requestUrl;
    }

    /**
     * This method is used to get http client url for rest service request.
     *
     * @param data The data object
     * @return requested URL
     */
    private String getHttpClientUrl(InvocationData data) {
        String httpUrl = "Default";
        try {
            Object httpMethodObject = data.getInvocationParameterAsObject(0);
            // Parameter 0 is treated as the HTTP request object, and its getPath result becomes
            // the URL; any failure keeps "Default".
            httpUrl = (String) ReflectionUtils.invokeMethodOnObject(httpMethodObject, HTTP_REQUEST_PATH, new Class[] {}, new Object[] {});
        } catch (Exception ex) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "CXFRestServerNameFormatter:Failed in getting the Http request  url");
            CamelUtils.getLogger().debug(ex);
        }
        return httpUrl;
    }

}
