/*
 * Shows an alert dialog with a message field and Send/Cancel buttons, and on Send hands the typed
 * text to a background thread. When an Apk is set, the text goes to ServerReporter.sendFeedback
 * with that apk. Otherwise the private static helpers build an HTML body from the text plus
 * account, device, ABI, OS, memory, uptime and app-version details, and
 * SenderHelper.sendAttachedLog sends it. After either send, a toast is posted back through
 * AppUtils.mainHandler. Only showDialog, through the private constructor, leaves apk null and so
 * reaches the email path.
 */
package feedback;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import app.arrays.AppUtils;
import app.arrays.DialogIds;
import app.StringIds;
import app.arrays.TextIds;
import app.install.ServerReporter;
import app.log.AppLog;
import app.net.SenderHelper;
import app.prefs.PrefsManager;
import app.report.Apk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

public class FeedbackDialog implements DialogInterface.OnClickListener {
    /**
     * Built once in the private constructor. onClick finds the message field through this dialog,
     * and the send thread takes its Context from it.
     */
    private final AlertDialog dialog;
    /**
     * The app the feedback is about; null when the message goes to the makers (showDialog).
     */
    private Apk apk;

    /**
     * Passes this as the positive-button listener, so Send calls onClick. The null negative
     * listener lets Cancel just dismiss. From API 21 the layout is set by id; older versions
     * inflate it by hand with no parent.
     */
    @SuppressLint({"InflateParams"})
    private FeedbackDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(StringIds.feedbackTitle)
                .setNegativeButton(StringIds.cancelText, null);
        AlertDialog contentView;
        if (Build.VERSION.SDK_INT >= 21) {
            contentView = builder
                    .setView(DialogIds.dialogContentLayoutId)
                    .setPositiveButton(StringIds.sendText, this)
                    .create();
        } else {
            contentView = builder
                    .setView(LayoutInflater.from(context)
                            .inflate(DialogIds.dialogContentLayoutId, null))
                    .setPositiveButton(StringIds.sendText, this)
                    .create();
        }
        this.dialog = contentView;
    }

    /**
     * Feedback about apk, or about the updater itself when apk is null.
     */
    public FeedbackDialog(Context context, Apk apk) {
        this(context);
        // A null apk is replaced with Apk.forUpdater(context). As a result, feedback made through
        // this constructor takes the ServerReporter path in onClick.
        this.apk = apk == null ? Apk.forUpdater(context) : apk;
    }

    /**
     * Locale.ENGLISH keeps the decimal point a dot. For example, 1536 gives "1536B, 1.50KB,
     * 0.00MB" because 1.5 / 1024 rounds to 0.00.
     */
    private static String formatSize(long size) {
        float kb = size / 1024.0F;
        float mb = kb / 1024.0F;
        return String.format(Locale.ENGLISH, "%dB, %.2fKB, %.2fMB", size, kb, mb);
    }

    /**
     * Joins every line with "\n" and then drops the last newline, so lines "a" and "b" give
     * "a\nb". Empty input gives "", and so does a single empty line, because its buffer length is
     * 1. Closing the reader also closes the stream.
     */
    private static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    sb.append(line).append("\n");
                } else {
                    break;
                }
            }
        }
        return sb.length() > 1 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Any Throwable while gathering details turns into a short HTML paragraph holding the stack
     * trace. A message is still sent in that case. The user's text goes into the pre block
     * unchanged.
     */
    private static String buildEmailBody(CharSequence text, Context context) {
        try {
            return "<p><a href='mailto:"
                    + getUserEmail(context)
                    + "'>Felhasználó</a> üzenete:</p>"
                    + "<pre>"
                    + text
                    + "</pre>"
                    + "<p><u>Információk az eszközről:</u><br />"
                    + getSystemInfo()
                    + "<br />Memória információk: "
                    + getMemoryInfo()
                    + "</p>"
                    + "<p>Az alkalmazás ("
                    + context.getPackageName()
                    + ") verziója: <b>"
                    + getAppVersion(context)
                    + "</b></p>";
        } catch (Throwable t) {
            return "<p>Az üzenet összeállítása közben a következő hiba történt: "
                    + Log.getStackTraceString(t)
                    + "</p>";
        }
    }

    /**
     * Above API 21, all supported ABIs are listed in Arrays.toString form, for example "[a, b]".
     * At 21 and below, only the single CPU_ABI is returned.
     */
    private static String getAbi() {
        return Build.VERSION.SDK_INT > 21 ? Arrays.toString(Build.SUPPORTED_ABIS) : Build.CPU_ABI;
    }

    private static String getSavedEmail() {
        return PrefsManager.getInstance().getString("pref_email");
    }

    @SuppressLint({"HardwareIds"})
    private static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.ID + " " + Build.MODEL + " (S/N: " + Build.SERIAL + ")";
    }

    private static String getSystemInfo() {
        return getDeviceInfo()
                + ", ABI: "
                + getAbi()
                + "; OS: Android "
                + Build.VERSION.RELEASE
                + " "
                + Build.VERSION.CODENAME
                + " (API: "
                + Build.VERSION.SDK_INT
                + "); Runtime info ==> "
                + getUptime();
    }

    /**
     * Tries sources in order: the first Google-type account name, then the first account of any
     * type, then the saved pref_email, and finally "Anonymous". An account lookup runs again when
     * its value is returned.
     */
    private static String getUserEmail(Context context) {
        return !getGoogleAccount(context).isEmpty()
                ? getGoogleAccount(context)
                : !getLocalAccount(context).isEmpty()
                ? getLocalAccount(context)
                : TextUtils.isEmpty(getSavedEmail())
                ? "Anonymous"
                : getSavedEmail();
    }

    private static String getGoogleAccount(Context context) {
        return firstAccountName(AccountManager.get(context.getApplicationContext())
                .getAccountsByType("com.google"));
    }

    private static String getLocalAccount(Context context) {
        return firstAccountName(AccountManager.get(context.getApplicationContext()).getAccounts());
    }

    private static String getMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        return "Total memory: "
                + formatSize(rt.totalMemory())
                + "; Max. memory: "
                + formatSize(rt.maxMemory())
                + "; Free memory: "
                + formatSize(rt.freeMemory());
    }

    /**
     * Runs the uptime command and returns its output without the trailing newline. destroy() in
     * finally ends the process even if reading fails. An IOException is logged and gives "0:0".
     */
    private static String getUptime() {
        try {
            final Process process = Runtime.getRuntime().exec("uptime");
            try {
                return readStream(process.getInputStream());
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            AppLog.debug("Utils#getUpTime: " + e);
            return "0:0";
        }
    }

    /**
     * Returns "N.N" if the package is not found.
     */
    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logWithPriority(Log.WARN, "SendMailDialog#getVersionName -> " + e);
            return "N.N";
        }
    }

    /**
     * The empty string on no accounts is what getUserEmail checks to fall through to the next
     * source.
     */
    private static String firstAccountName(Account[] accounts) {
        return accounts.length > 0 ? accounts[0].name : "";
    }

    public void show() {
        if (dialog.getWindow() != null) {
            // make the soft keyboard visible
            dialog.getWindow().setSoftInputMode(4);
        }
        // findViewById runs only after show(), once the dialog has installed its content view, so
        // the message field can take focus.
        dialog.show();
        dialog.findViewById(TextIds.messageTextId).requestFocus();
    }

    public static void showDialog(Context context) {
        new FeedbackDialog(context).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText bodyView = this.dialog.findViewById(TextIds.messageTextId);
        if (!TextUtils.isEmpty(bodyView.getText())) {
            new Thread("send_mail_thread") {
                private void showToast(EditText text) {
                    Toast.makeText(text.getContext(), StringIds.sentToast, Toast.LENGTH_LONG).show();
                }

                @Override // java.lang.Thread, java.lang.Runnable
                public void run() {
                    if (apk != null) {
                        ServerReporter.sendFeedback(apk, bodyView.getText().toString(),
                                FeedbackDialog.this.dialog.getContext());
                    } else {
                        SenderHelper.sendAttachedLog(FeedbackDialog.buildEmailBody(bodyView.getText(),
                                bodyView.getContext()), FeedbackDialog.this.dialog.getContext());
                    }
                    // The toast is posted to the main handler because the send thread has no
                    // looper to show it on.
                    AppUtils.mainHandler.post(() -> showToast(bodyView));
                }
            }.start();
        }
    }
}
