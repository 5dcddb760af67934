package co.almenia.mar.model;

/**
 * A file attached to an announcement, as the server sends it; chat uses only the url. The COLUMN
 * names are the JSON keys both of the API and of the attachments string stored in the
 * Announcements table.
 */
public class Attachment {
    /**
     * The file extension without the dot, e.g. "pdf".
     */
    private String format;
    private String public_id;
    /**
     * Its last path segment is used as the local file name.
     */
    private String url;

    public enum COLUMN {
        FORMAT("format"),
        PUBLIC_ID("public_id"),
        URL("url");

        private String name;

        COLUMN(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPublic_id() {
        return public_id;
    }

    public void setPublic_id(String public_id) {
        this.public_id = public_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
