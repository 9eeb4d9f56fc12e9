/*
 * Holds one message as Gson fills it from the JSON fields message, email and time, and hands each
 * value back through its getter.
 */
package hu.pj.updater.models.message;

import com.google.gson.annotations.SerializedName;

/**
 * One feedback message as the server sends it.
 */
public class Message {

    @SerializedName("message")
    private String message;
    @SerializedName("email")
    private String email;
    @SerializedName("time")
    private String time;

    public String getMessage() {
        return message;
    }

    public String getEmail() {
        return email;
    }

    public String getTime() {
        return time;
    }
}
