/*
 * Collects class-to-lambda initializers and freezes them into an InitializerFactory.
 */
package app.resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {
  private val initializers = mutableListOf<InitializerSpec<*>>()

  fun <T : ViewModel> addInitializer(
    clazz: KClass<T>,
    initializer: (CreationExtras) -> T
  ) {
    initializers.add(InitializerSpec(clazz.java, initializer))
  }

  /**
   * Copies the current list, so initializers added later do not reach factories already built. For
   * a class added twice, the later entry wins.
   */
  fun build(): ViewModelProvider.Factory =
    InitializerFactory(*initializers.toTypedArray())
}
