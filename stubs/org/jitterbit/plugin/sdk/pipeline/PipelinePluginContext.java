// Stand-in for the Jitterbit agent's plug-in SDK, which no registry serves: only what this plug-in calls.
package org.jitterbit.plugin.sdk.pipeline;

import org.jitterbit.plugin.sdk.DataElements;

public class PipelinePluginContext {

	private final DataElements _dataElements;

	public PipelinePluginContext(final DataElements dataElements) {
		_dataElements = dataElements;
	}

	public DataElements getDataElements() {
		return _dataElements;
	}
}
