package de.vallador.app.ui.home

public class ItemContentTypeLookup(
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  // Items have no content type; the item is only read.
  public override fun invoke(it: Int): Any? {
      // An out-of-range index still throws here, before null is returned.
      items[it]
      return null
  }
}
