/*
 * Gives a stable per-install device id, created on first use and kept in preferences.
 */
package app.diagnostics

import app.prefs.PrefsManager
import java.util.UUID

object DeviceIdentity {
  @JvmStatic
  fun getDeviceId(): String {
    var deviceId = PrefsManager.getInstance().getString("device_id")
    // An empty stored value counts as absent, so a random UUID is made and saved; later calls
    // return that same saved id.
    if (deviceId.isEmpty()) {
      deviceId = UUID.randomUUID().toString()
      PrefsManager.getInstance().putString("device_id", deviceId)
    }
    return deviceId
  }
}
