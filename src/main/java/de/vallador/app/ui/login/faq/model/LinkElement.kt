/*
 * Content element pairing string resource ids for link text and description.
 */
package de.vallador.app.ui.login.faq.model

import androidx.annotation.StringRes

data class LinkElement(
    @StringRes val linkTextResId: Int,
    @StringRes val linkTextDescriptionResId: Int,
) : FaqContentElement
