/*
 * Per-conversation flags that record whether a database insert has started and whether every
 * message has been fetched. COLUMN supplies the column names they are stored under.
 */
package co.almenia.mar.model.ChatMessaging.database;

public class DbConversationFlags {
    private String conversationId;
    private int isDbInsertStarted;//0 or 1
    private int areAllMessagesFetched;//0 or 1

    /**
     * Each constant's getName and toString both return its column name, so a constant can be
     * concatenated straight into a query string.
     */
    public enum COLUMN {
        CONVERSATION_ID("conversationId"),
        DB_INSERT_STARTED("dbInsertStarted"),
        ALL_MESSAGES_FETCHED("allMessagesFetched");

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

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getIsDbInsertStarted() {
        return isDbInsertStarted;
    }

    /**
     * Setters accept any int; the 0-or-1 range is only a convention and is not checked here.
     */
    public void setIsDbInsertStarted(int isDbInsertStarted) {
        this.isDbInsertStarted = isDbInsertStarted;
    }

    public int getAreAllMessagesFetched() {
        return areAllMessagesFetched;
    }

    public void setAreAllMessagesFetched(int areAllMessagesFetched) {
        this.areAllMessagesFetched = areAllMessagesFetched;
    }
}
