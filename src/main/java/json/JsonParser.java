package json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

/**
 * A parser to parse Json into a parse tree of {@link JsonElement}s
 */
public final class JsonParser {
  /**
   * Wraps the string in a StringReader; the same end-of-document and exception rules apply.
   */
  public static JsonElement parse(String json) {
    return parse(new StringReader(json));
  }

  public static JsonElement parse(Reader json) {
    try {
			JsonReader jsonReader = new JsonReader(json);
			JsonElement element = parseReader(jsonReader);
			// A JSON null result skips this check; any other value followed by more content is a
			// syntax error.
			if (!element.isJsonNull() && jsonReader.peek() != JsonToken.END_DOCUMENT) {
				throw new JsonSyntaxException("Did not consume the entire document.");
			}
			return element;
		} catch (MalformedJsonException e) {
			throw new JsonSyntaxException(e);
		} catch (IOException e) {
			throw new JsonIOException(e);
		} catch (NumberFormatException e) {
			throw new JsonSyntaxException(e);
		}
  }

  /**
   * Returns the next value from the JSON stream as a parse tree. The reader is lenient while
   * parsing and gets its previous leniency back afterwards.
   *
   * @throws JsonParseException if the source nests too deeply or does not fit in memory
   */
  public static JsonElement parseReader(JsonReader reader) {
		boolean oldLenient = reader.isLenient();
    reader.setLenient(true);
    try {
			return Streams.parse(reader);
		} catch (StackOverflowError e) {
			throw new JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
		} catch (OutOfMemoryError e) {
			throw new JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
		} finally {
			// Runs on success and on failure, so the caller's leniency setting always survives the
			// call.
			reader.setLenient(oldLenient);
		}
  }
}
