package co.almenia.mar.model.ChatMessaging.database;

/**
 * Column names of the Conversations table, filled from Conversation.
 */
public class DbConversation {

    /**
     * toString returns the column name, so a constant can be used directly in string
     * concatenation.
     */
    public enum COLUMN {
        CONVERSATION_ID("conversationId"),
        CONVERSATION_IMAGE_URL("conversationImageUrl"),
        CONVERSATION_NAME("conversationName"),
        CONVERSATION_TYPE("conversationType"),
        /**
         * 1 when replies are enabled, 0 when disabled.
         */
        REPLY_STATUS("replyStatus");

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
}
