/*
 * Exercises POP3ReaderPlugin end to end against an in-memory GreenMail POP3 server. The test
 * delivers one multipart message and passes the plug-in's settings in as string data elements.
 * After run, it checks three things: the data elements the plug-in added to that same list, the
 * files it reported as output, and what is left in the mailbox. The server is started inside the
 * test and stopped after each test.
 */
package gov.telrilio.ite.jitterbit.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jitterbit.plugin.sdk.DataElement;
import org.jitterbit.plugin.sdk.DataElementFactory;
import org.jitterbit.plugin.sdk.DataElements;
import org.jitterbit.plugin.sdk.DataType;
import org.jitterbit.plugin.sdk.pipeline.PipelinePluginContext;
import org.jitterbit.plugin.sdk.pipeline.PipelinePluginInput;
import org.jitterbit.plugin.sdk.pipeline.PipelinePluginOutput;
import org.jitterbit.plugin.sdk.pipeline.PluginResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

public class POP3ReaderPluginTest {

	/**
	 * Only the POP3 test port is served; JUnit Jupiter builds a new test object per test method,
	 * so each test gets a fresh server.
	 */
	private final GreenMail greenMail = new GreenMail(ServerSetupTest.POP3);

	@AfterEach
	public void stop() {
		greenMail.stop();
	}

	@Test
	public void readsTheMessageSavesItsAttachmentAndDeletesIt(@TempDir final Path baseDir) throws Exception {
		greenMail.start();
		final MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("ann@localhost"));
		// Two CC recipients in one comma-separated string, so the plug-in is expected to report
		// number_of_ccs as 2 and give cc1 and cc2 in this order.
		message.setRecipients(Message.RecipientType.CC, "bob@localhost, cid@localhost");
		message.setSubject("Report");
		// The text body is a multipart/alternative of plain and HTML nested inside a mixed
		// multipart; the body assertion expects the HTML alternative to be chosen over the plain
		// one.
		final MimeMultipart alternative = new MimeMultipart("alternative");
		alternative.addBodyPart(part("plain text", "text/plain"));
		alternative.addBodyPart(part("<b>html text</b>", "text/html"));
		final MimeBodyPart body = new MimeBodyPart();
		body.setContent(alternative);
		final MimeBodyPart attachment = part("a,b\n1,2\n", "text/plain");
		// The file name carries a relative directory part; the assertions expect it dropped, so
		// the file is saved directly in baseDir as in_report.csv and not in a sibling directory.
		attachment.setFileName("../x/report.csv");
		final MimeMultipart mixed = new MimeMultipart();
		mixed.addBodyPart(body);
		mixed.addBodyPart(attachment);
		message.setContent(mixed);
		// Registers the account the plug-in logs in with and drops the message straight into its
		// mailbox.
		greenMail.setUser("joe@localhost", "joe", "secret").deliver(message);

		final DataElements dataElements = new DataElements();
		// The names are the settings the plug-in reads; delete_message set to true is why the last
		// assertion expects an empty mailbox.
		final String[][] settings = {{"host", "127.0.0.1"}, {"username", "joe"}, {"password", "secret"},
				{"port", String.valueOf(ServerSetupTest.POP3.getPort())}, {"basedir", baseDir.toString()},
				{"attachment_prefix", "in_"}, {"delete_message", "true"}};
		for (final String[] setting : settings) {
			dataElements.add(DataElementFactory.newDataElement(setting[0], DataType.STRING, setting[1]));
		}
		final PipelinePluginOutput output = new PipelinePluginOutput();
		// The context wraps dataElements itself, so the values the plug-in sets are read back from
		// that same list below.
		final PluginResult result = new POP3ReaderPlugin().run(new PipelinePluginInput(), output, new PipelinePluginContext(dataElements));

		assertEquals(PluginResult.SUCCESS, result);
		final Map<String, String> values = new HashMap<String, String>();
		// If a name occurs twice, the later element overwrites the earlier one in the map.
		for (final DataElement e : dataElements.getDataElements()) {
			values.put(e.getName(), e.getValueAsString());
		}
		assertEquals("ann@localhost", values.get("from"));
		assertEquals("Report", values.get("subject"));
		assertEquals("2", values.get("number_of_ccs"));
		assertEquals("bob@localhost", values.get("cc1"));
		assertEquals("cid@localhost", values.get("cc2"));
		assertEquals("<b>html text</b>", values.get("body"));
		assertEquals("in_report.csv", values.get("file1"));
		assertEquals("1", values.get("number_of_attachments"));
		final File saved = baseDir.resolve("in_report.csv").toFile();
		// Exactly one output file is expected, the saved attachment with its prefix applied.
		assertArrayEquals(new Object[] {saved}, output.getOutputFiles().toArray());
		assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Zero messages left on the server shows the plug-in deleted the message it read.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	/**
	 * Builds a single body part from a string and a MIME type; the caller sets a file name
	 * afterwards when the part is an attachment.
	 */
	private static MimeBodyPart part(final String text, final String type) throws Exception {
		final MimeBodyPart part = new MimeBodyPart();
		part.setContent(text, type);
		return part;
	}
}
