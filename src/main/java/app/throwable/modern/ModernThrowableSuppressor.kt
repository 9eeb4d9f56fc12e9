package app.throwable.modern

import app.suppress.ModernSuppressionBuilder
import app.suppress.SuppressionBuilder
import app.throwable.compat.SdkThrowableSuppressor

/**
 * Adds a ModernSuppressionBuilder choice from API 34 and inherits the suppression logic.
 */
open class ModernThrowableSuppressor : SdkThrowableSuppressor() {

  /**
   * Repeats the level lookup, because the parent's is private.
   */
  private object ModernSdkVersion {
    val sdkInt: Int? =
      try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
      } catch (e: Throwable) {
        null
      }?.takeIf { it > 0 }
  }

  private fun isSdkAtLeast(sdk: Int): Boolean =
    (ModernSdkVersion.sdkInt == null) || (ModernSdkVersion.sdkInt >= sdk)

  /**
   * SDK 34 or an unknown level gives ModernSuppressionBuilder; SDK 33 falls back to the parent's
   * builder.
   */
  override fun newBuilder(): SuppressionBuilder =
    if (isSdkAtLeast(34)) {
      ModernSuppressionBuilder()
    } else {
      super.newBuilder()
    }
}
