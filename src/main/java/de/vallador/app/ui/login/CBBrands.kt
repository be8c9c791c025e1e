/*
 * Renders a login-screen block of brand logos: a centered heading above the brands, laid out two
 * per row as fixed-ratio tiles whose images load asynchronously from each brand's logo URL.
 * CBBrands splits the list into pairs and builds one Row per pair, using weights so every tile
 * gets the same width whether its row is full or not. TextBrandItem is a separate chip that shows
 * only a brand's label. The two previews feed sample BrandDTO values into each composable inside
 * AppTheme, which supplies the colors and typography both composables read.
 */
package de.vallador.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.shared.data.network.platform.BrandDTO

/**
 * Rows keep the order of the brands list; with an empty list only the heading is shown.
 */
@Composable
fun CBBrands(brands: List<BrandDTO>) {
    Column(
        modifier = Modifier
            .background(AppTheme.colors.primary9),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.msg_brands_info),
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 32.dp,
                    top = 32.dp,
                    end = 32.dp,
                    bottom = 8.dp
                )
                .semantics {
                    // Marking the text as a heading lets screen readers jump to it, and the test
                    // tag lets UI tests find it.
                    heading()
                    testTag =
                        CBAccessibilityIdentifiers.Login.MainScreen.COMPANIES_LOGOS_TITLE.fullIdentifier
                },
            color = AppTheme.colors.primary,
            style = AppTheme.typography.bodyBold,
            textAlign = TextAlign.Center
        )
        // chunked(2) yields pairs, with a one-item last chunk when the count is odd, e.g. 5 brands
        // give chunks of sizes 2, 2 and 1, so three rows.
        brands.chunked(2).forEach { line ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 32.dp,
                        top = 8.dp,
                        end = 32.dp,
                        bottom = 0.dp
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // index is the position inside the pair (0 or 1), not inside brands, so the test
                // tag suffix marks the column and the same suffixes recur on every row.
                line.forEachIndexed { index: Int, brand: BrandDTO ->
                    Box(
                        modifier = Modifier
                            .weight(0.5f)
                            .semantics {
                                testTag =
                                    "${CBAccessibilityIdentifiers.Login.MainScreen.COMPANIES_LOGO_ITEM.fullIdentifier}_$index"
                                // The label is set on the tile, and the image below has a null
                                // description, so a screen reader announces each brand once.
                                contentDescription = brand.label
                            }
                            .aspectRatio(1.5f)
                            .background(AppTheme.colors.onPrimary)
                            .padding(horizontal = 30.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The image fills the tile's width minus 30dp of horizontal padding on
                        // each side, keeping its own proportions; the tile's height is its width
                        // divided by 1.5, e.g. a 150dp wide tile is 100dp tall.
                        AsyncImage(
                            model = brand.publicLogoUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillWidth
                        )
                    }
                    // The 8dp spacer is fixed, and the two 0.5 weights split what is left, so in a
                    // row with content width W each tile is (W - 8dp) / 2.
                    if (index != 1) {
                        // only set spacing between items,
                        // where right edge is defined with 32.dp of padding
                        // in case of line with single item the right spacer
                        // here will do the trick
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                }
                // A lone tile still gets its 8dp spacer from the check above, then this weighted
                // spacer takes the other half, so the tile is (W - 8dp) / 2 wide and lines up with
                // the left column of full rows.
                if (line.size == 1) {
                    // leaving place on the right of single item
                    Spacer(modifier = Modifier.weight(.5f))
                }
            }
        }
    }
}

/**
 * The caller's modifier is applied before the background and padding, so any size or outer padding
 * it sets lies outside the rounded background.
 */
@Composable
fun TextBrandItem(
    modifier: Modifier = Modifier,
    brand: BrandDTO
) {
    // Padding comes after the background in the chain, so the 16dp inset lies inside the colored
    // rounded rectangle around the label.
    Text(
        text = brand.label,
        modifier = modifier
            .background(AppTheme.colors.primary8, RoundedCornerShape(8.dp))
            .padding(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 16.dp
            ),
        color = AppTheme.colors.primary,
        style = AppTheme.typography.bodySmallBold
    )
}

/**
 * Shows one chip wrapped in AppTheme, which the composable needs for its colors and typography.
 */
@Preview(showBackground = true)
@Composable
private fun TextBrandItemPreview() = AppTheme {
    TextBrandItem(
        brand = BrandDTO(
            id = "9dd97934-4b44-46a4-9d48-7a5315c77d41",
            label = "Sample Brand One",
            locale = "en-KY",
            publicLogoUrl = "https://cdn.example/assets/files/pages/3af4b69e-6ffb-46c4-adb5-c1532ab11df4/logo_brand_one.png"
        )
    )
}

/**
 * Five brands make two full rows and a one-item last row, so this preview also shows the
 * single-tile spacer path.
 */
@Preview(showBackground = true)
@Composable
private fun TextBrandsPreview() = AppTheme {
    CBBrands(
        brands = listOf(
            BrandDTO(
                id = "9dd97934-4b44-46a4-9d48-7a5315c77d41",
                label = "sample brand one",
                locale = "en-KY",
                publicLogoUrl = "https://cdn.example/assets/files/pages/3af4b69e-6ffb-46c4-adb5-c1532ab11df4/logo_brand_one.png"
            ),
            BrandDTO(
                id = "9dd97934-4b44-46a4-9d48-7a5315c77d41",
                label = "Sample Brand Two",
                locale = "en-KY",
                publicLogoUrl = "https://cdn.example/assets/files/pages/3af4b69e-6ffb-46c4-adb5-c1532ab11df4/logo_brand_two.png"
            ),
            BrandDTO(
                id = "9dd97934-4b44-46a4-9d48-7a5315c77d41",
                label = "Sample Brand Three",
                locale = "en-KY",
                publicLogoUrl = "https://cdn.example/assets/files/pages/3af4b69e-6ffb-46c4-adb5-c1532ab11df4/logo_brand_three.png"
            ),
            BrandDTO(
                id = "9dd97934-4b44-46a4-9d48-7a5315c77d41",
                label = "Sample Brand Four",
                locale = "en-KY",
                publicLogoUrl = "https://cdn.example/assets/files/pages/3af4b69e-6ffb-46c4-adb5-c1532ab11df4/logo_brand_four.png"
            ),
            BrandDTO(
                id = "9dd97934-4b44-46a4-9d48-7a5315c77d41",
                label = "sample brand five",
                locale = "en-KY",
                publicLogoUrl = "https://cdn.example/assets/files/pages/3af4b69e-6ffb-46c4-adb5-c1532ab11df4/logo_brand_five.png"
            )
        )
    )
}
