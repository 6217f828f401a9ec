/*
 * Learns which Apache Camel major version is on the classpath and publishes it when its probe
 * fires. The constructor fixes which pom.properties resource to read. Each trace start reloads
 * that file through the thread's context class loader. The leading version number goes into the
 * agent property "introscope.agent.camel.version" and, once parsed, into CamelUtils. Any failure
 * leaves the property at "2". The remaining tracer callbacks are empty.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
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

public class RouteBuilderTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Classpath resource path of the Maven pom.properties; it is set once in the constructor and
	 * read on every trace start.
	 */
	private String mavenPropertiesPath;
	/**
	 * Major version stored whenever the real one cannot be read.
	 */
	public static final String CAMEL_VERSION_VALUE = "2";

	public RouteBuilderTracer(IAgent agent,
			AttributeListing parameters,
			ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe,
				sampleTracedObject);
		mavenPropertiesPath = parameters.get("mavenPropertiesPath");
		// A missing or empty "mavenPropertiesPath" parameter falls back to the camel-core-engine
		// pom.properties.
		if(mavenPropertiesPath==null||mavenPropertiesPath.isEmpty()){
			mavenPropertiesPath = "META-INF/maven/org.apache.camel/camel-core-engine/pom.properties";
		}
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement stackElement) {
	}

	@Override
	public void ITracer_startTrace(int tracerIndex,
			InvocationData data) {
		// Runs on each trace start, so the resource is reloaded every time the probe fires.
		setCamelVersion();
	}

	private void setCamelVersion() {
		InputStream stream = null;
		try {
			// Read the maven properties to learn which camel version is used here.
			URL url = Thread.currentThread().getContextClassLoader().getResource(mavenPropertiesPath);
			Properties props = new Properties();
			if (url != null) {
				stream = url.openStream();
				props.load(stream);
				String version = props.getProperty("version");
				// Only the text before the first dot is kept, so "3.14.2" becomes "3"; a missing
				// "version" key gives "2".
				getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.camel.version", version==null?CAMEL_VERSION_VALUE:version.split("\\.")[0]);
				// A non-numeric leading part makes parseInt throw, and the catch below then
				// overwrites the property with "2".
				CamelUtils.setVersion(Integer.parseInt(version==null?CAMEL_VERSION_VALUE:version.split("\\.")[0]));
				
			}else{
				// With no resource found, only the property is set; CamelUtils.setVersion is not
				// called on this path.
				getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.camel.version", CAMEL_VERSION_VALUE);
			}
			CamelUtils.getLogger().info(
					CamelUtils.getModule(),
					"Value of introscope.agent.camel.version is:"
							+ getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.camel.version"));
		} catch (Exception e) {
			getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.camel.version", CAMEL_VERSION_VALUE);
		}finally{
			// Closes the stream whether loading succeeded or failed; errors from close are
			// ignored.
			if(stream!=null){
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData data) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// Returning false keeps this tracer active at all times.
		return false;
	}

	public void doOnStartTrace(int tracerIndex,
			IStackElement stackElement,
			ITransactionElement transactionElement) {

	}

	public void doOnEndTrace(int tracerIndex,
			IStackElement stackElement,
			ITransactionElement transactionElement) {
	
	}

}
