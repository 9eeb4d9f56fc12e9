/*
 * Sends diagnostic reports to the server function "java/send_mail". When the send fails, is
 * refused or finds no network, the request is stored in SendLog and SenderService is started to
 * retry it later. One SendCallback serves both as the reply handler and, through the error lambda,
 * as the failure handler, so every outcome ends in its onResult on the main thread.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import hu.pj.sdk.services.SenderService;

import sendlog.SendLog;

import app.arrays.AppUtils;
import app.arrays.Texts;
import app.log.AppLog;
import app.diagnostics.AttachedLogReport;
import app.diagnostics.DeviceInfo;
import app.diagnostics.LogCaptureReport;
import app.diagnostics.OperationResult;

public abstract class SenderHelper {
    protected static <T extends DeviceInfo> void send(String function, T request, Context context, boolean showToast) {
        // A failed or offline call keeps the request for later as a refused one does.
        SendCallback<T> callback = new SendCallback<>(request, function, context, showToast);
        JsonClientUtils.asyncCallWithErrors(function, request, callback, e -> callback.onResult(null));
    }

    public static void sendLogCapture(String message, Context context, String detail, int value) {
        // Both report kinds go to the same function and show a toast on success.
        send("java/send_mail", new LogCaptureReport(message, context, detail, value), context, true);
    }

    public static void sendAttachedLog(String message, Context context) {
        send("java/send_mail", new AttachedLogReport(message, context), context, true);
    }

    /**
     * JsonClientUtils reads the OperationResult type argument to parse the reply, so it must stay
     * concrete here.
     */
    private static class SendCallback<T extends DeviceInfo> extends JsonClientUtils.JsonCallback<OperationResult> {
        private final T request;
        private final String function;
        private final Context context;
        private final boolean showToast;

        private SendCallback(T request, String function, Context context, boolean showToast) {
            this.request = request;
            this.function = function;
            this.context = context;
            this.showToast = showToast;
        }

        public void onResult(OperationResult operationResult) {
            AppLog.debug("com_utils.JsonSender.BaseCallback.onSuccess :: " + operationResult);
            if (operationResult == null || !operationResult.getResult()) {
                // Store the request so the sender service can retry it later
                SendLog.initIfNeeded(this.context);
                // The stored entry pairs the function name with the request as JSON from
                // AppUtils.defaultOptions, so the service can replay the same call.
                SendLog.saveRequest(this.function, AppUtils.defaultOptions.toJson(this.request));
                this.context.startService(new Intent(this.context, SenderService.class));
            } else if (this.showToast) {
                // Success stores nothing; when showToast is false, success has no visible effect
                // at all.
                Toast.makeText(this.context, Texts.sentMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
