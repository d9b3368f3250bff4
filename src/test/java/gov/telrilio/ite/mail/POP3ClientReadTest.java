/*
 * Tests POP3Client.read against GreenMail servers on both the plain POP3 and the POP3S test ports.
 * The user joe is registered before each test, and the servers are stopped after. Each client is
 * built from a Properties object made by settings, with text mails delivered as needed. The tests
 * check the returned properties, the exception on a bad login, that SSL settings apply per client,
 * and the command-line reader's output.
 */
package gov.telrilio.ite.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.jitterbit.plugin.sdk.pipeline.PipelinePluginException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import gov.telrilio.ite.mail.test.POP3ClientTest;

public class POP3ClientReadTest {

	/**
	 * Both ports start together so a test can stop the plain one and still reach the SSL one.
	 */
	private final GreenMail greenMail = new GreenMail(new ServerSetup[] {ServerSetupTest.POP3, ServerSetupTest.POP3S});

	@BeforeEach
	public void start() {
		greenMail.start();
		greenMail.setUser("joe@localhost", "joe", "secret");
	}

	@AfterEach
	public void stop() {
		greenMail.stop();
	}

	private void deliver(final String subject, final String text) {
		// Puts the mail straight into joe's mailbox without sending it through SMTP.
		greenMail.getUserManager().getUser("joe").deliver(GreenMailUtil.createTextEmail("joe@localhost", "ann@localhost", subject, text, ServerSetupTest.POP3));
	}

	/**
	 * Holds only host, user, password and port; tests add further keys such as ssl themselves.
	 */
	private static Properties settings(final String password, final int port) {
		final Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("username", "joe");
		p.setProperty("password", password);
		p.setProperty("port", String.valueOf(port));
		return p;
	}

	@Test
	public void readsPlainTextAndKeepsTheMessageWithoutDelete() throws Exception {
		deliver("Hello", "plain body");
		final POP3Client client = new POP3Client(settings("secret", ServerSetupTest.POP3.getPort()));
		final Properties first = client.read();
		// A message without CC headers is expected to report a count of 0 rather than leave the
		// key out.
		assertEquals("0", first.getProperty("number_of_ccs"));
		// trim allows for line endings added around the text when the mail is stored and read
		// back.
		assertEquals("plain body", first.getProperty("body").trim());
		// A second read on the same client still finds the subject, showing read left the message
		// on the server when no delete setting is given.
		assertEquals("Hello", client.read().getProperty("subject"));
	}

	@Test
	public void emptyMailboxGivesOnlyBaseDir() throws Exception {
		// With nothing in the mailbox, read still returns a result carrying basedir but no message
		// keys.
		final Properties result = new POP3Client(settings("secret", ServerSetupTest.POP3.getPort())).read();
		assertTrue(result.containsKey("basedir"));
		assertFalse(result.containsKey("from"));
	}

	@Test
	public void wrongPasswordThrows() {
		// A failed login surfaces as PipelinePluginException rather than as a mail exception.
		assertThrows(PipelinePluginException.class, () -> new POP3Client(settings("wrong", ServerSetupTest.POP3.getPort())).read());
	}

	@Test
	public void eachClientConnectsWithItsOwnSettings() throws Exception {
		deliver("Hello", "plain body");
		assertEquals("Hello", new POP3Client(settings("secret", ServerSetupTest.POP3.getPort())).read().getProperty("subject"));
		// With the plain service stopped, the next read can only succeed over POP3S, so a client
		// that reused the first client's settings would fail.
		greenMail.getPop3().stopService();
		final Properties ssl = settings("secret", ServerSetupTest.POP3S.getPort());
		// SSL and the trust flag are turned on for this client's own settings only, pointed at the
		// POP3S port.
		ssl.setProperty("ssl", "1");
		ssl.setProperty("trust", "1");
		assertEquals("Hello", new POP3Client(ssl).read().getProperty("subject"));
	}

	@Test
	public void commandLineReaderListsTheMessage() {
		deliver("Hello", "plain body");
		// System.out is swapped for a buffer to capture what main prints, and restored in finally
		// even if main throws, so later tests print normally.
		final PrintStream out = System.out;
		final ByteArrayOutputStream listed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(listed, true));
		try {
			POP3ClientTest.main(new String[] {"127.0.0.1", "joe", "secret", "pop3", String.valueOf(ServerSetupTest.POP3.getPort()), "0"});
		} finally {
			System.setOut(out);
		}
		// The listing is expected to show the message fields as name=value text.
		assertTrue(listed.toString().contains("from=ann@localhost"));
		assertTrue(listed.toString().contains("subject=Hello"));
	}
}
