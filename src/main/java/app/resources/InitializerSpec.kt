/*
 * Pairs a ViewModel class with the lambda that builds it, where T ties the lambda's result to the
 * class.
 */
package app.resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

class InitializerSpec<T : ViewModel>(
  val modelClass: Class<T>, val initializer: (CreationExtras) -> T
)
