package app.install;

import android.app.ApplicationErrorReport;
import android.content.Context;

import app.func.ValueConsumer;
import app.messages.MessageRequest;
import app.net.JsonClientUtils;
import app.net.JsonException;
import app.net.SenderHelper;
import app.report.AnrReport;
import app.report.Apk;
import app.report.CrashReport;
import app.report.FeedbackReport;
import app.report.TypedReport;
import app.util.SignatureMatcher;

import hu.pj.updater.App;
import hu.pj.updater.models.message.Message;

import java.util.Collections;

/**
 * The updater's calls to its server. The saves go through SenderHelper.send, which keeps a
 * request the server refuses, or that fails, in SendLog for SenderService.
 */
public class ServerReporter extends SenderHelper {

    public enum StatAction {
        FirstRun, Start, ShowImage, ThemeSet, Debug, FirstLaunch
    }

    /**
     * The value travels in the report's package field.
     */
    public static void saveStat(StatAction action, String value, Context context) {
        send("php/save_stat", TypedReport.create(value, action), context, false);
    }

    public static void fetchUserMessages(MessageRequest request, ValueConsumer<Message[]> onResult,
                                         ValueConsumer<JsonException> onError) {
        JsonClientUtils.asyncCallWithErrors("php/get_messages", request, new JsonClientUtils.JsonCallback<Message[]>() {
            @Override
            public void onResult(Message[] messages) {
                onResult.accept(messages);
            }
        }, onError);
    }

    /**
     * The server answers the newest version of the updater for the chosen release stage; the
     * matcher compares it with the installed one.
     */
    public static void fetchSelfUpdate(ValueConsumer<SignatureMatcher> onResult, ValueConsumer<JsonException> onError) {
        JsonClientUtils.asyncCallWithErrors("php/get_self_update",
                Collections.singletonMap("dev_stage", AppSettings.getDevStage()),
                new JsonClientUtils.JsonCallback<String>() {
                    @Override
                    public void onResult(String version) {
                        onResult.accept(new SignatureMatcher(version,
                                AppUtils.getAppVersionName(App.getApplication(), App.getApplication().getPackageName())));
                    }
                }, onError);
    }

    public static void saveAnr(ApplicationErrorReport report, CharSequence message, Context context) {
        send("php/save_anr", AnrReport.fromReport(report, message), context, true);
    }

    public static void saveError(ApplicationErrorReport report, CharSequence message, Context context) {
        send("php/save_error", CrashReport.CrashReportBuilder
                .createWithMessage(report.packageName, report.crashInfo.stackTrace, message.toString())
                .withContext(context)
                .build(), context, true);
    }

    /**
     * The user's message about the apk's app (FeedbackDialog hands the updater's for none).
     */
    public static void sendFeedback(Apk apk, String message, Context context) {
        send("php/save_feedback", new FeedbackReport(apk.getPackageName(),
                context.getPackageName(), message, AppSettings.getEmail()), context, true);
    }
}
