/*
 * Serializable report that carries a message, the recent logs or a placeholder, and the persistent
 * device id, and extends DeviceInfo built from the app package name.
 */
package app.diagnostics

import android.content.Context
import app.log.DbLogger
import com.google.gson.annotations.SerializedName

class AttachedLogReport(@field:SerializedName("message") private val message: String,
                        context: Context, attachLogs: Boolean) :
  DeviceInfo(context.packageName) {

  @SerializedName("logs")
  private val logs: String = if (attachLogs) DbLogger.getRecentLogs() else "-not.attached-"
  @SerializedName("device_id")
  private val deviceId: String = DeviceIdentity.getDeviceId()

  /**
   * Shorthand that always attaches logs.
   */
  constructor(message: String, context: Context) : this(message, context, true)
}
