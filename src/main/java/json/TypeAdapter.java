/*
 * Base for converters between a value type and JSON streams: subclasses implement write and read,
 * and the final helpers build on them. nullSafe wraps this adapter so JSON null maps to Java null
 * both ways, and toJsonTree runs write into an in-memory tree writer.
 */
package json;

import java.io.IOException;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public abstract class TypeAdapter<T> {

  public abstract void write(JsonWriter out, T value) throws IOException;

 
  public abstract T read(JsonReader in) throws IOException;

  public final TypeAdapter<T> nullSafe() {
    return new TypeAdapter<T>() {
      @Override public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
          out.nullValue();
        } else {
          TypeAdapter.this.write(out, value);
        }
      }
      @Override public T read(JsonReader reader) throws IOException {
        // The null token is consumed before returning, so the reader ends up past it.
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }
        return TypeAdapter.this.read(reader);
      }
    };
  }

  public final JsonElement toJsonTree(T value) {
    try {
      JsonTreeWriter jsonWriter = new JsonTreeWriter();
      write(jsonWriter, value);
      return jsonWriter.get();
    } catch (IOException e) {
      // An IOException from write is rethrown as the unchecked JsonIOException.
      throw new JsonIOException(e);
    }
  }

}
