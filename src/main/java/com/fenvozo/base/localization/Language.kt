/*
 * Lists the languages the app can be set to, each pairing a java.util.Locale with a language tag
 * string built by convert. System reads the JVM default locale on every access, so its values
 * follow later changes to that default. Every other constant fixes its values once, when it is
 * initialized. The from function turns a number back into a constant by its position, so
 * reordering or inserting constants changes which language a given number returns.
 */
package com.fenvozo.base.localization

import java.util.Locale

enum class Language {
    System {
        override val locale: Locale
            get() = Locale.getDefault()
        override val languageString: String
            get() = convert(locale)
    },
    English {
        override val locale: Locale = Locale.ENGLISH
        override val languageString: String = convert(locale)
    },
    Korean {
        override val locale: Locale = Locale.KOREAN
        override val languageString: String = convert(locale)
    },
    Spanish {
        override val locale: Locale = Locale("es")
        override val languageString: String = convert(locale)
    },
    SimplifiedChinese {
        override val locale: Locale = Locale.SIMPLIFIED_CHINESE
        override val languageString: String = convert(locale)
    },
    TraditionalChinese {
        override val locale: Locale = Locale.TRADITIONAL_CHINESE
        override val languageString: String = convert(locale)
    },
    German {
        override val locale: Locale = Locale.GERMAN
        override val languageString: String = convert(locale)
    },
    French {
        override val locale: Locale = Locale.FRENCH
        override val languageString: String = convert(locale)
    },
    Indonesian {
        // Some Java runtimes report this language as the legacy code "in"; convert maps that back,
        // so languageString stays "id".
        override val locale: Locale = Locale("id")
        override val languageString: String = convert(locale)
    },
    Italian {
        override val locale: Locale = Locale.ITALIAN
        override val languageString: String = convert(locale)
    },
    Japanese {
        override val locale: Locale = Locale.JAPANESE
        override val languageString: String = convert(locale)
    },
    Portuguese {
        override val locale: Locale = Locale("pt")
        override val languageString: String = convert(locale)
    },
    Russian {
        override val locale: Locale = Locale("ru")
        override val languageString: String = convert(locale)
    },
    Turkish {
        override val locale: Locale = Locale("tr")
        override val languageString: String = convert(locale)
    },
    Thai {
        override val locale: Locale = Locale("th")
        override val languageString: String = convert(locale)
    },
    Czech {
        override val locale: Locale = Locale("cs")
        override val languageString: String = convert(locale)
    },
    Malay {
        override val locale: Locale = Locale("ms")
        override val languageString: String = convert(locale)
    },
    Dutch {
        override val locale: Locale = Locale("nl")
        override val languageString: String = convert(locale)
    },
    Polish {
        override val locale: Locale = Locale("pl")
        override val languageString: String = convert(locale)
    },
    Vietnamese {
        override val locale: Locale = Locale("vi")
        override val languageString: String = convert(locale)
    },
    ;

    companion object {
        /**
         * Scans all constants in order and returns the one whose position matches. The 20
         * constants hold positions 0 to 19, so from(1) gives English, while from(20) or any
         * negative number gives null.
         */
        fun from(ordinal: Int): Language? {
            values().forEach {
                if (it.ordinal == ordinal) {
                    return it
                }
            }
            return null
        }
    }

    internal abstract val locale: Locale
    internal abstract val languageString: String

    /**
     * Chinese keeps its region in the tag, but every other language returns only the bare code, so
     * pt_BR yields "pt". SIMPLIFIED_CHINESE (zh_CN) yields "zh-CN", and a zh locale with script
     * Hans and no country does too. Any other Chinese locale, such as zh_HK, falls through to
     * "zh-TW".
     */
    internal fun convert(locale: Locale): String {
        return when (locale.language) {
            // Map legacy language codes to their current forms
            "iw" -> "he" // Hebrew
            "in" -> "id" // Indonesian
            "ji" -> "yi" // Yiddish
            "zh" -> when (locale.country) {
                "CN" -> "zh-CN"
                else -> when (locale.script) {
                    "Hans" -> "zh-CN"
                    else -> "zh-TW"
                }
            }

            else -> locale.language
        }
    }
}
