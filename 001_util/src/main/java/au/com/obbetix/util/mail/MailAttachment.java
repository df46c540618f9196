/*
 * Describes one mail attachment for the mail sender in this package to turn into a MIME part. The
 * attachment comes either from a file path or from an open stream. The stream constructor takes a
 * content type and derives from it the file extension used to name the part and the part's
 * Content-Transfer-Encoding. The path constructor keeps only the path and a quoted-printable
 * encoding, so its content type and extension stay null.
 */
package au.com.obbetix.util.mail;

import java.io.InputStream;

public class MailAttachment {
    /**
     * Each constant carries the MIME type string returned by getName, which becomes the
     * Content-Type of a stream-backed attachment.
     */
    public enum ContentType {
        HTML("text/html"),
        PLAINTEXT("text/plain"),
        PDF("application/pdf"),
        CSV("text/csv"),
        PNG_IMAGE( "image/png" ),
        GIF_IMAGE( "image/gif" ),
        JPEG_IMAGE( "image/jpeg" );

        String name;
        ContentType(String n) {
            name = n;
        }

        public String getName() {
            return name;
        }
    }

    private String fileLocation;
    private InputStream inputStream;
    private String fileExtension;
    private String contentTransferEncoding;
    private ContentType contentType;

    public MailAttachment(String fileLocation) {
        this.fileLocation = fileLocation;
        // This default holds for path-based attachments; only the stream constructor replaces it,
        // through setFileExtension.
        contentTransferEncoding = "quoted-printable";
    }

    /**
     * Maps each type to an extension and an encoding: PDF and the three image types get BASE64,
     * and the text types get quoted-printable. For example, PNG_IMAGE yields ".png" and BASE64.
     */
    private void setFileExtension(final ContentType contentType) {
        switch(contentType) {
        case PDF:
            this.fileExtension = ".pdf";
            this.contentTransferEncoding = "BASE64";
            break;
        case CSV:
            this.fileExtension = ".csv";
            this.contentTransferEncoding = "quoted-printable";
            break;
        case HTML:
            this.fileExtension = ".html";
            this.contentTransferEncoding = "quoted-printable";
            break;
        case PLAINTEXT:
            this.fileExtension = ".txt";
            this.contentTransferEncoding = "quoted-printable";
            break;
        case PNG_IMAGE:
            this.fileExtension = ".png";
            this.contentTransferEncoding = "BASE64";
            break;
        case GIF_IMAGE:
            this.fileExtension = ".gif";
            this.contentTransferEncoding = "BASE64";
            break;
        case JPEG_IMAGE:
            this.fileExtension = ".jpeg";
            this.contentTransferEncoding = "BASE64";
            break;
        default:
            break;
        }
    }

    /**
     * Attachment will be made from the underlying data at the passed in inputstream.
     *
     * @param inputStream - inputstream of data that's to be used
     */
    public MailAttachment(final ContentType contentType, final InputStream inputStream) {
        this.contentType = contentType;
        this.inputStream = inputStream;
        setFileExtension(contentType);
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }
}
