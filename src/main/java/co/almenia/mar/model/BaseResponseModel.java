/*
 * Common JSON response envelope with a numeric code and a message. Gson fills the fields by their
 * serialized names, and subclasses add their own payload.
 */
package co.almenia.mar.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;
    @SerializedName("code")
    @Expose
    public int code;

    @SerializedName("message")
    @Expose
    public String message;

}
