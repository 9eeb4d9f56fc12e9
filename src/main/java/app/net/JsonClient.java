/*
 * Posts a named function call with a JSON payload to one fixed URL and turns the JSON reply into
 * an object of a caller-given type. callWithType serialises the input unless it is already a
 * String. doCall then opens a POST connection, writes a form body carrying a token from
 * createToken, and parses the reply, turning an "error" member into a JsonException. createToken
 * hashes with one SHA-256 digest that the static block sets up and all threads share; when that
 * setup fails, every call fails with code -5.
 */
package app.net;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.arrays.AppUtils;
import app.log.AppLog;

@Deprecated
public class JsonClient {
    private static final MessageDigest digest;
    /**
     * Global switch: when true, doCall logs each request and buffers the whole reply into a string
     * to log it before parsing, instead of parsing straight from the stream.
     */
    public static boolean debug = false;
    private final URL url;

    /**
     * Package-private: JsonClientUtils.createJsonClient builds the shared instance, and an unknown
     * protocol surfaces here as MalformedURLException.
     */
    JsonClient(String protocol, String host, int port, String file) throws MalformedURLException {
        this.url = new URL(protocol, host, port, file);
    }

    // Sums the bytes as little-endian 32-bit words and prints the absolute sum in base 32
    private static String foldToBase32(byte[] bytes) {
        int offset = 0;
        long sum = 0;
        // SHA-256 gives 32 bytes, so the loop adds eight words; each fits in an int, so their sum
        // can't overflow the long.
        while (offset < bytes.length) {
            sum += (long) readIntLittleEndian(bytes, offset);
            offset += 4;
        }
        if (sum < 0) {
            sum = -sum;
        }
        return Long.toString(sum, 32);
    }

    private static int readIntLittleEndian(byte[] bytes, int offset) {
        int value = 0;
        // Bytes past the end are skipped, so a short tail reads as if padded with zeros: {1, 2}
        // gives 1 + 2*256 = 513.
        for (int index = offset; index < offset + 4; index++) {
            if (index >= bytes.length) {
                break;
            }
            // The & 0xff keeps a negative byte from sign-extending into the higher bits: 0x80 at
            // position 0 adds 128, not -128.
            value |= (bytes[index] & 0xff) << ((index - offset) * 8);
        }
        return value;
    }

    // The token depends on the function name and the current 10-minute time slot
    public static String createToken(String function) throws JsonException {
        if (digest == null) {
            throw new JsonException(-5, "Failed token creation.", null);
        }
        long currentTimeMillis = System.currentTimeMillis();
        MessageDigest messageDigest = digest;
        // The digest is shared by the calls' threads and keeps state while it works.
        synchronized (messageDigest) {
            // At 1,200,000 ms the slot is 2, so the hashed text is "2::" plus the function; slot 8
            // is written in octal as "10". getBytes uses the platform default charset.
            return foldToBase32(messageDigest.digest((Long.toOctalString(currentTimeMillis / 600000) + "::" + function).getBytes()));
        }
    }

    private <T extends Object> T doCall(String function, String json, Type type, int attempt) throws JsonException {
        if (debug) {
            AppLog.logWithPriority(Log.DEBUG, "function: " + function + ", jsonString: " + json + ", " + type);
        }
        try {
            URLConnection openConnection = this.url.openConnection();
            HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Only the JSON is URL-encoded and the function name goes in as is, so a name must not
            // contain & or = or it would split the form fields. The body is written before
            // getInputStream, which is what sends the request.
            httpURLConnection.getOutputStream().write(("function=" + function + "&json=" + URLEncoder.encode(json, "UTF-8") + "&token=" + createToken(function)).getBytes());
            JsonElement parse;
            if (debug) {
                String input = readFully(httpURLConnection.getInputStream());
                AppLog.logWithPriority(Log.VERBOSE, "input: `" + input + "`");
                parse = JsonParser.parseString(input);
            } else {
                parse = JsonParser.parseReader(new InputStreamReader(httpURLConnection.getInputStream()));
            }
            if (parse != null) {
                if (parse.isJsonObject()) {
                    JsonObject response = parse.getAsJsonObject();
                    // Any JSON object with an "error" member is treated as a failure even if it
                    // also carries data; the member's id and message become the exception's code
                    // and text.
                    if (response.has("error")) {
                        throw new JsonException(response.getAsJsonObject("error"));
                    }
                }
                // Replies that are not objects, such as arrays or primitives, go to
                // AppUtils.defaultOptions unchecked.
                return AppUtils.defaultOptions.fromJson(parse, type);
            }
            throw new JsonException(-2, "input stream conversion is failed", null);
        } catch (IOException e) {
            // Stream and connection failures become code 0 and are never retried, because this
            // catch sits beside the retrying one rather than inside it.
            AppLog.logThrowable(5, "JsonClient#doCall", e);
            throw new JsonException(0, "Error -> " + e, e);
        } catch (JsonException exception) {
            // Error code 3 is retried up to three more times
            if (exception.getCode() == 3 && attempt <= 3) {
                return doCall(function, json, type, attempt + 1);
            }
            throw exception;
        }
    }

    private static String readFully(InputStream inputStream) throws IOException {
        // Reads one byte per call until end of stream; toString then decodes all bytes with the
        // platform default charset.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
        while (true) {
            int read = inputStream.read();
            if (read > -1) {
                byteArrayOutputStream.write(read);
            } else {
                return byteArrayOutputStream.toString();
            }
        }
    }

    static {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            AppLog.logWithPriority(Log.WARN, "JsonClient#static: " + e);
            messageDigest = null;
        }
        digest = messageDigest;
    }

    /**
     * Same as callWithType with a Class as the target type.
     */
    public <T, R extends Object> R call(String function, T input, Class<R> type) throws JsonException {
        return callWithType(function, input, type);
    }

    public <T, R extends Object> R callWithType(String function, T jsonInput, Type type) throws JsonException {
        // A String input is taken as ready-made JSON and sent untouched, so plain text is sent raw
        // rather than as a quoted JSON string; the attempt counter starts at 0.
        return doCall(function, jsonInput instanceof String ? (String) jsonInput : AppUtils.defaultOptions.toJson(jsonInput), type, 0);
    }

    public URL getUrl() {
        return this.url;
    }
}
