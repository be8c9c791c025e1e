/*
 * Looks up an index and returns null instead of throwing when it is out of range.
 */
package de.vallador.shared.utils

fun <T> getOrNull(list: List<T>, index: Int): T? = list.getOrNull(index)
