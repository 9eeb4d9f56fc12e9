package app.resources

import androidx.lifecycle.viewmodel.CreationExtras

class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) :
  CreationExtras() {

  init {
    map.putAll(initialExtras.map)
  }

  fun <T> set(key: Key<T>, value: T) {
   map[key] = value
  }
}
