/*
 * Declares two named policies, DEFAULT and STRING, with empty constant bodies.
 */
package json;

public enum LongSerializationPolicy {
  DEFAULT  {

  },
  STRING {

  };
}
