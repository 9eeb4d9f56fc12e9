/*
 * Carries a numeric code and a message for failed JSON calls, either given directly or read from a
 * server error object's id and message members. A null object maps to -3, an empty one to -1, and
 * a missing or non-primitive id to -4.
 */
package app.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonException extends Exception {
    private final int code;
    private final String errorMessage;

    JsonException(JsonObject jsonObject) {
        this(codeOf(jsonObject), messageOf(jsonObject), null);
    }

    private static int codeOf(JsonObject jsonObject) {
        if (jsonObject == null) {
            return -3;
        }
        if (jsonObject.size() == 0) {
            return -1;
        }
        JsonElement element = jsonObject.get("id");
        // For example, {"id":3,"message":"busy"} gives code 3, which doCall retries; -3 is the
        // same code JsonClientUtils uses for no network.
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : -4;
    }

    private static String messageOf(JsonObject jsonObject) {
        String text;
        if (jsonObject == null) {
            text = "Null error response";
        } else if (jsonObject.size() == 0) {
            text = "Empty error response";
        } else {
            JsonElement element = jsonObject.get("message");
            text = element != null && element.isJsonPrimitive() ? element.getAsString() : "Wrong message parameter";
        }
        return text;
    }

    public int getCode() {
        return this.code;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Returns toString, so logged messages read like "no network (code: -3)".
     */
    public String getLocalizedMessage() {
        return toString();
    }

    public String toString() {
        return this.errorMessage + " (code: " + this.code + ')';
    }

    public JsonException(int code, String message, Exception exception) {
        super(exception);
        this.code = code;
        this.errorMessage = message;
    }
}
