/*
 * Holds the FAQ screen's list of collapsible sections and passes one-shot effects to the UI. The
 * section list lives in a state flow, and every action replaces the whole list instead of changing
 * items in place. Toggles and link taps both go through onItemStateChanged, which collapses every
 * section except the one named. resetFaqState rebuilds the list from scratch. Button actions
 * inside section content push effects into a channel, which the UI collects through effect.
 */
package de.vallador.app.ui.login.faq

import androidx.lifecycle.ViewModel
import de.vallador.app.R
import de.vallador.app.ui.login.faq.model.ButtonElement
import de.vallador.app.ui.login.faq.model.FaqItemSection
import de.vallador.app.ui.login.faq.model.LinkElement
import de.vallador.app.ui.login.faq.model.MarkdownElement
import de.vallador.app.ui.login.faq.model.SectionKey
import de.vallador.shared.platform.CFlow
import de.vallador.shared.platform.wrap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class FaqViewModel : ViewModel() {
    /**
     * Starts as an empty list and is filled by init. Every write assigns a whole new list, so
     * collectors of faqState see each change as a new value.
     */
    private val _faqState = MutableStateFlow<List<FaqItemSection>>(
        value = listOf(),
    )

    /**
     * Created with the default rendezvous capacity. trySend in the button action does not suspend
     * and succeeds only while a collector is waiting. receiveAsFlow hands each effect to just one
     * collector.
     */
    private val _effect = Channel<FaqEffect>()
    val effect: CFlow<FaqEffect> = _effect.receiveAsFlow().wrap()

    /**
     * Read-only view of the same flow, exposed so the UI cannot write section state directly.
     */
    val faqState: StateFlow<List<FaqItemSection>> = _faqState

    /**
     * Must stay below the _faqState declaration. Property initializers and init blocks run in text
     * order, so writing value earlier would hit an uninitialized field.
     */
    init {
        _faqState.value = getFaqItems()
    }

    fun onItemStateChanged(
        key: String,
        forceToOpen: Boolean = false,
    ) {
        // Any section whose key differs is collapsed, so an unknown key closes every section.
        // Example: with A open and B closed, a call for B gives A closed and B open.
        _faqState.value = _faqState.value.map {
            if (it.key == key) {
                if (forceToOpen) {
                    it.copy(isCollapsed = false)
                } else {
                    // Without forceToOpen the target toggles, so a second call for B in the
                    // example closes B as well.
                    it.copy(isCollapsed = !it.isCollapsed)
                }
            } else {
                it.copy(isCollapsed = true)
            }
        }
    }

    fun resetFaqState() {
        // Builds fresh section objects, dropping every collapse change made since the view model
        // was created or last reset.
        _faqState.value = getFaqItems()
    }

    /**
     * Ignores unknown keys, whereas onItemStateChanged would collapse everything. Passing true
     * forces the section open, so a link to a section that is already open keeps it open.
     */
    fun handleLinkListener(key: String) {
        faqState.value.find { it.key == key }?.let {
            onItemStateChanged(it.key, true)
        }
    }

    /**
     * Returns five sections in list order, each keyed by a SectionKey entry. Section 5's button
     * action sends OnScanInvoked through _effect. That lambda refers to this view model, so lists
     * rebuilt by resetFaqState still send to the same channel.
     */
    private fun getFaqItems(): List<FaqItemSection> {
        // Chooses the strings for section 4. When the prefix is empty, the plain resources are
        // used with one placeholder value. Otherwise the association resources are used, with the
        // prefix added as a second placeholder value.
        val associationPrefix: String = ""
        return listOf(
            FaqItemSection(
                key = SectionKey.SECTION_1.key,
                title = R.string.faq_section_1_title,
                content = listOf(
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_1_content,
                    ),
                ),
            ),
            FaqItemSection(
                key = SectionKey.SECTION_2.key,
                title = R.string.faq_section_2_title,
                content = listOf(
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_2_content_1,
                    ),
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_2_content_2,
                    ),
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_2_content_3,
                    ),
                ),
            ),
            FaqItemSection(
                key = SectionKey.SECTION_3.key,
                title = R.string.faq_section_3_title,
                content = listOf(
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_3_content,
                    ),
                ),
            ),
            FaqItemSection(
                key = SectionKey.SECTION_4.key,
                title = R.string.faq_section_4_title,
                content = listOf(
                    MarkdownElement(
                        markdownTextResId = if (associationPrefix.isEmpty()) {
                            R.string.faq_section_4_content_1
                        } else {
                            R.string.faq_section_4_content_association_1
                        },
                        placeholder = if (associationPrefix.isEmpty()) {
                            listOf("perks-portal.example")
                        } else {
                            listOf("perks-portal.example", associationPrefix)
                        },
                    ),
                    MarkdownElement(
                        markdownTextResId = if (associationPrefix.isEmpty()) {
                            R.string.faq_section_4_content_2
                        } else {
                            R.string.faq_section_4_content_association_2
                        },
                        placeholder = if (associationPrefix.isEmpty()) {
                            listOf("perks-portal.example")
                        } else {
                            listOf("perks-portal.example", associationPrefix)
                        },
                    ),
                    LinkElement(
                        linkTextResId = R.string.faq_section_4_content_2_link,
                        linkTextDescriptionResId = R.string.faq_section_4_content_2_link_description,
                    ),
                    MarkdownElement(
                        markdownTextResId = if (associationPrefix.isEmpty()) {
                            R.string.faq_section_4_content_3
                        } else {
                            R.string.faq_section_4_content_association_3
                        },
                        placeholder = if (associationPrefix.isEmpty()) {
                            listOf("perks-portal.example")
                        } else {
                            listOf("perks-portal.example", associationPrefix)
                        },
                    ),
                ),
            ),
            FaqItemSection(
                key = SectionKey.SECTION_5.key,
                title = R.string.faq_section_5_title,
                content = listOf(
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_5_content_1_item,
                    ),
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_5_content_1_item_1,
                    ),
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_5_content_1_item_2,
                    ),
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_5_content_1_item_3,
                    ),
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_5_content_1_item_4,
                    ),
                    ButtonElement(
                        buttonTextResId = R.string.faq_section_5_button_text,
                        action = {
                            _effect.trySend(OnScanInvoked)
                        },
                    ),
                    MarkdownElement(
                        markdownTextResId = R.string.faq_section_5_content_2,
                    ),
                ),
            ),
        )
    }
}
