/*
 * Connects to a mail store with JavaMail, reads the first message of one folder and flattens it
 * into string properties. The constructors layer defaults, derived SSL and port settings, and then
 * the caller's own properties into _props, which read uses for the session, login and folder. read
 * collects the sender, CC addresses, subject and body text. It writes each named attachment part
 * to a file under basedir and can flag the message for deletion, which takes effect when the
 * folder closes.
 */
package gov.telrilio.ite.mail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.jitterbit.plugin.sdk.pipeline.PipelinePluginException;

public class POP3Client {
	
	public static final String FILE_PROPERTY_PREFIX = "file";
	public static final String FROM_PROPERTY_PREFIX = "from";
	public static final String NUMBER_OF_CC_PROPERTY = "number_of_ccs";
	public static final String CC_PROPERTY_PREFIX = "cc";
	public static final String SUBJECT_PROPERTY_PREFIX = "subject";
	public static final String BODY_PROPERTY_PREFIX = "body";

	public static final String BASE_DIR_PROPERTY = "basedir";
	private static final String MAIL_POP3_SOCKET_FACTORY_CLASS = "mail.pop3.socketFactory.class";
	private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	private static final String PORT_PROPERTY = "port";
	private static final String SSL_PROPERTY = "ssl";
	private static final String ATTACHMENT_PREFIX = "attachment_prefix";
	private static final String DELETE_MESSAGE = "delete_message";
	
	/**
	 * Holds both JavaMail session settings (mail.pop3.*) and this class's own keys such as host,
	 * username, folder and basedir; it is filled by the constructors and only read afterwards.
	 */
	private final Properties _props;

	public POP3Client() {
		_props = new Properties();
		_props.setProperty("provider","pop3");
		_props.setProperty("folder","INBOX");
		// The JVM temp directory is only a default; a basedir passed by the caller replaces it in
		// setProperties.
		_props.setProperty(BASE_DIR_PROPERTY, System.getProperty("java.io.tmpdir"));
	}

	public POP3Client(final Properties props) {
		this();
		setProperties(props);
	}

	/**
	 * Derived settings are written first and the caller's properties are copied after them, so any
	 * key the caller passes wins; the two port mirrors are set last, so they follow the final
	 * port. For example, ssl=1 with no port gives 995, and port=2110 gives 2110 for both mirrors.
	 */
	private void setProperties(final Properties props) {
		if ("1".equals(props.getProperty(SSL_PROPERTY))) {
			// trust=1 uses JavaMail's MailSSLSocketFactory with mail.pop3.ssl.trust set to "*",
			// which JavaMail applies to every host; otherwise the JDK SSL factory is used with
			// fallback to a plain socket turned off.
			if (props.getProperty("trust","0").equals("1")) {
				_props.setProperty(MAIL_POP3_SOCKET_FACTORY_CLASS, "com.sun.mail.util.MailSSLSocketFactory");
				_props.setProperty("mail.pop3.ssl.enable", "true");
				_props.setProperty("mail.pop3.ssl.trust", "*");
			} else {
				_props.setProperty(MAIL_POP3_SOCKET_FACTORY_CLASS, SSL_FACTORY);
				_props.setProperty("mail.pop3.socketFactory.fallback", "false");
			}
			if (!props.containsKey(PORT_PROPERTY)) {
				_props.setProperty(PORT_PROPERTY, "995");
			}
		} else {
			if (!props.containsKey(PORT_PROPERTY)) {
				_props.setProperty(PORT_PROPERTY, "110");
			}
		}
		
		Enumeration<?> propNames = props.propertyNames();
		while (propNames.hasMoreElements()) {
			String propName = propNames.nextElement().toString();
			_props.setProperty(propName, props.getProperty(propName));
		}

		_props.setProperty("mail.pop3.port", _props.getProperty(PORT_PROPERTY));
		_props.setProperty("mail.pop3.socketFactory.port", _props.getProperty(PORT_PROPERTY));
	}

	/**
	 * Any failure, including a missing folder, is rethrown as PipelinePluginException, and the
	 * folder and store are closed either way. An empty folder is not an error: the result then
	 * holds only basedir.
	 */
	public Properties read()  throws PipelinePluginException{
		final Properties properties = new Properties();
		Store store = null;
		Folder folder = null;
		boolean delete = false;
		try {
			Session session = Session.getInstance(_props);
			store = session.getStore(_props.getProperty("provider"));
			store.connect(_props.getProperty("host"), _props.getProperty("username"), _props.getProperty("password"));
			final String folderName = _props.getProperty("folder");
			folder = store.getFolder(folderName);
			if (folder == null) {
				throw new Exception("Cannot find folder " + folderName);
			}
			// The folder is opened read-write so that a DELETED flag can be stored and then
			// expunged on close.
			folder.open(Folder.READ_WRITE);
			// Only the exact string "true" turns deletion on.
			delete = "true".equals(_props.getProperty(DELETE_MESSAGE));
			Message messages[] = null;
			try {
				// Only message number 1 is fetched; JavaMail throws IndexOutOfBoundsException when
				// the folder has no such message, which leaves messages null.
				messages = folder.getMessages(1, 1);
			} catch (IndexOutOfBoundsException ioobe) {
				// empty folder: nothing to read
			}
			if (messages != null) {
				Message message = messages[0];
				Address[] froms = message.getFrom();
				if (froms != null && froms.length > 0) {
					// Only the first From address is kept, and it is cast to InternetAddress to
					// get the bare address.
					properties.setProperty(FROM_PROPERTY_PREFIX, ((InternetAddress) froms[0]).getAddress());
				} else {
					properties.setProperty(FROM_PROPERTY_PREFIX, "");
				}
				Address[] ccs = message.getRecipients(Message.RecipientType.CC);
				if (ccs == null) {
					properties.setProperty(NUMBER_OF_CC_PROPERTY, "0");
				} else {
					properties.setProperty(NUMBER_OF_CC_PROPERTY, String.valueOf(ccs.length));
					// CC keys are numbered from 1, so three CC recipients give number_of_ccs=3 and
					// cc1, cc2, cc3.
					for (int c=0;c<ccs.length; c++) {
						properties.setProperty(CC_PROPERTY_PREFIX+(c+1), ((InternetAddress) ccs[c]).getAddress());
					}
				}
				String subject = message.getSubject();
				properties.setProperty(SUBJECT_PROPERTY_PREFIX, subject != null ? subject : "");
				String attachmentPrefix = _props.getProperty(ATTACHMENT_PREFIX,"");
				String baseDir = _props.getProperty(BASE_DIR_PROPERTY,"");
				Object content = message.getContent();
				if (content instanceof Multipart) {
					Multipart multiPart = (Multipart) content;
					int multiPartCount = multiPart.getCount();
					for (int i = 0; i < multiPartCount; i++) {
						Part part = multiPart.getBodyPart(i);
						// Only top-level parts with both a disposition and a file name are saved;
						// nested multiparts are not searched for attachments.
						if (part.getDisposition() != null && part.getFileName() != null) {
							// keep only the last path segment so attachments stay inside baseDir
							String attachmentName= new File(MimeUtility.decodeText(part.getFileName())).getName();
							String aFilename = attachmentPrefix+attachmentName;
							dumpAttachmentToDisk(part, baseDir, aFilename);
							// The key uses the part index rather than an attachment count, so
							// attachments at parts 1 and 3 become file1 and file3. With
							// attachment_prefix "in_" and file name "x/y.pdf", the value is
							// "in_y.pdf" and the file is basedir/in_y.pdf.
							properties.setProperty(FILE_PROPERTY_PREFIX+i, aFilename);
						}
					}
				}
				// Body text comes from getText on the whole message, separately from the
				// attachment loop above.
				String body = getText(message);
				if (body != null) {
					properties.setProperty(BODY_PROPERTY_PREFIX, body);					
				}
				if (delete) {
					message.setFlag(Flags.Flag.DELETED, true);
				}
			}
		} catch (Exception e) {
			throw new PipelinePluginException(e.getMessage(),e);
		} finally {
				try {
					// close(true) expunges messages flagged DELETED, so the deletion only happens
					// once this close is reached.
					if (folder != null) {
						folder.close(delete); //close and delete hit and run
					}
				} catch (MessagingException me) {
					me.printStackTrace();
				}
				try {
					if (store != null) {
						store.close();
					}
				} catch (MessagingException me) {
					me.printStackTrace();
				}
		}
		// basedir is added after the finally so the caller can locate saved attachments; it is set
		// even when no message was read.
		properties.setProperty(BASE_DIR_PROPERTY, _props.getProperty(BASE_DIR_PROPERTY,""));
		return properties;
	}

	/**
	 * Copies the part's decoded content to baseDir/aFilename in 1 KB chunks, replacing any file of
	 * that name; the nested finally closes the input stream even if closing the output stream
	 * throws.
	 */
	private void dumpAttachmentToDisk(Part p, String baseDir, String aFilename) throws MessagingException, IOException,
			FileNotFoundException {
		File f = new File(baseDir,aFilename);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = p.getInputStream();
			fos = new FileOutputStream(f);
			int b=0;
			byte[] buf = new byte[1024];
			while ((b=is.read(buf)) !=-1) {
				fos.write(buf,0,b);
			}
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} finally {
				if (is !=null) {
					is.close();
				}
			}
		}
	}

	/**
	 * Return the primary text content of the message.
	 */
	private String getText(Part p) throws MessagingException, IOException {
		if (p.isMimeType("text/*")) {
			return (String)p.getContent();
		}
		
		if (p.isMimeType("multipart/alternative")) {
			// prefer html text over plain text
			Multipart mp = (Multipart)p.getContent();
			String text = null;
			// A plain part is kept only as a fallback; the first html part with text is returned
			// at once, and any other part type ends the scan with its own text. So plain followed
			// by html returns the html, and plain alone returns the plain text.
			for (int i = 0; i < mp.getCount(); i++) {
				Part bp = mp.getBodyPart(i);
				if (bp.isMimeType("text/plain")) {
					if (text == null)
						text = getText(bp);
					continue;
				} else if (bp.isMimeType("text/html")) {
					String s = getText(bp);
					if (s != null)
						return s;
				} else {
					return getText(bp);
				}
			}
			return text;
		} else if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart)p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String s = getText(mp.getBodyPart(i));
				if (s != null)
					return s;
			}
		}
		
		// Null means no text part was found, and read then sets no body key.
		return null;
	}
	
}
