/*
 * Manual driver that builds connection properties from up to six command-line arguments, using
 * built-in defaults where an argument is absent. It then calls POP3Client.read up to 100 times on
 * one client, printing each result until a read finds nothing or fails.
 */
package gov.telrilio.ite.mail.test;

import gov.telrilio.ite.mail.POP3Client;

import java.util.Properties;

public class POP3ClientTest {

	public static void main(String[] args) {
		final Properties properties = new Properties();

		properties.setProperty("host", getArgValue(args,0,"pop.gmail.com"));
		properties.setProperty("username", getArgValue(args,1,"somebody@mail.example"));
		properties.setProperty("password", getArgValue(args,2,"password"));
		properties.setProperty("provider", getArgValue(args,3,"pop3"));
		properties.setProperty("port", getArgValue(args,4,"995"));
		properties.setProperty("ssl", getArgValue(args,5,"1"));
		
		final POP3Client pop3 = new POP3Client(properties);
		for (int i=0;i<100; i++) {
			if (!readFromClient(pop3)) {
				break;
			}
		}
	}

	private static String getArgValue(String[] args, int idx, String def) {
		// A missing, null or empty argument at idx yields def; for example, args {"host"} with idx
		// 1 returns the default username.
		if (args != null && args.length>idx && args[idx] != null && args[idx].length()>0) {
			return args[idx];
		} else {
			return def;
		}
		
	}

	private static boolean readFromClient(final POP3Client pop3) {
		try {
			Properties properties = pop3.read();
			// A missing from key means no message was read, because read sets from whenever it
			// finds one.
			if (properties.containsKey("error") || !properties.containsKey("from")) {
				System.out.println("Nothing to read, or error");
				return false;
			} else {
				properties.list(System.out);
				return true;
			}
		} catch (Exception e) {
			System.out.println("Caught an exception!");
			System.out.println(e.getMessage());
			e.printStackTrace();
			// Any exception ends the JVM with status 1; the return after it never runs but is
			// still needed because exit is an ordinary method call.
			System.exit(1);
			return false;
		}
	}

}
