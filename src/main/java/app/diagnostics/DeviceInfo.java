/*
 * Captures at construction the device's SDK level, a combined device label and a caller-supplied
 * package name, held in final fields that Gson maps to snake_case keys.
 */
package app.diagnostics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings ("unused")
public class DeviceInfo implements Serializable {

  @SerializedName ("sdk_version") private final int sdkVersion;
  @SerializedName ("device_name") private final String deviceName;
  @SerializedName ("package")     private final String packageName;

  // constructor
  protected DeviceInfo (String packageName) {

    sdkVersion = android.os.Build.VERSION.SDK_INT;
    // Builds the label as brand and build id, a comma, manufacturer and model, then display in
    // parentheses.
    deviceName = android.os.Build.BRAND + " " + android.os.Build.ID + ", "
        + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.DISPLAY + ")";

    this.packageName = packageName;
  }

}
