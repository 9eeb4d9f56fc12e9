/*
 * Report like AttachedLogReport, but its logs come from a filtered log report built from a tag and
 * a count.
 */
package app.diagnostics

import android.content.Context
import app.log.DbLogger
import com.google.gson.annotations.SerializedName

class LogCaptureReport(@field:SerializedName("message") private val message: String,
                       context: Context, tag: String, logCount: Int) :
  DeviceInfo(context.packageName) {

  /**
   * Built eagerly at construction with the given tag and logCount.
   */
  @SerializedName("logs") private val logs: String = DbLogger.buildLogReport(tag, logCount, false)
  @SerializedName("device_id") private val deviceId: String = DeviceIdentity.getDeviceId()
}
