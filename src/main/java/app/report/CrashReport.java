/*
 * Builds a crash report for a package. The builder collects the error text, an optional user
 * message, a description of the failing thread and the installed version. build then passes these
 * to the base report, which also records the saved email and recent log text. withThread and
 * withContext are optional and can be called in any order before build; if a step is skipped, its
 * field stays null.
 */
package app.report;

import android.content.Context;
import com.google.gson.annotations.SerializedName;

public class CrashReport extends Report {

    @SerializedName("error")
    private final String error;
    @SerializedName("thread_info")
    private final String threadInfo;

    private CrashReport(
            String packageName, String error,
            String appVersion, String userMessage,
            String threadInfo
    ) {
        super(packageName, appVersion, userMessage);
        this.error = error;
        this.threadInfo = threadInfo;
    }

    public static class CrashReportBuilder {
        private final String error;
        private final String packageName;
        private final String userMessage;
        private String appStatus, threadInfo;

        /**
         * Produces newline-terminated lines such as id=12, name=main and priority=5. A groupName
         * line is added without a trailing newline when the thread still has a group. A null
         * thread yields a fixed note instead.
         */
        private static String describeThread(Thread thread) {
            if(thread == null) {
                return "No broken thread, this might be a silent exception.";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("id=").append(thread.getId()).append("\n");
                sb.append("name=").append(thread.getName()).append("\n");
                sb.append("priority=").append(thread.getPriority()).append("\n");
                if(thread.getThreadGroup() != null) {
                    sb.append("groupName=").append(thread.getThreadGroup().getName());
                }
                return sb.toString();
            }
        }

        /**
         * Leaves the user message null; createWithMessage supplies one.
         */
        public static CrashReportBuilder create(String packageName, String error) {
            return new CrashReportBuilder(packageName, error, null);
        }

        public static CrashReportBuilder createWithMessage(String packageName, String error, String message) {
            return new CrashReportBuilder(packageName, error, message);
        }

        public CrashReportBuilder withThread(Thread thread) {
            this.threadInfo = describeThread(thread);
            return this;
        }

        /**
         * appVersion becomes the installed version name, or "not installed" when the package
         * manager does not report the package.
         */
        public CrashReportBuilder withContext(Context context) {
            this.appStatus = describeInstalled(this.packageName, context);
            return this;
        }

        public CrashReport build() {
            return new CrashReport(packageName, error, appStatus, userMessage, threadInfo);
        }

        public CrashReportBuilder(String packageName, String error, String message) {
            this.packageName = packageName;
            this.error = error;
            this.userMessage = message;
        }
    }
}
