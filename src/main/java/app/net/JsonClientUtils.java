/*
 * Holds one process-wide JsonClient and runs each call on a new background thread, handing results
 * and errors back on the main thread through AppUtils.mainHandler. createJsonClient must run
 * first, since the other methods read the static client without a null check. The reply type is
 * read from the callback's generic superclass. A connectivity check decides whether a call starts
 * at all or fails straight away with code -3.
 */
package app.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

import app.arrays.AppUtils;
import app.func.ValueConsumer;
import app.log.AppLog;
import app.ui2.BaseActivity;
import app.ui2.ContextActivity;

@Deprecated
public final class JsonClientUtils {
    private static JsonClient client;

    public static abstract class JsonCallback<T> {
        public abstract void onResult(T t);
    }

    static JsonClient getClient() {
        return client;
    }

    static Type typeOf(JsonCallback jsonCallback) {
        return typeArgument(jsonCallback);
    }

    public static <T, U extends Object> void asyncCall(String function, T input, JsonCallback<U> jsonCallback) {
        asyncCallWithErrors(function, input, jsonCallback, null);
    }

    public static <T, U extends Object> void asyncCallWithErrors(final String function, final T input, final JsonCallback<U> jsonCallback, final ValueConsumer<JsonException> errorListener) {
        // A missing context counts as offline, so no request is made and the error path runs
        // instead.
        if (NetworkUtils.isOnline(getAppContext())) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Only JsonException is caught here; any other exception from the call
                        // ends the thread without reaching either callback.
                        final U result = getClient().callWithType(function, input, typeOf(jsonCallback));
                        AppUtils.mainHandler.post(() -> deliverResult(jsonCallback, result));
                    } catch (JsonException e) {
                        ValueConsumer<JsonException> listener = errorListener;
                        if (listener == null) {
                            AppLog.logWithPriority(Log.ERROR, "JsonClientUtils#asyncCall$run: " + e);
                            return;
                        }
                        // Both outcomes are posted rather than called directly, so callbacks run
                        // on the main thread; with no listener a failure is only logged.
                        AppUtils.mainHandler.post(() -> deliverError(listener, e));
                    }
                }

                private void deliverResult(JsonCallback<U> callback, U result) {
                    callback.onResult(result);
                }

                private void deliverError(ValueConsumer<JsonException> listener, JsonException jsonException) {
                    listener.accept(jsonException);
                }
            }.start();
        } else if (errorListener != null) {
            // Offline with a listener: it still gets a code -3 error, posted to the main thread,
            // but nothing is sent.
            AppUtils.mainHandler.post(() -> notifyError(errorListener));
        } else {
            AppLog.logWithPriority(Log.WARN, "no network in JsonClientUtils::asyncCall()");
        }
    }

    private static <T> Type typeArgument(JsonCallback<T> jsonCallback) {
        // The callback must be a subclass that names a concrete type argument:
        // JsonCallback<OperationResult> yields OperationResult, while a subclass of the raw type
        // makes this cast throw.
        ParameterizedType parameterizedType = (ParameterizedType) jsonCallback.getClass().getGenericSuperclass();
        if (parameterizedType == null) {
            return null;
        }
        return parameterizedType.getActualTypeArguments()[0];
    }

    private static void notifyError(ValueConsumer<JsonException> listener) {
        listener.accept(new JsonException(-3, "no network", null));
    }

    public static void createJsonClient(String protocol, String host, int port, String file) {
        try {
            client = new JsonClient(protocol, host, port, file);
            // The default factory applies to every HttpsURLConnection created later in the
            // process, not only to this client's, and it is set only on platform levels 25 and
            // below for this one host.
            if (Build.VERSION.SDK_INT <= 25 && "sdk-server.example".equals(host)) {
                HttpsURLConnection.setDefaultSSLSocketFactory(TlsSocketFactory.createUnsafe());
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException("hu.pj.sdk.com_utils.JsonClientUtils.createJsonClient catch MalformedURLException", e);
        }
    }

    private static Context getAppContext() {
        Context context = ContextActivity.contextProvider.get();
        // Falls back to the second provider when the first holds nothing; if both are empty the
        // result is null, which isOnline treats as offline.
        return context == null ? BaseActivity.contextProvider.get() : context;
    }

    public static String getHost() {
        return client.getUrl().getHost();
    }

    public static JsonClient getClientInstance() {
        return client;
    }
}
