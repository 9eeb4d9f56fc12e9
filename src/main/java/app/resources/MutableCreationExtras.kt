/*
 * The suppressions allow access to CreationExtras' internal map, which this writable subclass
 * needs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.resources

import androidx.lifecycle.viewmodel.CreationExtras

class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) :
  CreationExtras() {

  init {
    // Copies the entries at construction time, so later changes to initialExtras are not seen.
    super.map.putAll(initialExtras.map)
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> get(key: Key<T>): T? = super.map[key] as T?

  fun <T> set(key: Key<T>, value: T) {
   super.map[key] = value
  }
}
