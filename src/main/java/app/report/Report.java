/*
 * Base class for error reports. On top of the device info for a package, it records the app
 * version, the user message, the saved email and log text from DbLogger. All of these values are
 * read once, when the report is constructed.
 */
package app.report;

import android.content.Context;

import app.diagnostics.DeviceInfo;
import app.install.AppSettings;
import app.install.AppUtils;
import app.log.DbLogger;
import com.google.gson.annotations.SerializedName;

class Report extends DeviceInfo {

    @SerializedName("app_version")
    private final String appVersion;
    @SerializedName("user_msg")
    private final String userMessage;
    @SerializedName("email")
    private final String email;
    @SerializedName("logcat")
    private final String logcat;

    Report(String packageName, String appVersion, String userMessage) {
        super(packageName);
        this.appVersion = appVersion;
        this.userMessage = userMessage;
        this.email = AppSettings.getEmail();
        this.logcat = DbLogger.getLogs(25);
    }

    /**
     * Returns the installed version name, or the literal "not installed" when the package manager
     * does not list the package.
     */
    static String describeInstalled(String packageName, Context context) {
        return AppUtils.isPackageInstalled(context.getPackageManager(), packageName) ? 
                AppUtils.getAppVersionName(context, packageName) : "not installed";
    }
}
