/*
 * Public static sendEmail overloads turn address strings into InternetAddress arrays and choose
 * connection settings, either the given values or those from MailConfigData. They then hand
 * everything to one full send method, which builds a MimeMessage whose body is a
 * multipart/alternative of quoted-printable UTF-8 text and HTML parts, wrapped with the attachment
 * in a multipart/mixed when one is given. doSend then opens an SMTP transport with the instance's
 * stored host, port and credentials, sends, and closes it. The overloads returning boolean turn
 * IOException into false and let MessagingException propagate; the void ones propagate both.
 */
package au.com.obbetix.util.mail;

import au.com.obbetix.configuration.ConfigurationManager;
import au.com.obbetix.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds and sends multipart/alternative messages over authenticated SMTP, with an attachment
 * beside them in a multipart/mixed. Each instance carries its own host, port and credentials, and
 * the public static methods create one instance per call.
 */
public class MailUtil {

    private static final Logger log = Logger.getLogger(MailUtil.class);

    /**
     * These are keys into the per-instance Properties; doSend reads HOST, PORT, USERNAME and
     * PASSWORD back from it to connect.
     */
    private static final String HOST = "mail.smtp.host";
    private static final String PORT = "mail.smtp.port";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    /**
     * Set to "true" so the SMTP transport authenticates with the stored user and password.
     */
    private static final String AUTHENTICATION = "mail.smtp.auth";

    /**
     * Built once per instance by addProperties, then read by send to create the Session and by
     * doSend to connect.
     */
    private Properties properties;

    /**
     * Reads host, port, user and password from the MailConfigData configuration; used when callers
     * supply no connection details.
     */
    private MailUtil() {
        String hostName = ConfigurationManager.get(MailConfigData.class).getMailHost();
        String port = ConfigurationManager.get(MailConfigData.class).getMailPort();
        String userName = ConfigurationManager.get(MailConfigData.class).getMailUser();
        String password = ConfigurationManager.get(MailConfigData.class).getMailPassword();

        addProperties(hostName, port, userName, password);
    }

    private MailUtil(final String hostName, final String port, final String userName,
                    final String password) {
        addProperties(hostName, port, userName, password);
    }

    /**
     * Replaces the whole Properties object, so each instance holds exactly the four values passed
     * plus the auth flag.
     */
    private void addProperties(final String hostName, final String port, final String userName,
                    final String password) {
        this.properties = new Properties();
        this.properties.setProperty(HOST, hostName);
        this.properties.setProperty(PORT, port);
        this.properties.setProperty(USERNAME, userName);
        this.properties.setProperty(PASSWORD, password);
        this.properties.setProperty(AUTHENTICATION, "true");
    }

    /**
     * These convenience overloads encode String bodies as UTF-8 bytes and fill in null for the
     * missing recipients or attachment before delegating to the full send below.
     */
    private void send(final InternetAddress[] to, final InternetAddress[] cc,
                    final InternetAddress[] bcc, final InternetAddress from,
                    final InternetAddress replyTo, final String subject,
                    final String textContent, final String htmlContent)
                                    throws MessagingException, IOException {
        send(to, cc, bcc, from, replyTo, subject, textContent.getBytes("utf-8"),
                        htmlContent.getBytes("utf-8"), null);
    }

    /**
     * Byte bodies pass through unchanged; cc, bcc and attachment are null.
     */
    private void send(final InternetAddress[] to, final InternetAddress from,
                    final InternetAddress replyTo, final String subject, final byte[] textContent,
                    final byte[] htmlContent) throws MessagingException, IOException {
        send(to, null, null, from, replyTo, subject, textContent, htmlContent, null);
    }

    private void send(final InternetAddress[] to, final InternetAddress from,
                    final InternetAddress replyTo, final String subject, final String textContent,
                    final String htmlContent, final MailAttachment attachment)
                                    throws MessagingException, IOException {
        send(to, null, null, from, replyTo, subject, textContent.getBytes("utf-8"),
                        htmlContent.getBytes("utf-8"), attachment);
    }


    /**
     * Builds and sends the message. Each recipient kind may be null or empty, but at least one of
     * to, cc and bcc must hold an address, or IllegalArgumentException is thrown before any
     * Session is created. textContent and htmlContent must be non-null; an empty array leaves that
     * part out, so a call with "" as text yields an alternative multipart holding only the HTML
     * part.
     */
    private void send(final InternetAddress[] to, final InternetAddress[] cc,
                    final InternetAddress[] bcc, final InternetAddress from,
                    final InternetAddress replyTo, final String subject, final byte[] textContent,
                    final byte[] htmlContent, final MailAttachment attachment)
                                    throws MessagingException, IOException {
        // With debug enabled, to must be non-null. The summary also includes both bodies
        // in full.
        if (log.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer( "Sending email: { user = { ") ;
            for (int i=0; i< to.length; ++i) {
                buf.append(to[i].getAddress());
                if (i < to.length-1) {
                    buf.append(", ");
                }
            }
            buf.append(" }, from = ");
            buf.append(from != null ? from.getAddress() : null);
            buf.append(", replyTo = ");
            buf.append(replyTo != null ? replyTo.getAddress() : null);
            buf.append(", subject = ");
            buf.append(subject);
            buf.append(", textContent = ");
            buf.append(new String(textContent));
            buf.append(", htmlContent = ");
            buf.append(new String(htmlContent));
            if (attachment != null) {
                if (attachment.getInputStream() != null) {
                    buf.append(", attachmentInputStream = ");
                    buf.append(attachment.getInputStream().toString());
                }
                else {
                    buf.append(", attachmentFileLocation = ");
                    buf.append(attachment.getFileLocation());
                }
            }
            buf.append(" }");
            log.debug(buf.toString());
        }

        // Example: this throws when to has length 0 and cc and bcc are null, as happens when every
        // supplied address was blank.
        if ((to == null || to.length == 0) && (cc == null || cc.length == 0) && (bcc == null || bcc.length == 0)) {
            throw new IllegalArgumentException("No email destinations have been specified.");
        }

        // The Session takes the properties, including the auth flag; doSend still passes host,
        // port and credentials to connect explicitly.
        Session session = Session.getDefaultInstance(properties, null);
        Message message = new MimeMessage(session);
        if (to != null && to.length > 0) {
            message.addRecipients(Message.RecipientType.TO, to);
        }
        if (cc != null && cc.length > 0) {
            message.addRecipients(Message.RecipientType.CC, cc);
        }
        if (bcc != null && bcc.length > 0) {
            message.addRecipients(Message.RecipientType.BCC, bcc);
        }
        if (from != null) {
            message.setFrom(from);
        }
        if (replyTo != null) {
            message.setReplyTo(new InternetAddress[] {replyTo});
        }
        message.setSubject(subject);
        message.setSentDate(new Date());

        // Text goes in before HTML. In multipart/alternative a reader prefers the last part it can
        // display, so HTML wins when both parts exist.
        Multipart mp = new MimeMultipart("alternative");

        if (textContent.length > 0) {
            BodyPart textContentBodyPart = getTextContentBodyPart(textContent);
            mp.addBodyPart(textContentBodyPart);
        }

        if (htmlContent.length > 0) {
            BodyPart htmlContentBodyPart = getHtmlContentBodyPart(htmlContent);
            mp.addBodyPart(htmlContentBodyPart);
        }

        // The attachment is not an alternative of the body, so both go in a multipart/mixed.
        if (attachment != null) {
            // The alternative multipart becomes the content of a single body part so it can sit as
            // the first child of the mixed multipart, with the attachment as the second child.
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(mp);
            mp = new MimeMultipart("mixed");
            mp.addBodyPart(body);
            mp.addBodyPart(getAttachmentBodyPart(attachment));
        }

        message.setContent(mp);
        // saveChanges updates the MIME headers, such as Content-Type with its boundary, to match
        // the content before the transport writes the message.
        message.saveChanges();
        doSend(session, message);
    }

    /**
     * Stream attachments are fully buffered and named with a generated file name that carries the
     * attachment's extension. File attachments are read from the path by FileDataSource, which
     * also supplies the name. The Content-Transfer-Encoding header takes the value the
     * MailAttachment chose for its type.
     */
    private static MimeBodyPart getAttachmentBodyPart(MailAttachment attachment)
                    throws MessagingException, IOException {
        MimeBodyPart attachmentBodyPart = new MimeBodyPart();

        DataSource fds = null;
        boolean fromInputStream = attachment.getInputStream() != null;

        if (fromInputStream) { // Pass in a name as we don't have a filename available.
            String filename = FileUtil.generateFileNameOnly(attachment.getFileExtension());
            fds = new InputStreamDataSource(filename, attachment.getContentType().getName(),
                            attachment.getInputStream());
        }
        else {
            fds = new FileDataSource(attachment.getFileLocation());
        }

        attachmentBodyPart.setHeader("Content-Transfer-Encoding",
                        attachment.getContentTransferEncoding());
        attachmentBodyPart.setDataHandler(new DataHandler(fds));
        // The filename shown to the receiver is the DataSource name, so stream attachments get the
        // generated name and file attachments keep the file's own name.
        attachmentBodyPart.setFileName(fds.getName());
        return attachmentBodyPart;
    }

    /**
     * The HTML part has the same shape as the text part and differs only in Content-Type. Both
     * declare UTF-8, which matches the utf-8 bytes the send overloads produce.
     */
    private static BodyPart getHtmlContentBodyPart(byte[] htmlContent) throws MessagingException, IOException {
        InternetHeaders htmlHeaders = new InternetHeaders();
        htmlHeaders.addHeader( "Content-Type", "text/html; charset=UTF-8" );
        htmlHeaders.addHeader( "Content-Transfer-Encoding", "quoted-printable" );
        return new MimeBodyPart(htmlHeaders, quotedPrintable(htmlContent));
    }

    private static BodyPart getTextContentBodyPart(byte[] textContent) throws MessagingException, IOException {
        InternetHeaders textHeaders = new InternetHeaders();
        textHeaders.addHeader( "Content-Type", "text/plain; charset=UTF-8" );
        textHeaders.addHeader( "Content-Transfer-Encoding", "quoted-printable" );
        return new MimeBodyPart(textHeaders, quotedPrintable(textContent));
    }

    /**
     * A part built from headers and content takes the content as already encoded, so the bytes
     * are encoded as the Content-Transfer-Encoding header says.
     */
    private static byte[] quotedPrintable(byte[] content) throws MessagingException, IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        OutputStream out = MimeUtility.encode(encoded, "quoted-printable");
        out.write(content);
        // close flushes any bytes the encoder still holds, so toByteArray must come after it.
        // Example: the UTF-8 bytes C3 A9 of an accented e come out as =C3=A9, and a literal =
        // becomes =3D.
        out.close();
        return encoded.toByteArray();
    }

    /**
     * connect runs before the try, so a failed connection propagates without the error log and
     * without close. Once connected, the transport is closed whether sending succeeds or fails. A
     * port that is not a decimal integer makes Integer.valueOf throw NumberFormatException before
     * connecting.
     */
    private void doSend(Session session, Message message)
                    throws MessagingException {
        String host = properties.getProperty(HOST);
        String port = properties.getProperty(PORT);
        String username = properties.getProperty(USERNAME);
        String password = properties.getProperty(PASSWORD);

        Transport transport = session.getTransport("smtp");
        transport.connect(host, Integer.valueOf(port), username, password);

        try {
        	if (log.isDebugEnabled()) {
        	    List<String> recipients = getRecipientAddresses(message);
        	    log.debug(String.format("Sending message from host=[%s], port=[%s] to " +
        	                            "recipients=[%s]", host, port, StringUtils.join(recipients, ",")));
        	}

            // Delivers to every TO, CC and BCC address at once, as returned by getAllRecipients.
            transport.sendMessage(message, message.getAllRecipients());
        } catch (MessagingException e) {
            List<String> recipients = getRecipientAddresses(message);
            log.error(String.format("Failed to send message from host=[%s], port=[%s] to " +
                                    "recipients=[%s]", host, port, StringUtils.join(recipients, ",")));
            log.error(e, e);
            // Rethrown after logging, so callers still see the failure.
            throw e;
        } finally {
            transport.close();
        }
    }

    /**
     * Collects the plain address strings of all recipients for log lines; address types other than
     * InternetAddress are skipped.
     */
    private List<String> getRecipientAddresses(Message message) throws MessagingException {
        List<String> recipients = new ArrayList<String>();
        for (final Address address : message.getAllRecipients()) {
            if (address instanceof InternetAddress) {
                recipients.add(((InternetAddress)address).getAddress());
            }
        }
        return recipients;
    }

    /** Read-only DataSource that buffers the contents of an InputStream in memory. */
    private static class InputStreamDataSource implements DataSource {
        private String name;
        private String contentType;
        private ByteArrayOutputStream baos;

        /**
         * Drains the stream to its end in reads of up to 256 bytes at construction, so the data is
         * fixed before the message is built. The stream is not closed here, so closing it stays
         * with whoever supplied it.
         */
        InputStreamDataSource(final String name, final String contentType,
                        InputStream inputStream) throws IOException {
            this.name = name;
            this.contentType = contentType;
            baos = new ByteArrayOutputStream();
            byte[] buff = new byte[256];
            int read = 0;
            while ((read = inputStream.read(buff)) != -1) {
                baos.write(buff, 0, read);
            }
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Returns a fresh stream over a copy of the buffer on each call, so every reader
            // starts at the first byte and repeated reads give the same content.
            return new ByteArrayInputStream(baos.toByteArray());
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Writing is refused, so the buffered content stays as read at construction.
            throw new IOException("Cannot write to this read-only resource");
        }
    }

    /**
     * Sends an HTML-only message with the given connection details, and null recipient arrays
     * become empty lists. If host, port, user and password are all blank, the configured settings
     * are used instead.
     */
    public static void sendEmail(final String host,
                    final String port,
                    final String user,
                    final String password,
                    final String fromEmailAddress,
                    final String[] toEmailAddresses,
                    final String[] ccEmailAddresses,
                    final String[] bccEmailAddresses,
                    final String subject,
                    final String emailBody,
                    final String replyTo)
                                    throws MessagingException, IOException {
        sendEmail(host, port, user, password, fromEmailAddress,
                        toEmailAddresses == null ? new ArrayList<String>() : Arrays.asList(toEmailAddresses),
                        ccEmailAddresses == null ? new ArrayList<String>() : Arrays.asList(ccEmailAddresses),
                        bccEmailAddresses == null ? new ArrayList<String>() : Arrays.asList(bccEmailAddresses),
                        subject,
                        emailBody,
                        replyTo);
    }

    /**
     * Same as above, but always uses the configured mail settings, since it passes null for all
     * four connection values.
     */
    public static void sendEmail(final String fromEmailAddress,
                    final String[] toEmailAddresses,
                    final String[] ccEmailAddresses,
                    final String[] bccEmailAddresses,
                    final String subject,
                    final String emailBody,
                    final String replyTo)
                                    throws MessagingException, IOException {
        sendEmail(null, null, null, null, fromEmailAddress,
                        toEmailAddresses == null ? new ArrayList<String>() : Arrays.asList(toEmailAddresses),
                        ccEmailAddresses == null ? new ArrayList<String>() : Arrays.asList(ccEmailAddresses),
                        bccEmailAddresses == null ? new ArrayList<String>() : Arrays.asList(bccEmailAddresses),
                        subject,
                        emailBody,
                        replyTo);
    }

    /**
     * Turns the address lists into InternetAddress arrays, skipping null, empty and
     * whitespace-only entries and trimming the rest. It then picks the sender and Reply-To and
     * sends emailBody as the only part, as HTML, with empty plain text.
     */
    private static void sendEmail(final String host,
                    final String port,
                    final String user,
                    final String password,
                    String fromEmailAddress,
                    final List<String> toEmailAddresses,
                    final List<String> ccEmailAddresses,
                    final List<String> bccEmailAddresses,
                    final String subject,
                    final String emailBody,
                    String replyTo)
                                    throws MessagingException, IOException {

        // To Email Addresses
        int i=0;
        InternetAddress[] to = null;
        if (toEmailAddresses != null) {
            // Example: three entries, of which one is an address with spaces around it, one is all
            // spaces and one is null, give an array of size 3. Only slot 0 is filled, i ends at 1,
            // and copyOf trims the array to length 1.
            to = new InternetAddress[toEmailAddresses.size()];
            for (String toEmailAddress : toEmailAddresses) {
                if (StringUtils.isNotEmpty(toEmailAddress)) {
                    toEmailAddress = toEmailAddress.trim();
                    if (StringUtils.isNotEmpty(toEmailAddress)) {
                        to[i]= new InternetAddress(toEmailAddress);
                        i++;
                    }
                }
            }
            // Drop the slots left empty by skipped addresses
            to = Arrays.copyOf(to, i);
        }

        // CC Email Addresses
        InternetAddress[] cc = null;
        if (ccEmailAddresses != null) {
            cc = new InternetAddress[ccEmailAddresses.size()];
            // The counter is shared with the to loop, so it is reset before each list.
            i = 0;
            for (String ccEmailAddress : ccEmailAddresses) {
                if (StringUtils.isNotEmpty(ccEmailAddress)) {
                    ccEmailAddress = ccEmailAddress.trim();
                    if (StringUtils.isNotEmpty(ccEmailAddress)) {
                        cc[i] = new InternetAddress(ccEmailAddress);
                        i++;
                    }
                }
            }
            cc = Arrays.copyOf(cc, i);
        }

        // BCC Email Addresses
        InternetAddress[] bcc = null;
        if (bccEmailAddresses != null) {
            bcc = new InternetAddress[bccEmailAddresses.size()];
            i = 0;
            for (String bccEmailAddress : bccEmailAddresses) {
                if (StringUtils.isNotEmpty(bccEmailAddress)) {
                    bccEmailAddress = bccEmailAddress.trim();
                    if (StringUtils.isNotEmpty(bccEmailAddress)) {
                        bcc[i] = new InternetAddress(bccEmailAddress);
                        i++;
                    }
                }
            }
            bcc = Arrays.copyOf(bcc, i);
        }

        // From Email Address
        InternetAddress fromAddress = null;
        // The sender is the trimmed from value if it is non-empty, otherwise the trimmed replyTo,
        // otherwise a fixed no-reply address. A from value of only spaces leaves the sender unset,
        // because the replyTo branch is taken only when from is null or empty.
        if (StringUtils.isNotEmpty(fromEmailAddress)) {
            fromEmailAddress = fromEmailAddress.trim();
            if (StringUtils.isNotEmpty(fromEmailAddress)) {
                fromAddress = new InternetAddress(fromEmailAddress);
            }
        }
        else if (StringUtils.isNotEmpty(replyTo)) {
            replyTo = replyTo.trim();
            if (StringUtils.isNotEmpty(replyTo)) {
                fromAddress = new InternetAddress(replyTo);
            }
        }
        else { // None have been supplied, use home addresss.
            fromAddress = new InternetAddress("noreply@sender.example");
        }

        // ReplyTo Email Address
        InternetAddress replyToAddress = null;
        // Reply-To is set from replyTo whether or not that value also served as the sender.
        if (StringUtils.isNotEmpty(replyTo)) {
            replyTo = replyTo.trim();
            if (StringUtils.isNotEmpty(replyTo)) {
                replyToAddress = new InternetAddress(replyTo);
            }
        }

        // Uses the configured mail settings when no connection details are given.
        MailUtil mailUtil = null;
        // Blank includes whitespace-only values. If any one of the four is non-blank, all four
        // given values are used as they are.
        if (StringUtils.isBlank(host) && StringUtils.isBlank(port) && StringUtils.isBlank(user) &&
            StringUtils.isBlank(password)) {
            mailUtil = new MailUtil();
        }
        else {
            mailUtil = new MailUtil(host, port, user, password);
        }

        mailUtil.send(to, cc, bcc, fromAddress, replyToAddress, subject, "", emailBody);
    }

    /**
     * Attachment will be made from the data at the given attachmentFileURL.
     *
     * @param addressFrom
     * @param addresses
     * @param subject
     * @param body
     * @param attachmentFileURL
     * @return true if email is successfully sent, false otherwise
     * @throws MessagingException if an address is invalid or sending fails
     */
    public static boolean sendEmail(String addressFrom, String[] addresses, String subject,
                    String body, String attachmentFileURL) throws MessagingException {
        // The path goes into a file-backed MailAttachment, so the file is read only when the
        // message is built.
        return sendEmail(addressFrom, addresses, subject, body, new MailAttachment(attachmentFileURL));
    }

    /**
     * Attachment will be made from the given file location or input stream.
     *
     * @return true if email is successfully sent, false otherwise
     * @throws MessagingException if an address is invalid or sending fails
     */
    public static boolean sendEmail(String addressFrom, String[] addresses, String subject,
                    String body, MailAttachment attachment) throws MessagingException {

        // Null and empty entries are skipped, and the others are trimmed and parsed; a parse
        // failure surfaces as AddressException, which is a MessagingException.
        List<InternetAddress> addressList = new LinkedList<InternetAddress>();
        for (String address : addresses) {
            if (StringUtils.isNotEmpty(address)) {
                address = address.trim();
                addressList.add(new InternetAddress(address));
            }
        }
        InternetAddress[] addArr = new InternetAddress[addressList.size()];
        addArr = addressList.toArray(addArr);

        MailUtil mailUtil = new MailUtil();
        try {
            // addressFrom serves as both sender and Reply-To, and a fixed plain-text fallback
            // accompanies the HTML body.
            mailUtil.send(addArr, new InternetAddress(addressFrom), new InternetAddress(
                            addressFrom), subject, "Your email client does not support HTML emails.",
                            body, attachment);
            return true;
        }
        catch (UnsupportedEncodingException e) {
            log.error(e, e);
            return false;
        }
        catch (IOException e) {
            log.error(e, e);
            return false;
        }
    }

    public static boolean sendEmail(final String addressFrom, final String[] addresses, final String subject, final String body)
                    throws MessagingException {
        // The body is encoded as UTF-8 here to match the charset declared on the parts.
        return sendEmail(addresses, addressFrom, subject, body.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean sendEmail(final String[] addresses, final String addressFrom,
                    final String subject, final byte[] body) throws MessagingException {

        // Starts empty so that a null or empty addresses array still reaches send, which then
        // throws IllegalArgumentException because there are no cc or bcc recipients either.
        InternetAddress[] addArr = new InternetAddress[] {};
        if (addresses != null && addresses.length > 0) {
            List<InternetAddress> addressList = new LinkedList<InternetAddress>();
            for (String address : addresses) {
                if (StringUtils.isNotEmpty(address) ) {
                    address = address.trim();
                    addressList.add(new InternetAddress(address));
                }
            }
            addArr = new InternetAddress[addressList.size()];
            addArr = addressList.toArray(addArr);
        }

        MailUtil mailUtil = new MailUtil();
        try {
            mailUtil.send(addArr, new InternetAddress(addressFrom), new InternetAddress(
                            addressFrom), subject, "Your email client does not support HTML emails.".getBytes(),
                            body);
            return true;
        }
        catch (UnsupportedEncodingException e) {
            log.error(e, e);
            return false;
        }
        catch (IOException e) {
            log.error(e, e);
            return false;
        }
    }
}
