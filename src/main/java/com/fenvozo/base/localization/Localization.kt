/*
 * Keeps the app's chosen display language, caching it in memory after the first read from a
 * private preferences store and writing changes back. getLanguage loads and caches the value under
 * the object's lock. setLanguage swaps the cache under that same lock, then passes saving and
 * change notification to ThreadHelper.runOnDefaultThread. LocalizationObserver is called only when
 * the language really changed. createConfigurationContext builds a context whose configuration
 * carries the cached language's locale.
 */
package com.fenvozo.base.localization

import android.content.Context
import android.content.res.Configuration
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.base.sharedPrefrences.remove
import java.util.Locale
import kotlin.jvm.JvmStatic

object Localization {
    private var currentLanguage: Language? = null

    private fun saveLanguage(context: Context, language: Language) {
        val preferences = context.getSharedPreferences("com.fenvozo.base.localization", Context.MODE_PRIVATE)
        // System is saved by removing the key, so a later read takes the null path in getLanguage
        // and resolves back to System.
        if (language == Language.System) {
            preferences.remove(context, "language")
        } else {
            preferences.put(context, "language", language.name)
        }
    }

    @JvmStatic
    @Synchronized
    fun getLanguage(context: Context): Language {
        // Once cached, the value is returned as is, so preference changes not made through
        // setLanguage are not seen by later calls.
        currentLanguage?.let { return it }
        val preferences = context.getSharedPreferences("com.fenvozo.base.localization", Context.MODE_PRIVATE)
        val string: String? = preferences.get(context, "language", null)
        // A stored name that matches no Language entry yields System instead of throwing.
        val language = string?.let {
            try {
                Language.valueOf(it)
            } catch (e: IllegalArgumentException) {
                Language.System
            }
        } ?: Language.System
        currentLanguage = language
        return language
    }

    @JvmStatic
    fun getLanguageLocale(context: Context): Locale {
        return getLanguage(context).locale
    }

    @JvmStatic
    fun getLanguageString(context: Context): String {
        return getLanguage(context).languageString
    }

    @JvmStatic
    fun setLanguage(context: Context, language: Language) {
        // Reading the old value and writing the new one under the same lock as getLanguage means
        // two concurrent setLanguage calls each compare against what the other left.
        val oldLanguage = synchronized(this) {
            getLanguage(context).also { currentLanguage = language }
        }
        ThreadHelper.runOnDefaultThread {
            saveLanguage(context, language)

            if (oldLanguage != language) {
                LocalizationObserver.callback()
            }
        }
    }

    fun createConfigurationContext(context: Context): Context {
        val configuration = Configuration(context.resources.configuration).apply {
            setLocale(getLanguage(context).locale)
        }
        return context.createConfigurationContext(configuration)
    }
}
