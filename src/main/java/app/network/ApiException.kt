/*
 * Error type for API calls, which turns a server error object into a numeric code and a message.
 * HttpJsonClient also builds it directly with its own codes.
 */
package app.network

import com.google.gson.JsonObject

class ApiException(val code: Int, private val errorMsg: String, cause: Exception?) :
  Exception(cause) {

  constructor(jsonObject: JsonObject?) : this(
    extractCode(jsonObject),
    extractMessage(jsonObject),
    null
  )

  /**
   * Both this and toString give "message (code: n)", for example "Empty error response (code:
   * -1)".
   */
  override fun getLocalizedMessage(): String? = toString()

  override fun toString(): String = "$errorMsg (code: $code)"

  companion object ErrorResponseParser {
    /**
     * Result codes: -3 for a null object, -1 for an empty one, the "id" value when it is
     * primitive, and -4 otherwise.
     */
    private fun extractCode(jsonObject: JsonObject?): Int = when {
      jsonObject == null -> -3
      jsonObject.size() == 0 -> -1
      else -> {
        val error = jsonObject["id"]
        if (error?.isJsonPrimitive == true) {
          error.asInt
        } else {
          -4
        }
      }
    }

    /**
     * Uses the same branches as extractCode, so each sentinel message matches its code.
     */
    private fun extractMessage(jsonObject: JsonObject?): String = when {
      jsonObject == null -> "Null error response"
      jsonObject.size() == 0 -> "Empty error response"
      else -> {
        val message = jsonObject["message"]
        if (message?.isJsonPrimitive == true) {
          message.asString
        } else {
          "Wrong message parameter"
        }
      }
    }
  }
}
