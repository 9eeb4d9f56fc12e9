/*
 * Strategy that reads the next JSON number from a reader.
 */
package json;

import com.google.gson.stream.JsonReader;

public interface ToNumberStrategy {
  Number readNumber(JsonReader in) ;
}
