/*
 * Computes an item's key from its index and the list entry there.
 */
package de.vallador.app.ui.home

public class ItemKeyLookup(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  public override fun invoke(it: Int): Any = key(it, items[it])
}
