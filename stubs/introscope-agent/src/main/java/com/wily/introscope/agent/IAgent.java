/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;

public interface IAgent {
    IModuleFeedbackChannel IAgent_getModuleFeedback();

    ConfigurationManager IAgent_getConfigurationManager();

    Object IAgent_getStringLocalizer();

    IndexedProperties IAgent_getIndexedProperties();

    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    void IAgent_queueEvent(Object event);
}
