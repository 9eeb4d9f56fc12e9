/*
 * Carries user feedback for an app id and package. A null or empty email is replaced by the
 * address stored in AppSettings when the report is created.
 */
package app.report;

import app.diagnostics.DeviceInfo;
import app.install.AppSettings;
import com.google.gson.annotations.SerializedName;

public class FeedbackReport extends DeviceInfo {

    @SerializedName("app_id")
    private final String appId;
    @SerializedName("user_msg")
    private final String userMessage;
    @SerializedName("email")
    private final String email;

    public FeedbackReport(String applicationId, String packageName, String userMessage, String email) {
        super(packageName);
        this.appId = applicationId;
        this.userMessage = userMessage;
        this.email = email == null || email.length() <= 0 ? AppSettings.getEmail() : email;
    }
}
