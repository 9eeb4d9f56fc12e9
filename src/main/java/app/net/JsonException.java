package app.net;

import json.l_2;
import json.o_2;

public class JsonException extends Exception {
    private final int code;
    private final String errorMessage;

    JsonException(o_2 jsonObject) {
        this(codeOf(jsonObject), messageOf(jsonObject), null);
    }

    private static int codeOf(o_2 jsonObject) {
        if (jsonObject == null) {
            return -3;
        }
        if (jsonObject.size() == 0) {
            return -1;
        }
        l_2 element = jsonObject.l("id");
        return element.i() ? element.a() : -4;
    }

    private static String messageOf(o_2 jsonObject) {
        String text;
        if (jsonObject == null) {
            text = "Null error response";
        } else if (jsonObject.size() == 0) {
            text = "Empty error response";
        } else {
            l_2 element = jsonObject.l("message");
            text = element.i() ? element.e() : "Wrong message parameter";
        }
        return text;
    }

    public int getCode() {
        return this.code;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getLocalizedMessage() {
        return toString();
    }

    public String toString() {
        return this.errorMessage + " (code: " + this.code + ')';
    }

    public JsonException(int code, String str, Exception exception) {
        super(exception);
        this.code = code;
        this.errorMessage = str;
    }
}
