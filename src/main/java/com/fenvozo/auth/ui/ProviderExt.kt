/*
 * Maps a provider's numeric type and string code to a drawable pair, a resource-name fragment and
 * a display name. It also flags the providers that get special handling. Callers must handle null
 * from the lookups, and they get "Unknown" for types that are not listed.
 */
package com.fenvozo.auth.ui

import android.content.Context
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ProviderUser

/**
 * The first drawable of the pair is the "ic" variant. Types with no entry here, such as 0, 3 and
 * 100, return null.
 */
fun Provider.getIconResources(): Pair<Int, Int>? {
    return when (providerType) {
        1 -> {
            Pair(R.drawable.stove_auth_ui_link_ic_email, R.drawable.stove_auth_ui_link_email)
        }

        2 -> {
            Pair(R.drawable.stove_auth_ui_link_ic_facebook, R.drawable.stove_auth_ui_link_facebook)
        }

        12 -> {
            Pair(R.drawable.stove_auth_ui_link_ic_apple, R.drawable.stove_auth_ui_link_apple)
        }

        9 -> {
            Pair(R.drawable.stove_auth_ui_link_ic_google, R.drawable.stove_auth_ui_link_google)
        }

        13 -> {
            Pair(R.drawable.stove_auth_ui_link_ic_line, R.drawable.stove_auth_ui_link_line)
        }

        6 -> {
            Pair(R.drawable.stove_auth_ui_link_ic_naver, R.drawable.stove_auth_ui_link_naver)
        }

        14 -> {
            Pair(R.drawable.stove_auth_ui_link_ic_steam, R.drawable.stove_auth_ui_link_steam)
        }


        else -> {
            null
        }
    }
}

fun Provider.getSignInString(context: Context, isLink: Boolean = false): String {
    // With isLink and code "SM", the email link string is used. Otherwise type 2, for example,
    // gives "stove_auth_ui_sign_in_with_facebook", which Utils.getString then looks up.
    val id:String = if (isLink && providerCode == "SM") {
        "stove_auth_ui_link_sign_in_with_email"
    } else {
        val providerName = getProviderName() ?: ""
        "stove_auth_ui_sign_in_with_$providerName"
    }

    return Utils.getString(context, id)
}

fun Provider.getProviderName(): String? {
    return when (providerType) {
        1 -> {
            "email"
        }
        2 -> {
            "facebook"
        }
        12 -> {
            "apple"
        }
        9 -> {
            "google"
        }
        13 -> {
            "line"
        }
        6 -> {
            "naver"
        }
        14 -> {
            "steam"
        }
        0 -> {
            "guest"
        }
        3 -> {
            "x"
        }

        100 -> {
            "stoveapp"
        }

        else -> {
            null
        }
    }
}

/**
 * Either field is enough on its own: type 3 with any code matches, and so does code "TW" with any
 * type.
 */
fun Provider.isXAccount(): Boolean {
   return (providerType == 3 || providerCode == "TW")
}

/**
 * Types 14, 0 and 100 have names in getProviderName but fall to "Unknown" here.
 */
fun ProviderUser.getName(): String {
    return when (type) {
        1 -> {
            "Email"
        }

        2 -> {
            "Facebook"
        }

        12 -> {
            "Apple"
        }

        9 -> {
            "Google"
        }

        13 -> {
            "LINE"
        }

        6 -> {
            "NAVER"
        }

        3 -> {
            "X"
        }


        else -> {
            "Unknown"
        }
    }
}

/**
 * Like isXAccount below, this accepts a match on either the type or the code.
 */
fun ProviderUser.isEmailAccount(): Boolean {
    return type == 1 || code == "SM"
}

fun ProviderUser.isXAccount(): Boolean {
    return type == 3 || code == "TW"
}
