/*
 * Times Camel processor nodes with blame-point tracing, but only for processors that are not on
 * the excluded list. ITracer_startTrace records the wall clock start and tests the processor label
 * against each exclusion regex, ignoring case. On a match it returns without marking the data.
 * Otherwise it sets a marker in the invocation data and delegates to the superclass.
 * ITracer_finishTrace delegates only when that marker is set, so for excluded processors the
 * superclass runs neither the start nor the finish half.
 */
package com.ca.apm.agent.extension.camel.process;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

/**
 * Used for showing only net time within the process/compnent node 
 */
public class ProcessorNetTimeTracer extends BlamePointTracer {

	/**
	 * Key of the marker that passes the start decision to the finish call through the same
	 * InvocationData.
	 */
	private static final String CAMEL_PROCESSOR_NAME_TRACER = "CamelProcessorNameTracer";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Boolean wasStartTraceQualified = (Boolean) data
				.get(CAMEL_PROCESSOR_NAME_TRACER);
		// A missing value, whether because start returned early or never ran, counts as not
		// qualified.
		if (wasStartTraceQualified != null && wasStartTraceQualified) {
			super.ITracer_finishTrace(tracerIndex, data);
		} else {
			if(CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
				CamelUtils.getLogger().debug(CamelUtils.getModule(),
					"ProcessorNetTimeTracer:Failed to run ITracer_finishTrace");
			}
		}
	}

	public ProcessorNetTimeTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int traceIndex, InvocationData data) {
		// Stored before the exclusion check, so the start time is recorded even for skipped
		// processors.
		data.storeWallClockStartTime();
		String processName = CamelUtils.getProcessLabel(data);
		int version = CamelUtils.getVersion();
		for (String processNameRegex : CamelAgentService
				.getExcludedProcessorList()) {
			// The "(?i)" prefix makes each configured pattern case-insensitive, and matches needs
			// the whole label to fit; for example, "to.*" excludes "To[direct:x]".
			if (processName != null
					&& processName.matches(
							"(?i)" + processNameRegex)) {
				if(CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
					CamelUtils
						.getLogger()
						.debug(CamelUtils.getModule(),
								"ProcessorNetTimeTracer:Skipping processor "
										+ processName
										+ " as it is matching with excluded processor list");
				}
				return;
			}
		}
       // Lowercasing first lets labels such as "DefaultProducerTemplate..." qualify; the override
       // applies only when CamelUtils reports version 3.
       if((processName != null && processName.toLowerCase().matches("defaultproducertemplate.*")) && version == 3){
    	   // report producer template processors under the Camel|Producer metric name
    	   data.put("formattedName", "Camel|Producer|{processLabel}|{processFunction}");
       }
		// Set only after the exclusion check has passed, because finishTrace delegates only when
		// it finds this marker.
		data.put(CAMEL_PROCESSOR_NAME_TRACER, Boolean.TRUE);
		super.ITracer_startTrace(traceIndex, data);
	}
}
