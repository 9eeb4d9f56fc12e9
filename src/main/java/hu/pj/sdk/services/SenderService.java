package hu.pj.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.arrays.AppUtils;
import app.diagnostics.OperationResult;
import app.log.AppLog;
import app.net.JsonClientUtils;
import app.net.JsonException;

import sendlog.SendLog;

/**
 * Delivers the requests stored in SendLog, oldest first, on a worker thread. Each request the
 * server accepts is deleted; the first one it refuses (or that fails) stops the run, so it and the
 * rest stay stored for a later start. The service stops itself when the run ends.
 */
public class SenderService extends Service {
    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a run is going on adds nothing: the run reads the log until it is empty.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::sendStoredRequests, "sender_service_thread");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void sendStoredRequests() {
        SendLog.initIfNeeded(this);
        SendLog.SendRecord record;
        while ((record = SendLog.getFirstRecord()) != null && send(record)) {
            SendLog.deleteRecord(record.getId());
        }
        AppUtils.mainHandler.post(this::stopSelf);
    }

    /**
     * The stored parameter is already JSON, which the client sends as it is.
     */
    private static boolean send(SendLog.SendRecord record) {
        try {
            OperationResult result = JsonClientUtils.getClientInstance()
                    .call(record.getMethodName(), record.getParameter(), OperationResult.class);
            AppLog.debug("SenderService#send: " + record.getMethodName() + " -> " + result);
            return result != null && result.getResult();
        } catch (JsonException e) {
            AppLog.logThrowable(5, "SenderService#send", e);
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
