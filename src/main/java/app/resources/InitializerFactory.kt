/*
 * ViewModel factory that builds a model by finding the InitializerSpec whose class matches the
 * request and calling its lambda with the creation extras.
 */
package app.resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class InitializerFactory(
  private vararg val initializers: InitializerSpec<*>
) : ViewModelProvider.Factory {
  override fun <T : ViewModel> create(modelClass: Class<T>): T =
   super.create(modelClass)

  /**
   * The loop has no break, so every match is invoked and the last one wins. If none match, or the
   * cast fails, it throws IllegalArgumentException.
   */
  override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
    var viewModel: T? = null
    for (initializer in initializers) {
      if (initializer.modelClass == modelClass) {
        viewModel = initializer.initializer(extras) as? T
      }
    }
    return viewModel
      ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
  }
}
