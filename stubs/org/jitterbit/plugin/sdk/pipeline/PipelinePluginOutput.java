// Stand-in for the Jitterbit agent's plug-in SDK, which no registry serves: only what this plug-in calls.
package org.jitterbit.plugin.sdk.pipeline;

import org.jitterbit.plugin.sdk.OutputFiles;

public class PipelinePluginOutput {

	private final OutputFiles _outputFiles = new OutputFiles();

	public OutputFiles getOutputFiles() {
		return _outputFiles;
	}
}
