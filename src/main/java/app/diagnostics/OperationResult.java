/*
 * Holds a Gson-mapped success flag and message; the no-arg constructor defaults them to false and
 * null.
 */
package app.diagnostics;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings ("unused")
public class OperationResult {

  @SerializedName ("result")  private final boolean result;
  @SerializedName ("message") private final String message;

  // constructor
  public OperationResult() {

    result = false;
    message = null;
  }

  public boolean getResult() {

    return result;
  }

  @Override
  public String toString() {

    // An unset instance prints as S: false; M: 'null'.
    return "S: " + result + "; M: '" + message + "'";
  }

}
