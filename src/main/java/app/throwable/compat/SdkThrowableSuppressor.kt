package app.throwable.compat

import app.throwable.ThrowableSuppressor

/**
 * Reads the Android SDK level by reflection and calls addSuppressed directly from API 19 up.
 */
open class SdkThrowableSuppressor : ThrowableSuppressor() {

  private object SdkVersion {
    val sdkInt: Int? =
      try {
        // Off Android the class is missing, which gives null. Values of zero or less also become
        // null.
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
      } catch (e: Throwable) {
        null
      }?.takeIf { it > 0 }
  }

  /**
   * An unknown level counts as new enough. With SDK 18 the reflective parent path is used; with
   * 21, or off Android, the direct call is used.
   */
  private fun isSdkAtLeast(sdk: Int): Boolean =
    (SdkVersion.sdkInt == null) || (SdkVersion.sdkInt >= sdk)

  override fun addSuppressed(cause: Throwable, exception: Throwable) {
    if (isSdkAtLeast(19)) {
      cause.addSuppressed(exception)
    } else {
      super.addSuppressed(cause, exception)
    }
  }
}
