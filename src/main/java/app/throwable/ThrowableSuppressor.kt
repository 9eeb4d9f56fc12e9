/*
 * Adds suppressed exceptions through reflection, so it works on runtimes that may lack
 * Throwable.addSuppressed. It also hands out the default SuppressionBuilder.
 */
package app.throwable

import app.suppress.DefaultSuppressionBuilder
import app.suppress.SuppressionBuilder
import java.lang.reflect.Method

open class ThrowableSuppressor {

  /**
   * The lookups run once, on first access to this object.
   */
  private object SuppressedMethods {
    val suppressAddMethod: Method? =
      ((Throwable::class.java).methods).firstOrNull { m ->
        (m.name == "addSuppressed") &&
          (m.parameterTypes.singleOrNull() == Throwable::class.java)
      }
    val getSuppressedMethod : Method? =
      (Throwable::class.java).methods.firstOrNull { m ->
        m.name == "getSuppressed"
      }
  }

  open fun addSuppressed(cause: Throwable, exception: Throwable) {
    // When the method is absent, the call does nothing.
    SuppressedMethods.suppressAddMethod?.invoke(cause, exception)
  }

  open fun newBuilder(): SuppressionBuilder = DefaultSuppressionBuilder()
}
