/*
 * Tests MailUtil's sendEmail overloads against a GreenMail SMTP server on a free local port.
 * Before any test, the mail settings file is written into configuration.dir, pointing at that port
 * with the user and password the server accepts. This lets the overloads without server arguments
 * send through the same server. Each test starts a fresh server and stops it afterwards. GreenMail
 * stores one received message per delivered recipient, so the counts below follow the number of
 * addresses.
 */
package au.com.obbetix.util.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailUtilTest {

	private static int port;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private GreenMail greenMail;

	/**
	 * Binding port 0 gets a port from the system, and the socket releases it at once so the SMTP
	 * server can take it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void writeMailSettings() throws Exception {
		// The port is chosen once per class so that the settings file and every test's server
		// agree on it.
		port = freePort();
		File dir = new File(System.getProperty("configuration.dir"));
		dir.mkdirs();
		Files.write(new File(dir, "MailConfigData.xml").toPath(), ("<MailConfigData><mailHost>127.0.0.1</mailHost><mailPort>"
				+ port + "</mailPort><mailUser>mailer</mailUser><mailPassword>secret</mailPassword></MailConfigData>")
				.getBytes("UTF-8"));
	}

	@Before
	public void startServer() {
		// A fresh server per test keeps each test's received list free of earlier messages.
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser("mailer@example.com", "mailer", "secret");
		greenMail.start();
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	private static List<String> recipients(MimeMessage[] messages) throws MessagingException {
		List<String> result = new ArrayList<String>();
		for (MimeMessage message : messages) {
			result.add(((InternetAddress) message.getAllRecipients()[0]).getAddress());
		}
		return result;
	}

	private static MimeMultipart parts(MimeMessage message) throws Exception {
		return (MimeMultipart) message.getContent();
	}

	@Test
	public void givenServerDeliversToEveryRecipientWithReplyTo() throws Exception {
		// This form takes server, port, user, password, sender, the to, cc and bcc arrays,
		// subject, HTML body and reply-to.
		MailUtil.sendEmail("127.0.0.1", String.valueOf(port), "mailer", "secret", "sender@example.com",
				new String[] { "to@example.com", " ", "" }, new String[] { "cc@example.com" },
				new String[] { "bcc@example.com" }, "Order", "<b>shipped</b>", "reply@example.com");

		MimeMessage[] received = greenMail.getReceivedMessages();
		// There are three deliveries, one each for to, cc and bcc; the blank and empty entries in
		// the to array are dropped, as the single TO recipient confirms.
		assertEquals(3, received.length);
		MimeMessage message = received[0];
		assertEquals("Order", message.getSubject());
		assertEquals("sender@example.com", ((InternetAddress) message.getFrom()[0]).getAddress());
		assertEquals("reply@example.com", ((InternetAddress) message.getReplyTo()[0]).getAddress());
		assertEquals("to@example.com", ((InternetAddress) message.getRecipients(Message.RecipientType.TO)[0]).getAddress());
		assertEquals("cc@example.com", ((InternetAddress) message.getRecipients(Message.RecipientType.CC)[0]).getAddress());
		assertEquals(1, message.getRecipients(Message.RecipientType.TO).length);
		// The HTML body travels as the only part of a multipart message, typed text/html.
		assertEquals(1, parts(message).getCount());
		assertTrue(parts(message).getBodyPart(0).isMimeType("text/html"));
		assertEquals("<b>shipped</b>", GreenMailUtil.getBody(parts(message).getBodyPart(0)));
		assertTrue(GreenMailUtil.getBody(message).contains("shipped"));
	}

	@Test
	public void configuredServerAndSenderFallbacks() throws Exception {
		// With no sender, the reply-to address becomes the sender; with an empty sender and no
		// reply-to, a fixed default sender is used. Both sends go through the configured server.
		MailUtil.sendEmail(null, new String[] { "to@example.com" }, null, null, "From reply", "body", "reply@example.com");
		MailUtil.sendEmail("", new String[] { "to@example.com" }, null, null, "From nobody", "body", null);

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("reply@example.com", ((InternetAddress) received[0].getFrom()[0]).getAddress());
		assertEquals("noreply@sender.example", ((InternetAddress) received[1].getFrom()[0]).getAddress());
	}

	@Test
	public void fileAttachmentGoesUnderItsOwnName() throws Exception {
		File file = temp.newFile("invoice.txt");
		Files.write(file.toPath(), "total 42".getBytes("UTF-8"));

		// Two recipients mean two deliveries, and the send returns true on success.
		assertTrue(MailUtil.sendEmail("sender@example.com", new String[] { "to@example.com", "two@example.com" },
				"Invoice", "<p>attached</p>", file.getPath()));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		// the attachment goes beside the body, which keeps its two alternatives
		assertTrue(received[0].isMimeType("multipart/mixed"));
		MimeMultipart parts = parts(received[0]);
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(0).isMimeType("multipart/alternative"));
		MimeMultipart body = (MimeMultipart) parts.getBodyPart(0).getContent();
		assertTrue(body.getBodyPart(0).isMimeType("text/plain"));
		assertEquals("<p>attached</p>", body.getBodyPart(1).getContent());
		BodyPart attachment = parts.getBodyPart(1);
		// The file part is named after the file alone, not its full path.
		assertEquals("invoice.txt", attachment.getFileName());
		assertEquals("total 42", GreenMailUtil.getBody(attachment));
	}

	@Test
	public void streamAttachmentKeepsItsContentTypeAndExtension() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 };
		assertTrue(MailUtil.sendEmail("sender@example.com", new String[] { "to@example.com" }, "Chart", "<p>chart</p>",
				new MailAttachment(MailAttachment.ContentType.PNG_IMAGE, new ByteArrayInputStream(png))));

		BodyPart attachment = parts(greenMail.getReceivedMessages()[0]).getBodyPart(1);
		// The content type given to MailAttachment carries over to the part, and the generated
		// file name gets the matching extension.
		assertTrue(attachment.getContentType(), attachment.isMimeType("image/png"));
		assertTrue(attachment.getFileName().endsWith(".png"));
		assertArrayEquals(png, IOUtils.toByteArray(attachment.getInputStream()));
	}

	@Test
	public void plainFormSendsTextAndHtml() throws Exception {
		// an equals sign and a letter outside ASCII arrive as written
		assertTrue(MailUtil.sendEmail("sender@example.com", new String[] { "to@example.com" }, "Hello", "<i>hi a=3D \u00e9</i>"));

		MimeMultipart parts = parts(greenMail.getReceivedMessages()[0]);
		// The four-argument form sends two alternatives: a fixed plain-text notice first, then the
		// HTML.
		assertEquals(2, parts.getCount());
		assertEquals("Your email client does not support HTML emails.", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertEquals("<i>hi a=3D \u00e9</i>", parts.getBodyPart(1).getContent());
		assertEquals(java.util.Arrays.asList("to@example.com"), recipients(greenMail.getReceivedMessages()));
	}

	@Test
	public void noRecipientOrNoServerFails() throws Exception {
		try {
			// An empty recipient array is rejected with IllegalArgumentException.
			MailUtil.sendEmail("sender@example.com", new String[] {}, "Nobody", "body");
			fail("sent without recipients");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Nothing listens on a port taken from freePort, so the send fails with
			// MessagingException.
			MailUtil.sendEmail("127.0.0.1", String.valueOf(freePort()), "mailer", "secret", "sender@example.com",
					new String[] { "to@example.com" }, null, null, "Lost", "body", null);
			fail("sent to a closed port");
		} catch (MessagingException expected) {
		}
	}
}
