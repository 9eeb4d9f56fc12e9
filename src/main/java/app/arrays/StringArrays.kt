/*
 * Extension operators that combine string collections into arrays: a de-duplicating union, and a
 * filter that keeps the receiver's items found in the other array.
 */
package app.arrays

/**
 * The union is built in a set, so duplicates drop and first-seen order holds: ["a","b","a"] +
 * ["b","c"] gives ["a","b","c"].
 */
operator fun List<String>.plus(items: Array<String>): Array<String> =
  (toSet() + items).toTypedArray()

/**
 * Keeps the receiver's order and duplicates: ["a","b","a"] intersect ["a"] gives ["a","a"].
 */
infix fun Array<String>.intersect(items: Array<String>): Array<String> =
  filter { items.contains(it) }.toTypedArray()
