/*
 * Stand-in data (test scope) for BackendStandIn: the platforms the local stand-in of the app's backend
 * API and platform web hosts serves, with their users, design colours, texts per language, teaser
 * brands and category trees. Invented demo content; not data of any real service.
 */
package de.vallador.host

/** Login types as the app reads them (1 email/password, 2 SAML). */
const val LOGIN_EMAIL_PASSWORD = 1
const val LOGIN_SAML = 2

class StandInTexts(val headline: String, val subline1: String, val subline2: String, val startpage: String)

class StandInBrand(val id: String, val label: String, val locale: String, val color: Int)

class StandInCategory(
    val id: Int,
    val name: String,
    val offers: Int = 0,
    val children: List<StandInCategory> = emptyList(),
) {
    /** A parent counts the offers of all its sub categories. */
    val offersCount: Int get() = offers + children.sumOf { it.offersCount }
    val slug: String get() = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    val uri: String get() = "/category/$id-$slug"
}

class StandInPlatform(
    val id: Int,
    val shortName: String,
    val name: String,
    val loginType: Int,
    val showDisclaimer: Boolean,
    val languages: List<String>,
    /** nrCbg3_1..nrCbg3_4 as RGB ints. */
    val colors: List<Int>,
    val cta: Int,
    val headerColor: Int,
    val texts: Map<String, StandInTexts>,
    val brands: List<StandInBrand>,
    /** Email (lower case) to password for password login; SAML uid to (IdP user name, password) for SAML. */
    val users: Map<String, String>,
    val samlUsers: Map<String, Pair<String, String>>,
    val categories: List<StandInCategory>,
) {
    /** Set when the stand-in starts: the port of this platform's own web host on loopback. */
    var port: Int = 0
        internal set

    /** What the API hands out as platform_url; with platformDomain "localhost" the app keeps it as the host. */
    val platformUrl: String get() = "127.0.0.1:$port"
    val webUrl: String get() = "https://$platformUrl"
    val defaultLanguage: String get() = languages.first()

    fun texts(language: String?): StandInTexts =
        texts[language?.take(2)?.lowercase()] ?: texts.getValue(defaultLanguage)

    fun findCategory(id: Int, list: List<StandInCategory> = categories): StandInCategory? =
        list.firstNotNullOfOrNull { if (it.id == id) it else findCategory(id, it.children) }
}

fun hex(rgb: Int): String = "#%06X".format(rgb and 0xFFFFFF)

fun standInPlatforms(): List<StandInPlatform> = listOf(
    StandInPlatform(
        id = 101, shortName = "alpen", name = "Alpenverein Vorteilswelt",
        loginType = LOGIN_EMAIL_PASSWORD, showDisclaimer = false, languages = listOf("de", "en"),
        colors = listOf(0x2E7D32, 0x66BB6A, 0xA5D6A7, 0x1B5E20), cta = 0xF9A825, headerColor = 0x1B5E20,
        texts = mapOf(
            "de" to StandInTexts(
                "Willkommen in der Alpenverein Vorteilswelt", "Rabatte für Mitglieder",
                "Bergsport, Reisen und mehr", "Servus!\r\nIhre Vorteile warten."
            ),
            "en" to StandInTexts(
                "Welcome to the Alpine Club benefits", "Discounts for members",
                "Mountain sports, travel and more", "Hello!\r\nYour benefits are waiting."
            ),
        ),
        brands = listOf(
            StandInBrand("b-101-1", "Gipfelsport", "de-DE", 0x2E7D32),
            StandInBrand("b-101-2", "Hüttenreisen", "de-DE", 0x795548),
            StandInBrand("b-101-3", "Seilschaft Outdoor", "de-AT", 0x607D8B),
        ),
        users = mapOf("anna@alpen.example" to "Gipfel-2024", "max@alpen.example" to "Bergluft!9"),
        samlUsers = emptyMap(),
        categories = listOf(
            StandInCategory(
                10, "Sport", children = listOf(
                    StandInCategory(11, "Bergsport", offers = 14),
                    StandInCategory(12, "Wintersport", offers = 9),
                )
            ),
            StandInCategory(
                20, "Reisen", children = listOf(
                    StandInCategory(21, "Hütten", offers = 6),
                    StandInCategory(22, "Hotels", offers = 11),
                )
            ),
            StandInCategory(30, "Technik", offers = 4),
        ),
    ),
    StandInPlatform(
        id = 102, shortName = "kueste", name = "Küstenclub Benefits",
        loginType = LOGIN_EMAIL_PASSWORD, showDisclaimer = true, languages = listOf("de", "en", "tr"),
        colors = listOf(0x0D47A1, 0x42A5F5, 0xBBDEFB, 0x002171), cta = 0xFF7043, headerColor = 0x0D47A1,
        texts = mapOf(
            "de" to StandInTexts(
                "Ahoi beim Küstenclub", "Vorteile an der ganzen Küste",
                "Bitte bestätigen Sie einmalig den Haftungshinweis", "Moin!\r\nSchön, dass Sie da sind."
            ),
            "en" to StandInTexts(
                "Welcome aboard the Coast Club", "Benefits along the whole coast",
                "Please accept the disclaimer once", "Ahoy!\r\nGood to see you."
            ),
            "tr" to StandInTexts(
                "Sahil Kulübüne hoş geldiniz", "Tüm sahilde avantajlar",
                "Lütfen sorumluluk reddini bir kez onaylayın", "Merhaba!\r\nHoş geldiniz."
            ),
        ),
        brands = listOf(
            StandInBrand("b-102-1", "Leuchtturm Moden", "de-DE", 0xD32F2F),
            StandInBrand("b-102-2", "Fischbrötchen Express", "de-DE", 0xFFA000),
        ),
        users = mapOf("ben@kueste.example" to "Meer-und-Wind1"),
        samlUsers = emptyMap(),
        categories = listOf(
            StandInCategory(
                40, "Freizeit", children = listOf(
                    StandInCategory(41, "Segeln", offers = 5),
                    StandInCategory(42, "Wellness", offers = 8, children = listOf(StandInCategory(43, "Sauna", offers = 2))),
                )
            ),
            StandInCategory(50, "Mode", offers = 12),
        ),
    ),
    StandInPlatform(
        id = 103, shortName = "stadtwerk", name = "Stadtwerk Mitarbeitervorteile",
        loginType = LOGIN_SAML, showDisclaimer = true, languages = listOf("de"),
        colors = listOf(0x6A1B9A, 0xAB47BC, 0xE1BEE7, 0x38006B), cta = 0x00897B, headerColor = 0x6A1B9A,
        texts = mapOf(
            "de" to StandInTexts(
                "Mitarbeitervorteile im Stadtwerk", "Anmeldung mit Ihrem Firmenkonto",
                "Einmal anmelden, überall sparen", "Guten Tag!\r\nIhre Mitarbeitervorteile."
            ),
        ),
        brands = listOf(StandInBrand("b-103-1", "Strom & Co", "de-DE", 0x6A1B9A)),
        users = emptyMap(),
        samlUsers = mapOf("sw-1001" to ("clara" to "Netz#2024"), "sw-1002" to ("deniz" to "Umspann-7")),
        categories = listOf(
            StandInCategory(60, "Mobilität", offers = 7),
            StandInCategory(70, "Gesundheit", children = listOf(StandInCategory(71, "Fitness", offers = 3))),
        ),
    ),
    StandInPlatform(
        id = 104, shortName = "alpenblick", name = "Alpenblick Hotels Club",
        loginType = LOGIN_EMAIL_PASSWORD, showDisclaimer = false, languages = listOf("en", "de"),
        colors = listOf(0xB71C1C, 0xEF5350, 0xFFCDD2, 0x7F0000), cta = 0x283593, headerColor = 0x7F0000,
        texts = mapOf(
            "en" to StandInTexts(
                "Alpenblick Hotels Club", "Member rates in every hotel",
                "Book with your member login", "Welcome back!\r\nEnjoy the view."
            ),
            "de" to StandInTexts(
                "Alpenblick Hotels Club", "Mitgliederpreise in jedem Hotel",
                "Buchen Sie mit Ihrem Mitgliederzugang", "Willkommen zurück!\r\nGenießen Sie die Aussicht."
            ),
        ),
        brands = emptyList(),
        users = mapOf("eva@alpenblick.example" to "Aussicht-88"),
        samlUsers = emptyMap(),
        categories = listOf(StandInCategory(80, "Hotels", offers = 21)),
    ),
)
