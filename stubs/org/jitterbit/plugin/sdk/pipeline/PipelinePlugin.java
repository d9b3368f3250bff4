// Stand-in for the Jitterbit agent's plug-in SDK, which no registry serves: only what this plug-in calls.
// Its run() does the agent's part: data elements as name=value lines on standard input, the result on standard output.
package org.jitterbit.plugin.sdk.pipeline;

import java.io.File;
import java.util.Properties;

import org.jitterbit.plugin.sdk.DataElement;
import org.jitterbit.plugin.sdk.DataElementFactory;
import org.jitterbit.plugin.sdk.DataElements;
import org.jitterbit.plugin.sdk.DataType;

public abstract class PipelinePlugin {

	public abstract PluginResult run(PipelinePluginInput input, PipelinePluginOutput output, PipelinePluginContext context) throws Exception;

	public void run() {
		final DataElements dataElements = new DataElements();
		final PipelinePluginOutput output = new PipelinePluginOutput();
		final PipelinePluginContext context = new PipelinePluginContext(dataElements);
		try {
			final Properties settings = new Properties();
			settings.load(System.in);
			for (final String name : settings.stringPropertyNames()) {
				dataElements.add(DataElementFactory.newDataElement(name, DataType.STRING, settings.getProperty(name)));
			}
			final PluginResult result = run(new PipelinePluginInput(), output, context);
			System.out.println(result);
			if (result == PluginResult.FAILURE) {
				System.exit(1);
			}
		} catch (final Exception e) {
			System.out.println(PluginResult.FAILURE + ": " + e.getMessage());
			System.exit(1);
		}
		for (final DataElement e : dataElements.getDataElements()) {
			System.out.println(e.getName() + "=" + e.getValueAsString());
		}
		for (final File f : output.getOutputFiles()) {
			System.out.println(f.getPath());
		}
	}
}
