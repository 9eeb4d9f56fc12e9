package app.messages;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import app.report.Apk;

/**
 * Asks for the feedback messages of one app: count messages from offset, newest first. A missing
 * apk stands for the updater itself.
 */
public class MessageRequest {

    @SerializedName("app_id")
    private final String appId;
    @SerializedName("count")
    private final int count;
    @SerializedName("offset")
    private final int offset;

    public MessageRequest(Apk apk, int count) {
        this(apk, count, 0);
    }

    /**
     * The app comes from the intent's "apk" extra.
     */
    public MessageRequest(Intent intent, int count) {
        this(intent, count, 0);
    }

    public MessageRequest(Intent intent, int count, int offset) {
        this((Apk) intent.getSerializableExtra("apk"), count, offset);
    }

    private MessageRequest(Apk apk, int count, int offset) {
        this.appId = apk == null ? "hu.pj.updater" : apk.getPackageName();
        this.count = count;
        this.offset = offset;
    }
}
