package co.almenia.mar.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import co.almenia.mar.model.ChatMessaging.database.DbMessage;
import co.almenia.mar.model.ChatMessaging.messages.Message;
import co.almenia.mar.network.RestAdaptorFactory;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.cloudinary.Cloudinary;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sends one chat message, started by DbMessage.sendMessage. A multimedia message's file is
 * uploaded to Cloudinary first and its secure_url becomes the attachmentUrl; then the message is
 * POSTed to BASE_URL_V2 + "chat/conversations/{conversationId}/messages" with the x-access-token
 * header and the body {"message": text, "messageType": type, "attachmentUrl": url (multimedia
 * only)}. The server answers {"code": 201, "message": ..., "data": the stored message with
 * messageId, senderId, message, messageType, attachmentUrl, messageCreatedAt}.
 *
 * Answers on the intent's ResultReceiver: 5 with the sent message under "param_message"; 7 with no
 * data when sending failed; 7 with the message when its attachment file is missing. The Messages
 * table is left to DbMessage.
 */
public class SendChatMessageService extends IntentService {

    public static final String TAG = SendChatMessageService.class.getName();

    public static final String PARAM_RESULT_RECEIVER = "param_result_receiver";
    public static final String PARAM_MESSAGE = "param_message";

    public static final int RESULT_SENT = 5;
    public static final int RESULT_FAILED = 7;

    public SendChatMessageService() {
        super("SendChatMessageService");
    }

    /**
     * Runs on the service's own thread, so the upload and the request are waited for here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver resultReceiver = intent.getParcelableExtra(PARAM_RESULT_RECEIVER);
        DbMessage message = intent.getParcelableExtra(PARAM_MESSAGE);
        if (resultReceiver == null) {
            return;
        }
        if (message == null || !Utils.isDeviceOnline(this)) {
            sendResult(resultReceiver, RESULT_FAILED, null);
            return;
        }

        String attachmentUrl = message.getAttachmentUrl();
        boolean isMultimedia = !Message.MESSAGE_TYPE.TEXT.getName().equals(message.getMessageType());
        // A resend whose file was already uploaded keeps that URL.
        if (isMultimedia && TextUtils.isEmpty(attachmentUrl)) {
            String localPath = message.getLocalAttachmentUrl();
            File file = localPath == null ? null : new File(localPath);
            if (file == null || !file.isFile()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(PARAM_MESSAGE, message);
                sendResult(resultReceiver, RESULT_FAILED, bundle);
                return;
            }
            attachmentUrl = uploadFile(file);
            if (attachmentUrl == null) {
                sendResult(resultReceiver, RESULT_FAILED, null);
                return;
            }
        }

        Message sentMessage = postMessage(message, isMultimedia ? attachmentUrl : null);
        if (sentMessage == null) {
            sendResult(resultReceiver, RESULT_FAILED, null);
            return;
        }
        // DbMessage reads the server's id, time and attachment URL from what comes back. The
        // message from the intent is left untouched: in-process it can be the very object the
        // chat list shows.
        if (isMultimedia && sentMessage.getAttachmentUrl() == null) {
            sentMessage.setAttachmentUrl(attachmentUrl);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_MESSAGE, sentMessage);
        sendResult(resultReceiver, RESULT_SENT, bundle);
    }

    /**
     * Sends the result from the main thread, where DbMessage's receiver updates the chat list, so
     * that does not rest on the receiver posting to its own Handler.
     */
    private void sendResult(final ResultReceiver resultReceiver, final int resultCode, final Bundle resultData) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                resultReceiver.send(resultCode, resultData);
            }
        });
    }

    /**
     * Unsigned upload with the app's preset; returns the secure_url, or null when it fails.
     */
    private String uploadFile(File file) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(Constant.CLOUDINARY_PARAM_CLOUD_NAME, Constant.CLOUDINARY_CLOUD_NAME);
        Cloudinary cloudinary = new Cloudinary(map);
        try {
            Map<String, String> config = new HashMap<String, String>();
            // "auto" lets the upload service detect the file type itself (images and documents).
            config.put("resource_type", "auto");
            Map result = cloudinary.uploader().unsignedUpload(file, Constant.CLOUDINARY_UNSIGNED_KEY, config);
            if (result != null && result.get("secure_url") instanceof String) {
                return (String) result.get("secure_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTs the message and waits for the answer; returns the stored message from "data" when the
     * body's code is 200 or 201, else null.
     */
    private Message postMessage(DbMessage message, String attachmentUrl) {
        final String token = SharedPrefUtils.getAlmeniaToken(this);
        final String url = RestAdaptorFactory.BASE_URL_V2 + "chat/conversations/"
                + message.getConversationId() + "/messages";
        Log.d(TAG, url);
        try {
            JSONObject body = new JSONObject();
            body.put("message", message.getMessage() != null ? message.getMessage() : "");
            body.put("messageType", message.getMessageType());
            if (attachmentUrl != null) {
                body.put("attachmentUrl", attachmentUrl);
            }

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, future, future) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("x-access-token", token);
                    return headers;
                }
            };
            // No automatic retry, so a message is never posted twice; the user resends instead.
            request.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
            future.setRequest(request);
            VolleySingleton.getInstance().getRequestQueue().add(request);

            // Volley delivers on the main thread; this thread only waits for it.
            JSONObject response = future.get(Constant.VOLLEY_TIMEOUT * 2, TimeUnit.MILLISECONDS);
            int code = response.optInt("code");
            JSONObject data = response.optJSONObject("data");
            if ((code == 200 || code == 201) && data != null) {
                return new Gson().fromJson(data.toString(), Message.class);
            }
            Log.d(TAG, "Send refused: " + response.optString("message"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
