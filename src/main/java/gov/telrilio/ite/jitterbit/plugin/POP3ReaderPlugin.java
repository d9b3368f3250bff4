/*
 * Runs as a Jitterbit pipeline step that reads one mail message and publishes it. run copies every
 * context data element into a Properties, hands it to POP3Client, and turns the returned keys into
 * new data elements and the saved attachments into output files. The key names defined on
 * POP3Client are the contract between the two classes.
 */
package gov.telrilio.ite.jitterbit.plugin;

import gov.telrilio.ite.mail.POP3Client;

import java.io.File;
import java.util.Properties;

import org.jitterbit.plugin.sdk.DataElement;
import org.jitterbit.plugin.sdk.DataElementFactory;
import org.jitterbit.plugin.sdk.DataElements;
import org.jitterbit.plugin.sdk.DataType;
import org.jitterbit.plugin.sdk.OutputFiles;
import org.jitterbit.plugin.sdk.pipeline.PipelinePlugin;
import org.jitterbit.plugin.sdk.pipeline.PipelinePluginContext;
import org.jitterbit.plugin.sdk.pipeline.PipelinePluginInput;
import org.jitterbit.plugin.sdk.pipeline.PipelinePluginOutput;
import org.jitterbit.plugin.sdk.pipeline.PluginResult;

public class POP3ReaderPlugin extends PipelinePlugin {

	@Override
	public PluginResult run(final PipelinePluginInput input, final PipelinePluginOutput output, final PipelinePluginContext context) throws Exception {
		final Properties p = getPropertiesFromContext(context);
		final POP3Client pop3 = new POP3Client(p);
		final Properties properties = pop3.read();
		// A result with an "error" key prints that message and ends the step as a failure;
		// exceptions thrown by read propagate out of run instead.
		if (properties.containsKey("error")) {
			System.out.println(properties.getProperty("error"));
			return PluginResult.FAILURE;
		}
		// Results are added to the same data elements the inputs were read from, while the
		// attachments go into the output files.
		getResultData(properties,context,output);
		return PluginResult.SUCCESS;
	}

	private Properties getPropertiesFromContext(final PipelinePluginContext context) {
		final Properties p = new Properties();
		// The raw cast lets the untyped SDK collection be iterated as DataElements; each name
		// becomes a key, so a repeated name keeps only its last value.
		for (final DataElement e : (Iterable<DataElement>) (Iterable) context.getDataElements().getDataElements()) {
			p.setProperty(e.getName(), e.getValueAsString());
		}
		return p;
	}

	private void getResultData(final Properties properties, final PipelinePluginContext context, final PipelinePluginOutput output) {
		final OutputFiles attachments = output.getOutputFiles();
		final DataElements dataElements = context.getDataElements();
		// Attachment files are resolved against the basedir that POP3Client echoes back in its
		// result, which is the directory it wrote them to.
		final String baseDir= properties.getProperty(POP3Client.BASE_DIR_PROPERTY,"");
		int nofFileAtt = 0;
		// For a message with attachments at parts 1 and 2, keys file1 and file2 each add a file
		// and a data element, and number_of_attachments ends as 2; basedir matches neither test
		// and is not output.
		for (final String pName : properties.stringPropertyNames()) {
			if (isFileAttachment(pName)) {
				final String filename = properties.getProperty(pName);
				attachments.add(new File(baseDir,filename));
				dataElements.add(DataElementFactory.newDataElement(pName,DataType.STRING,filename));
				nofFileAtt++;
			} else if (isOutputData(pName)) {
				dataElements.add(DataElementFactory.newDataElement(pName,DataType.STRING,properties.getProperty(pName)));
			}
		}
		dataElements.add(DataElementFactory.newDataElement("number_of_attachments",DataType.INTEGER,nofFileAtt));
	}

	private static boolean isFileAttachment(final String pName) {
		return pName.startsWith(POP3Client.FILE_PROPERTY_PREFIX);
	}

	private static boolean isOutputData(final String pName) {
		// from, subject and number_of_ccs must match exactly, while cc1, cc2, ... and body keys
		// match by prefix.
		return pName.equals(POP3Client.FROM_PROPERTY_PREFIX) ||
				pName.equals(POP3Client.SUBJECT_PROPERTY_PREFIX) ||
				pName.equals(POP3Client.NUMBER_OF_CC_PROPERTY) ||
				pName.startsWith(POP3Client.CC_PROPERTY_PREFIX) ||
				pName.startsWith(POP3Client.BODY_PROPERTY_PREFIX);//TODO cleanup : move outputted properties to POP3Client class.
							
	}

	public static void main(final String[] args) {
		final POP3ReaderPlugin plugin = new POP3ReaderPlugin();
		plugin.run();
	}

}
