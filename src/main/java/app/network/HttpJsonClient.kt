/*
 * POSTs form-encoded function calls to one URL and parses the JSON reply. A reply that holds an
 * "error" object becomes an ApiException. Any other reply is deserialized into the requested type
 * by AppUtils.defaultOptions. Each request carries a time-based token from RequestSigner. Code-3
 * errors are retried.
 */
package app.network

import android.util.Log
import app.arrays.AppUtils
import app.log.AppLog
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets.UTF_8

class HttpJsonClient(protocol: String, host: String, port: Int, path: String) {
  val url: URL = URL(protocol, host, port, path)

  /**
   * retries counts earlier attempts. Callers start it at 0.
   */
  private fun <U> doCall(function: String,
                         jsonString: String,
                         type: Type,
                         retries: Int): U {
    if (RequestSigner.debugEnabled) {
      AppLog.logWithPriority(Log.DEBUG, "function: $function, " +
                                        "jsonString: $jsonString, $type")
    }
    try {
      val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
      // Allows 10 s to connect and 60 s to read a reply.
      connection.connectTimeout = 10000
      connection.readTimeout = 60000
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.doInput = true
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      // Only the json value is URL-encoded. The function name and token are sent as given.
      connection.outputStream.write(("function=$function&" +
                                     "json=${URLEncoder.encode(jsonString, "UTF-8")}&" +
                                     "token=${RequestSigner.sign(function)}").toByteArray(UTF_8))
      val jsonElement: JsonElement?
      if (RequestSigner.debugEnabled) {
        val input = RequestSigner.readStream(connection.inputStream)
        AppLog.logWithPriority(Log.VERBOSE, "input: `$input`")
        jsonElement = JsonParser.parseString(input)
      } else {
        jsonElement = JsonParser.parseReader(InputStreamReader(connection.inputStream, UTF_8))
      }
      if (jsonElement == null) {
        throw ApiException(-2, "input stream conversion is failed", null)
      }
      // Only an object reply can carry "error". Arrays and primitives go straight to
      // deserialization.
      if (jsonElement.isJsonObject) {
        val jsonObject = jsonElement.asJsonObject
        if (jsonObject.has("error")) {
          throw ApiException(jsonObject.getAsJsonObject("error"))
        }
      }
      return AppUtils.defaultOptions.fromJson(jsonElement, type)
    } catch (e: IOException) {
      AppLog.logThrowable(Log.WARN, "JsonClient#doCall", e)
      // This is thrown from a catch clause, so the ApiException clause below does not see it, and
      // I/O failures are never retried.
      throw ApiException(0, "Error -> $e", e)
    } catch (e: ApiException) {
      // Repeats while retries is at most 3, so a persistent code 3 gives 5 attempts in all before
      // the error is rethrown.
      return if (e.code == 3 && retries <= 3) {
        doCall<U>(function, jsonString, type, retries + 1)} else throw e
    }
  }

  @Throws(ApiException::class)
  fun <T, U : Any> callWithType(function: String, data: T, resultType: Type): U {
    // A String is sent as-is, on the assumption that it is already JSON. Any other value is
    // serialized first.
    val jsonString = data as? String ?: AppUtils.defaultOptions.toJson(data)
    return doCall<U>(function, jsonString, resultType, 0)
  }

  @Throws(ApiException::class)
  fun <T, U : Any> call(function: String, obj: T, resultClass: Class<U>): U {
    return callWithType(function, obj, resultClass)
  }
}
