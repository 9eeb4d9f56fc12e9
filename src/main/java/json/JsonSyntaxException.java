package json;

import com.google.gson.JsonParseException;

/**
 * Thrown when the JSON being read is malformed.
 */
public final class JsonSyntaxException extends JsonParseException {
  /**
   * Subclass of JsonParseException, so handlers for that type also catch this.
   */
  public JsonSyntaxException(String msg) {
    super(msg);
  }

  public JsonSyntaxException(String message, Throwable cause) {
    super(message, cause);
  }

  public JsonSyntaxException(Throwable cause) {
    super(cause);
  }
}
