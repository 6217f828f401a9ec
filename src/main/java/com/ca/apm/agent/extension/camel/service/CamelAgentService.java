package com.ca.apm.agent.extension.camel.service;

import com.ca.apm.agent.extension.camel.constants.CamelConstants;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IAgentService;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.ConfigurationProperty;
import com.wily.util.properties.hot.StringSetConfigurationProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Agent service that registers the Camel hot configuration properties and holds their current
 * values in static fields, which the static getters below hand to callers.
 */
public class CamelAgentService implements IAgentService {

    /** Variable of type IModuleFeedbackChannel for logging purpose. */
    private static IModuleFeedbackChannel logger = CamelUtils.getLogger();
    
    /** Boolean variable to check if camel agent is already initialized or not. */
    private static boolean initialized = false;
    
    /**
     * Built-in name patterns. Configured entries are merged into these sets, and the setters here
     * only add, so the built-in patterns stay in place whatever the configuration says.
     */
    private static Set<String> excludedProcessorNameList = new HashSet<String>(Arrays.asList("DelegateSyncProcessor.*",
    		"DelegateAsyncProcessor.*","CamelInternalProcessor.*","AsyncProcessorSupport.*","SharedCamelInternalProcessor.*"));
    private static Set<String> excludedProcessorFuncList = new HashSet<String>(Arrays.asList("EvaluateExpressionProcessor.*",
    		"RecipientList.*","TransformProcessor.*"));
    
    /** It holds the clamp value for processor names. */
    private static volatile int camelProcessNamesClamp = -1;
    
    /** It holds the clamp value for route names. */
    private static volatile int camelRouteNamesClamp = -1;
    
    /** It holds the clamp value for context names. */
    private static volatile int camelContextNamesClamp = -1;

    /* (non-Javadoc)
     * @see com.wily.introscope.agent.service.IAgentService#IAgentService_getServiceVersion
     */
    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /* (non-Javadoc)
	 * @see com.wily.introscope.agent.service.IAgentService#IAgentService_startService
	 */
    @Override
    public void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
    	
	    logger.info(CamelUtils.getModule(), "CamelAgentService:Starting Apache Camel Extension");
	    // Runs initialize only on the first start, so the configuration properties are not
	    // registered a second time.
	    if (!initialized) {
	        initialize(agent);
		}
	}
    
    /**
     * Invoked during the initialization of the extension.
     * 
     * @param agent
     *            Current agent
     */
    public static void initialize(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

        /* Configuration property for processor names */
        final StringSetConfigurationProperty processorExcludeList = new StringSetConfigurationProperty(
        		"introscope.agent.camel.processor.name.exclude.list",
                Collections.<String> emptySet(), "CamelProcessorExcludeList", "", true, true,
                agent.IAgent_getModuleFeedback(), CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
            // Sends every value this property receives into the static exclude set rather than
            // storing it in the property itself.
            @Override
            public void set(Object newProcessorExcludeList) {
                CamelAgentService.setExcludeProcessorList((Set<String>) newProcessorExcludeList);
            }
        };
        
        /* Configuration property for excluding function names */
        final StringSetConfigurationProperty processorFuncExcludeList = new StringSetConfigurationProperty(
        		"introscope.agent.camel.processor.function.exclude.list",
                Collections.<String> emptySet(), "CamelProcessorFunctionExcludeList", "", true, true,
                agent.IAgent_getModuleFeedback(), CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
            @Override
            public void set(Object newProcessorFuncExcludeList) {
                CamelAgentService.setExcludeProcessorFunctionList((Set<String>) newProcessorFuncExcludeList);
            }
        };

        configManager.add(processorExcludeList, true);
        configManager.add(processorFuncExcludeList, true);
    	
        ConfigurationProperty camelPropClampProp = new ConfigurationProperty(
                "introscope.agent.apachecamel.processlabel.clamp", CamelConstants.CAMLE_PROCESSOR_DEFAULT_CLAMP_VALUE, "Hot_Property_Configuration_Property", null, true,
                false, agent.IAgent_getModuleFeedback(), CamelUtils.getModule(),
                agent.IAgent_getStringLocalizer()) {
            // Only a non-empty String changes the clamp. For example, " 50 " is trimmed and parsed
            // to 50. A non-String or empty value keeps the previous clamp. Text that does not
            // parse as an int makes parseInt throw NumberFormatException, and the clamp also keeps
            // its previous value.
            public final void set(Object value) {
                if (value instanceof String) {
                    if (((String) value).length() > 0) {
                        CamelAgentService.camelProcessNamesClamp = Integer.parseInt(((String) value).trim());
                        CamelUtils.getLogger().info(CamelUtils.getModule(),
                                "CamelAgentService:Camel Process Clamp Value will be updated with value:" + CamelAgentService.camelProcessNamesClamp);
                    }
                }
            }
        };

        ConfigurationProperty routePropClampProp = new ConfigurationProperty("introscope.agent.apachecamel.route.clamp",
                CamelConstants.CAMLE_ROUTE_DEFAULT_CLAMP_VALUE, "Hot_Property_Configuration_Property", null, true, false, agent.IAgent_getModuleFeedback(),
                CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
            public final void set(Object value) {
                if (value instanceof String) {
                    if (((String) value).length() > 0) {
                        CamelAgentService.camelRouteNamesClamp = Integer.parseInt(((String) value).trim());
                        CamelUtils.getLogger().info(CamelUtils.getModule(),
                                "CamelAgentService:Camel Route Clamp Value will be updated with value:" + CamelAgentService.camelRouteNamesClamp);
                    }
                }
            }
        };

        ConfigurationProperty contextPropClampProp = new ConfigurationProperty("introscope.agent.apachecamel.context.clamp",
                CamelConstants.CAMLE_CONTEXT_DEFAULT_CLAMP_VALUE, "Hot_Property_Configuration_Property", null, true, false, agent.IAgent_getModuleFeedback(),
                CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
            public final void set(Object value) {
                if (value instanceof String) {
                    if (((String) value).length() > 0) {
                        CamelAgentService.camelContextNamesClamp = Integer.parseInt(((String) value).trim());
                        CamelUtils.getLogger().info(CamelUtils.getModule(),
                                "CamelAgentService:Camel Context Clamp Value will be updated with value:" + CamelAgentService.camelContextNamesClamp);
                    }
                }
            }
        };

        configManager.add(camelPropClampProp);
        configManager.add(routePropClampProp);
        configManager.add(contextPropClampProp);
        // Set only after every property is registered. If any add throws, the flag stays false and
        // the next start runs initialize again.
        initialized = true;

    }
    
    
    /**
     * Returns the value of processor clamp property previously set.
     * 
     * @return integer value of clamp
     */
    public static int getCamelProcessNamesClamp() {
        return camelProcessNamesClamp;
    }
    
    /**
     * Returns the value of route clamp property previously set.
     * 
     * @return integer value of clamp
     */
    public static int getCamelRouteNamesClamp() {
        return camelRouteNamesClamp;
    }
    
    /**
     * Returns the value of context clamp property previously set.
     * 
     * @return integer value of clamp
     */
    public static int getCamelContextNamesClamp() {
        return camelContextNamesClamp;
    }
    
    /**
     * This method sets the list of excluded Processor names from metric path as
     * per configuration.
     *
     * @param processorNameList
     * 
     */
    private static void setExcludeProcessorList(Set<String> processorNameList) {
        // An empty set changes nothing. Entries are only added, so an entry taken out of the
        // configuration is not removed here.
        if (!processorNameList.isEmpty()) {
            for (String processName : processorNameList) {
            	excludedProcessorNameList.add(processName);
              if (logger.isDebugEnabled(CamelUtils.getModule())) {
    			    logger.info(CamelUtils.getModule(), "Processor Names which are excluded from metric path are: "
    			            + excludedProcessorNameList);
              }
            }
        }
    }
    
    /**
     * This methods set the list of processor names for which function
     * instrumentation needs to be skipped from metric path.
     * 
     * @param processorFuncList
     * 
     */
    private static void setExcludeProcessorFunctionList(Set<String> processorFuncList) {
        if (!processorFuncList.isEmpty()) {
            for (String processFunctionName : processorFuncList) {
            	excludedProcessorFuncList.add(processFunctionName);
                if (logger.isDebugEnabled(CamelUtils.getModule())) {
                    logger.debug(CamelUtils.getModule(),
                            "Processor Names for which functions are excluded from metric path : " + excludedProcessorFuncList);
                }
            }
        }
    }
    
    /**
     * Used for getting processorList which should be excluded from
     * instrumentation.
     * 
     * @return Set of String object value.
     */
    public static Set<String> getExcludedProcessorList() {
        // Returns the live set, not a copy, so entries added later by the hot property show up for
        // callers holding this reference.
        return excludedProcessorNameList;
    }
    
    /**
     * Used for getting processorFunctionList which should be or should not be
     * instrumented.
     * 
     * @return Set of String object value.
     */
    public static Set<String> getExcludedProcessorFunctionList() {
       return excludedProcessorFuncList;
    }
    
    /**
     * Used for getting the initialize status of CamelAgentService
     * 
     * @return boolean object value.
     */
    public static boolean isCamelAgentIntialized() {
        return initialized;
    }
}
