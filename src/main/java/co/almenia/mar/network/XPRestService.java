package co.almenia.mar.network;

import co.almenia.mar.model.ChatMessaging.contacts.ChatContactApiModel;
import co.almenia.mar.model.ChatMessaging.conversations.ChannelNameModel;
import co.almenia.mar.model.ChatMessaging.conversations.ConversationModel;
import co.almenia.mar.model.ChatMessaging.messages.MessageModel;
import co.almenia.mar.model.UserIdModel;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit calls of the v2 API, relative to RestAdaptorFactory.BASE_URL_V2
 * (https://api.tutorapp.example/v2/). Every call sends the app token in the x-access-token header.
 *
 * <pre>
 * GET  userId                                                         getUserId
 * GET  chat/contacts                                                  getChatContacts
 * GET  chat/conversations                                             getConversations
 * POST chat/conversations        body {"participants":[id],"type":"individual"}   startConversation
 * GET  chat/conversations/{conversationId}/messages?limit=L&amp;offset=O   getChatMessagesWithLimitOffset
 * GET  chat/conversations/{conversationId}/messages/after/{messageId}  getChatMessagesAfterMessageId
 * </pre>
 *
 * The chat screen sends a message with Volley, not through this interface:
 * POST chat/conversations/{conversationId}/messages (SendChatMessageService).
 *
 * Every answer is a JSON body whose "code" and "message" the callers read (BaseResponseModel),
 * plus the payload of the return type. The callers judge success by the body's "code" and detect
 * an expired token by the body's "message", so the server answers those cases with HTTP 200 and
 * that body (Retrofit gives no body on 4xx/5xx). The one exception is getChatContacts, whose
 * caller checks the HTTP status for 200.
 */
public interface XPRestService {

    /**
     * The signed-in user's numeric id (UserIdModel.getUserId()).
     */
    @GET("userId")
    Call<UserIdModel> getUserId(@Header("x-access-token") String token);

    /**
     * The people this user may start a chat with.
     */
    @GET("chat/contacts")
    Call<ChatContactApiModel> getChatContacts(@Header("x-access-token") String token);

    /**
     * This user's conversations, each with its participants and last message.
     */
    @GET("chat/conversations")
    Call<ConversationModel> getConversations(@Header("x-access-token") String token);

    /**
     * Starts (or finds) the conversation with the participants in body; answers code 200 or 201
     * with its channel name, which is the conversation id ("private-...").
     */
    @POST("chat/conversations")
    Call<ChannelNameModel> startConversation(@Header("x-access-token") String token,
                                             @Body JsonObject body);

    /**
     * A page of a conversation's messages, newest first, skipping the newest offset messages.
     */
    @GET("chat/conversations/{conversationId}/messages")
    Call<MessageModel> getChatMessagesWithLimitOffset(@Header("x-access-token") String token,
                                                      @Path("conversationId") String conversationId,
                                                      @Query("limit") int limit,
                                                      @Query("offset") int offset);

    /**
     * The conversation's messages whose id is greater than messageId, oldest first (the caller
     * reverses them).
     */
    @GET("chat/conversations/{conversationId}/messages/after/{messageId}")
    Call<MessageModel> getChatMessagesAfterMessageId(@Header("x-access-token") String token,
                                                     @Path("conversationId") String conversationId,
                                                     @Path("messageId") int messageId);
}
