/*
 * Holds the shared constants for the Camel tracers as static final fields: agent property keys and
 * their default clamp values, the names of methods that are called on Camel, CXF, Restlet and OSGi
 * objects by reflection, exchange property and cross-process parameter keys, application name
 * values, and separator and token strings. The correlation tracers read CORID, GET_PROPERTY,
 * SET_PROPERTY, CAMEL_START_ROUTE, CAMEL_APPLICATION_NAME_ATTR_KEY, DEFAULT, JETTY_SERVER and
 * FILE_CONSUMER from here, so changing any of these values changes what those tracers read and
 * write at run time.
 */
package com.ca.apm.agent.extension.camel.constants;

public class CamelConstants {

    public static final String CALLED_ROUTES = "Child Routes";

    public static final String FORMATTED_NAME = "formattedName";

    /**
     * Agent property keys for the processor name and processor function exclude lists.
     */
    public static final String CAMEL_PROCESSOR_EXCLUDE_LIST_PROPERTY = "introscope.agent.camel.processor.name.exclude.list";

    public static final String CAMEL_PROCESSOR_FUNCTION_EXCLUDE_LIST_PROPERTY = "introscope.agent.camel.processor.function.exclude.list";

    public static final String THREEX_TRACE_SUPPORT = "introscope.agent.camel.3.x.trace.support";

    /**
     * The processor, route and context clamp property keys below each pair by name with one of the
     * default clamp values that follow.
     */
    public static final String CAMEL_PROCESSOR_NAME_CLAMP_VALUE = "introscope.agent.apachecamel.processlabel.clamp";

    public static final String CAMEL_ROUTE_NAME_CLAMP_VALUE = "introscope.agent.apachecamel.route.clamp";

    public static final String CAMEL_CONTEXT_NAME_CLAMP_VALUE = "introscope.agent.apachecamel.context.clamp";

    /**
     * Default clamp values, all 10, one for each of the processor, route and context clamp
     * property keys above.
     */
    public static final int CAMLE_PROCESSOR_DEFAULT_CLAMP_VALUE = 10;

    public static final int CAMLE_ROUTE_DEFAULT_CLAMP_VALUE = 10;

    public static final int CAMLE_CONTEXT_DEFAULT_CLAMP_VALUE = 10;

    /**
     * Metric path prefix that uses the pipe as its separator; the suffixes RESPONSES_PER_INTERVAL
     * and AVERAGE_PROCESSING_TIME_MS begin with a colon.
     */
    public static final String CAMEL_ROUTE_METRICS = "Camel|Route|";

    /**
     * Colon and pipe carry structure in metric names such as CAMEL_ROUTE_METRICS and
     * RESPONSES_PER_INTERVAL, which is why they are grouped here. The field is protected, so only
     * this package and subclasses can see it.
     */
    protected static final char[] kIllegalResourceChars =
            {':', '|'};

    protected static final char[] specialCharacters = {'_', '?', '#', '{', '[', ']', '{', '}'};
    public static final String AT = "@";
    public static final String NEXT = "|";
    /**
     * Regex alternation that matches any one of "[", "]", "(", ")", "{" or ",". For example,
     * "a[b,c]".split(SPLIT_REGEX) gives "a", "b" and "c" (the trailing empty string is dropped),
     * while "}" is not a split point.
     */
    public static final String SPLIT_REGEX = "\\[|\\]|\\(|\\)|\\{|\\,";
    public static final String VALUE_SEPARATOR = ",";

    /**
     * Brace-delimited tokens, in the same style as REQUEST_URL below.
     */
    public static final String ROUTE = "{route}";
    public static final String PROCESS_FUNCTION = "{processFunction}";
    public static final String PROCESS_LABEL = "{processLabel}";
    public static final String ENDPOINT = "{endpoint}";
    public static final String SEND_PROCESSOR_NAME = "sendTo";
    /**
     * GET_PROPERTY and SET_PROPERTY are called on the exchange by reflection with a String key,
     * taking (String) and (String, Object) parameters respectively.
     */
    public static final String GET_PROPERTY = "getProperty";
    public static final String SET_PROPERTY = "setProperty";
    /**
     * Exchange property name that holds the correlation string. ExchangeCorrelationTracer reads it
     * with getProperty and writes it with setProperty, and the same text is read as an HTTP header
     * by JettyHttpInboundCorrelationTracer.
     */
    public static final String CORID = "CorID";
    public static final String GET_ENDPOINT_URI = "getEndpointUri";
    public static final String GET_ENDPOINT = "getEndpoint";
    public static final String DEFAULT = "Default";
    public static final String DEFAULT_CHANNEL_PROCESSOR_CLASS_NAME = "org.apache.camel.processor.interceptor.DefaultChannel";
    public static final String CAMEL_PROCESSOR_PACKAGE_NAME = "org.apache.camel.processor.";
    public static final String GET_CONTEXT = "getContext";
    public static final String GET_ROUTES = "getRoutes";
    public static final String GET_CONSUMER = "getConsumer";
    public static final String GET_FROM_ROUTE_ID = "getFromRouteId";
    public static final String CAMEL_ROUTE = "RouteName";
    public static final String GET_FROM_ENDPOINT = "getFromEndpoint";
    public static final String EXCEPTION_CAUGHT = "CamelExceptionCaught";
    public static final String CAMEL_START_ROUTE_PARAM_KEY = "ATTR_Start RouteId";
    public static final String CAMEL_PARENT_ROUTE_PARAM_KEY = "ATTR_Parent RouteId";
    public static final String CAMEL_CURRENT_ROUTE_PARAM_KEY = "ATTR_Current RouteId";
    /**
     * Cross-process parameter key for the application name. ExchangeCorrelationTracer writes
     * DEFAULT, JETTY_SERVER or FILE_CONSUMER under it, and reads it back as an incoming parameter.
     */
    public static final String CAMEL_APPLICATION_NAME_ATTR_KEY = "applicationKey";
    public static final String GET_ID = "getId";
    public static final String GET_NAME = "getName";
    public static final String EXCHANGE_GET_IN = "getIn";
    public static final String EXCHANGE_GET_HEADER = "getHeader";
    public static final String FROM_CAMEL_ROUTE = "FROM_CAMLE_ROUTE";
    public static final String ROUTE_FROM_UNIT_OF_WORK = "ROUTE_FROM_UNIT_OF_WORK";
    public static final String CAMEL_CONTEXT = "CamelContext";
    public static final String ROUTE_START_TIME = "-CamelRouteStartTime";
    public static final String RESPONSES_PER_INTERVAL = ":Responses Per Interval";
    public static final String AVERAGE_PROCESSING_TIME_MS = ":Average Processing Time (ms)";
    public static final String FROM_ROUTE_ID = "fromRouteId";
    public static final String PARENT_ROUTE = "ParentRoute";
    public static final String CAMEL_TO_ENDPOINT = "CamelToEndpoint";
    public static final String BINDING_OPERATION_INFO = "[BindingOperationInfo: {";
    public static final String ORG_APACHE_CXF_SERVICE_MODEL_BINDING_OPERATION_INFO = "org.apache.cxf.service.model.BindingOperationInfo";
    public static final String REQUEST_URL = "{request-url}";
    public static final String CAMEL_CREATED_TIMESTAMP = "CamelCreatedTimestamp";
    public static final String EXCHANGE_POSITION = "exchangePosition";
    public static final String CLOSE_BRACE = "}";
    /**
     * ExchangeCorrelationTracer uses this as the cross-process parameter key for the start route
     * id, whatever its text says.
     */
    public static final String CAMEL_START_ROUTE = "CamelParentRouteId";
    public static final String CAMEL_OSGI_BUNDLE_NAME = "CamelBundleName";
    public static final String WILY_ROUTE_ROUTE_RESPONSE_TIMES = "WilyRouteResponeTimes";
    public static final String CAMEL_WILY_ROUTE_OBJ = "CamelWilyRouteObj";
    public static final String CAMEL_WILY_EXCHANGE_CONTEXT_OBJ = "CamelWilyCamelContextObj";
    public static final String CAMEL_WILY_ROUTE_ID = "CamelWilyRouteId";
    public static final String CAMEL_WILY_PREV_ROUTE_ID = "CamelWilyPrevRouteId";
    public static final String CAMEL_WILY_ROUTE_MAP = "CamelWilyRouteMap";
    public static final String INTERNAL_CALLBACK_NAME = "InternalCallback";
    public static final String MDC_CALLBACK_NAME = "MDCCallback";
    public static final String ALLOWED_CALLBACK_PARAMETER = "allowed_callback";


    public static final String GET_UNIT_OF_WORK = "getUnitOfWork";
    public static final String GET_ROUTE_CONTEXT = "getRouteContext";
    public static final String GET_ROUTE = "getRoute";
    public static final String GET_CAMEL_CONTEXT = "getCamelContext";
    /**
     * Holds the same method name as GET_FROM_ENDPOINT, so both constants name the same method.
     */
    public static final String FROM_END_POINT = "getFromEndpoint";
    public static final String GET_EXCEPTION = "getException";
    public static final String UNDEFINED = "undefined";

    public static final String PIPE = "|";
    public static final String COLON = ":";
    public static final String QUES_MARK = "?";
    public static final String URL_PROTOCOL = "http://";
    public static final String IS_NEW = "isNew";
    public static final String IS_RESUMED = "isResumed";
    public static final String GET_OBJECT = "getObject";
    public static final String COMMA = ",";
    public static final String IS_PENDING = "isPending";
    public static final String REQUEST_CONTEXT = "RequestContext";
    public static final String GET = "get";
    public static final String ORG_APACHE_CXF_INVOCATION_CONTEXT = "org.apache.cxf.invocation.context";
    public static final String NEW = "NEW";
    public static final String PROCESSED = "PROCESSED";
    public static final String WS_START_TIME = "com.wily.ws.starttime";
    public static final String WS_STATUS = "com.wily.ws.status";
    public static final String WS_ELAPSED_TIME = "com.wily.ws.elapsedtime";

    /**
     * Property key for the Camel version; CAMEL_VERSION_TWO and CAMEL_VERSION_THREE are its two
     * listed values.
     */
    public static final String CAMEL_VERSION = "introscope.agent.camel.version";
    public static final String CAMEL_VERSION_TWO = "2";
    public static final String CAMEL_VERSION_THREE = "3";

    /**
     * Bundle-Name is the standard OSGi manifest header; getBundle and getHeaders are the OSGi
     * calls that reach the manifest headers.
     */
    public static final String CAMEL_BUNDLE_NAME = "Bundle-Name";
    public static final String CAMEL_BUNDLE_CONTEXT_NAME = "bundleContext";
    public static final String CAMEL_GET_BUNDLE = "getBundle";
    public static final String CAMEL_GET_BUNDLE_HEADERS = "getHeaders";

    public static final String GET_EXCHAGNE = "getExchange";
    public static final String PUT = "put";
    public static final String GET_STRING_FIELD = "getStringField";
    public static final String JETTY_SERVER = "JettyServer";
    public static final String QUESTIONMARK = "?";


    /**
     * Key under which CXF stores the request URI.
     */
    public static final String CXF_REST_REQUEST_URI = "org.apache.cxf.request.uri";

    /**
     * Restlet methods called by reflection: getOriginalRef returns a reference, and getIdentifier
     * and getHostIdentifier are read from it.
     */
    public static final String RESTLET_REFERENCE_OBJECT = "getOriginalRef";
    public static final String RESTLET_REFERENCE_URI = "getIdentifier";

    public static final String RESTLET_URL = "RestletUrl";

    public static final String RESTLET_HOST_INDENIFIER = "getHostIdentifier";

    /**
     * Application name that ExchangeCorrelationTracer records when the from-endpoint text contains
     * "File". The text is spelled as the code has it.
     */
    public static final String FILE_CONSUMER = "FileCosnumer";
    /**
     * The private constructor throws, so even reflective instantiation fails; the class only
     * carries static members.
     */
    private CamelConstants() {
        throw new IllegalStateException("Constants class");
    }

}
