/*
 * Builds the UI category tree from the platform's category DTOs, prefixing each relative uri with
 * the current platform's base url. Each category gets a synthetic first subcategory with id -1 and
 * ALL_OFFERS_TAG, pointing at the category's own url, followed by its real subcategories.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.PlatformRepository
import de.vallador.shared.data.repository.UserRepository
import de.vallador.shared.ui.categories.Category
import kotlinx.coroutines.flow.firstOrNull

class GetCategoriesUsecase(
    private val platformRepository: PlatformRepository,
    private val userRepository: UserRepository
) {

    suspend operator fun invoke(): List<Category> {
        val categoriesDTO = platformRepository.requestGetPlatformCategories()
        // Takes only the first platform data emission; if none is present, the prefix is empty and
        // urls stay relative.
        val urlWithProtocol = userRepository.platformDataFlow.firstOrNull()?.urlWithProtocol.orEmpty()
        // A category is dropped only when it has neither a name nor subcategories, so a nameless
        // parent with children is kept under an empty name.
        return categoriesDTO.filter { it.name.isNullOrEmpty().not() || it.subCategories.isNotEmpty() }
            .map { categoryDTO ->
                Category(
                    id = categoryDTO.id, name = categoryDTO.name.orEmpty(),
                    url = urlWithProtocol.plus(categoryDTO.uri),
                    nameTracking = categoryDTO.nameTracking.orEmpty(),
                    subcategories = listOf(
                        Category(
                            -1,
                            "ALL_OFFERS_TAG",
                            urlWithProtocol.plus(categoryDTO.uri),
                            "",
                            emptyList(),
                            offersCount = categoryDTO.subCategories.sumOf { it.offersCount }
                        ),
                    ).plus(
                        categoryDTO.subCategories.map { subCatDto ->
                            Category(
                                id = subCatDto.id, name = subCatDto.name.orEmpty(),
                                url = urlWithProtocol.plus(subCatDto.uri),
                                nameTracking = subCatDto.nameTracking.orEmpty(),
                                subcategories = emptyList(),
                                offersCount = subCatDto.offersCount
                            )
                        }
                    )
                )
            }
    }
}
