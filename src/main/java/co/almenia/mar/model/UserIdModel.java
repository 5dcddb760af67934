package co.almenia.mar.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the user-id request: code and message from the base class, and the numeric id of the
 * signed-in user.
 */
public class UserIdModel extends BaseResponseModel {
    @SerializedName("userId")
    @Expose
    private int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
