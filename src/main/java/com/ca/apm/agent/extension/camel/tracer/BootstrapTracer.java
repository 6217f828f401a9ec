/*
 * Detects the Apache Camel major version when its probe fires and publishes it both as the agent
 * property introscope.agent.camel.version and through CamelUtils.setVersion. The constructor fixes
 * the resource path of a Maven pom.properties file, taken from the mavenPropertiesPath probe
 * parameter or a camel-main default. Each ITracer_startTrace call runs setCamelVersion, which
 * first reuses a version already held in the agent's indexed properties and only otherwise reads
 * pom.properties through the thread's context class loader. The start, finish and abort hooks do
 * nothing else.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class BootstrapTracer extends ASingleInstanceTracerFactoryHC {

	/** Variable which holds the resource path of the maven pom.properties used to get the camel version */	
	private String mavenPropertiesPath;
	/** Variable which holds the default version of camel */
	public static final String CAMEL_VERSION_VALUE = "2";
	
	@Override
	protected void doOnAbortedTransactionEndTrace(int index, IStackElement element) {
	}

	@Override
	public void doOnEndTrace(int index, IStackElement element,
			ITransactionElement transaction) {
		
	}

	@Override
	public void doOnStartTrace(int index, IStackElement element,
			ITransactionElement transaction) {
		
	}
	
	@Override
    public void ITracer_startTrace(int index, InvocationData data) {
		// Runs on every traced entry; later calls return early once the version property is stored
		// on the agent that AgentShim returns.
		setCamelVersion(data);
	}

	@Override
    public void ITracer_finishTrace(int index, InvocationData data) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// Never reports itself shut off, so version detection stays active for every invocation.
		return false;
	}
	
	
	/**
	 * Implemented constructor
	 * 
	 * @param agent
	 *            This parameter is the running agent.
	 * @param namedParameters
	 *            This parameter is used to hold the instance parameter values in a
	 *            runtime probe builder.
	 * @param probeIdentification
	 *            This parameter is used to hold probe information in a runtime
	 *            probe builder.
	 * @param instance
	 *            The deployed tracer instance.
	 */
	public BootstrapTracer(IAgent agent, AttributeListing namedParameters, ProbeIdentification probeIdentification, Object instance) {
		super(agent, namedParameters, probeIdentification, instance);
		mavenPropertiesPath = namedParameters.get("mavenPropertiesPath");
		
		// A missing or empty parameter falls back to the camel-main pom.properties path on the
		// class path.
		if(mavenPropertiesPath == null || mavenPropertiesPath.isEmpty()) {
			mavenPropertiesPath = "META-INF/maven/org.apache.camel/camel-main/pom.properties";
		}
	}
	
	private void setCamelVersion(InvocationData data) {
		
		try {
			String version = AgentShim.getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.camel.version");
			
			// A non-empty value wins, whether it comes from configuration or from an earlier call;
			// a non-numeric value makes parseInt throw out of this method, since only
			// AgentNotAvailableException is caught here.
			if(version != null && !version.isEmpty()) {
				CamelUtils.setVersion(Integer.parseInt(version));
				return;
			}
		} catch (AgentNotAvailableException e) {
			// Failure to reach the agent through AgentShim is only logged, and detection continues
			// with the pom.properties lookup.
			CamelUtils.getLogger().error(CamelUtils.getModule(), "Error when trying to call AgentShim.getAgent() from bootstraptracer");
		}
		
		
		InputStream inputStream = null;
	
		try {
        	// Read the camel major version from the maven pom.properties
        	URL versURL = Thread.currentThread().getContextClassLoader().getResource(mavenPropertiesPath);
        	
        	Properties props = new Properties();
        	// When the resource is absent, the property is set to the default 2, but
        	// CamelUtils.setVersion is not called in that branch.
        	if(versURL != null) {
	        	inputStream = versURL.openStream();
	        	props.load(inputStream);
	        	
	        	String versNo = props.getProperty("version");
	        	// Only the text before the first dot is kept, so a version of 3.14.1 stores 3; a
	        	// pom.properties without a version key stores the default 2.
	        	getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.camel.version", versNo == null ? CAMEL_VERSION_VALUE: versNo.split("\\.")[0]);
	        	// The same value is also written to the agent from the probe information and,
	        	// next, to the AgentShim agent.
	        	data.getProbeInformation().getAgent().IAgent_getIndexedProperties().
	        							setProperty("introscope.agent.camel.version", versNo == null ? CAMEL_VERSION_VALUE: versNo.split("\\.")[0]);
	        	AgentShim.getAgent().IAgent_getIndexedProperties().
				                            setProperty("introscope.agent.camel.version", versNo == null ? CAMEL_VERSION_VALUE: versNo.split("\\.")[0]);
	        	CamelUtils.setVersion(Integer.parseInt(versNo == null ? CAMEL_VERSION_VALUE : versNo.split("\\.")[0]));
        	} else {
        		getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.camel.version", CAMEL_VERSION_VALUE);
        		data.getProbeInformation().getAgent().IAgent_getIndexedProperties().
								setProperty("introscope.agent.camel.version", CAMEL_VERSION_VALUE);
        	}
        	
    		CamelUtils.getLogger().info(CamelUtils.getModule(),
			"Value of introscope.agent.camel.version is:" + (getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.camel.version")));

    	} catch(Exception e) {
    		// Any failure here, including a non-numeric major version rejected by parseInt, falls
    		// back to version 2 for both the property and CamelUtils.
    		CamelUtils.getLogger().error(CamelUtils.getModule(), "BootstrapTracer:Error reading the camel version from " + mavenPropertiesPath + ": " + e.getMessage());
    		getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.camel.version", CAMEL_VERSION_VALUE);
    		CamelUtils.setVersion(Integer.parseInt(CAMEL_VERSION_VALUE));
        } finally {
    		// The stream is opened only when the resource exists, and a failure while closing it
    		// is ignored.
    		if (inputStream != null) {
	    		try {
					inputStream.close();
				} catch (IOException e) {
					;
				}
    		}
    	}
	}
}
