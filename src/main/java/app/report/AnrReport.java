/*
 * Builds an ANR report from a platform ApplicationErrorReport. The package name and its installed
 * version go to the base report. When the ANR details are present, their activity, cause and info
 * text are copied.
 */
package app.report;

import android.app.ApplicationErrorReport;

import hu.pj.updater.App;
import com.google.gson.annotations.SerializedName;

public class AnrReport extends Report {

    @SerializedName("info")
    private final String info;
    @SerializedName("cause")
    private final String cause;
    @SerializedName("activity")
    private final String activity;

    private AnrReport(String packageName, ApplicationErrorReport.AnrInfo info, CharSequence message) {
        super(packageName, Report.describeInstalled(packageName, App.getApplication()), message.toString());
        // An error report without ANR details still yields a report; the three ANR fields are then
        // null.
        if(info == null) {
            this.info = null;
            this.cause = null;
            this.activity = null;
        } else {
            this.activity = info.activity;
            this.cause = info.cause;
            this.info = info.info;
        }
    }

    public static AnrReport fromReport(ApplicationErrorReport report, CharSequence message) {
        return new AnrReport(report.packageName, report.anrInfo, message);
    }
}
