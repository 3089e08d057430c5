/*
 * Sets up startup hooks when the platform creates this content provider. Once initialization is
 * signalled, it loads the AuthUI resource set for the current language, and each later
 * localization change updates that set. Both steps run only if enable_loading_resources is true
 * when the callback fires. Auth state changes go to AuthStateObserver. The query, insert, update,
 * delete and getType overrides return null or 0, so the provider offers no data and exists only
 * for its onCreate side effects.
 */
package com.fenvozo.auth.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.fenvozo.auth.AuthObserver
import com.fenvozo.auth.InitializeObserver
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.localization.LocalizationObserver
import com.fenvozo.base.resources.Resources

class AuthUIInitializer : ContentProvider() {
    override fun onCreate(): Boolean {
        InitializeObserver.observe {
            if (Constants.get("enable_loading_resources", false)) {
                context!!.let {
                    Resources().load(
                        it,
                        "AuthUI",
                        "2.8.2",
                        Localization.getLanguageString(it),
                        ResourceMapSaver
                    )
                }
            }
        }

        LocalizationObserver.observe {
            if (Constants.get("enable_loading_resources", false)) {
                context!!.let {
                    Resources().update(
                        it,
                        "AuthUI",
                        "2.8.2",
                        Localization.getLanguageString(it),
                        ResourceMapSaver
                    )
                }
            }
        }

        AuthObserver.observe(AuthStateObserver)

        // Returning true reports the provider as loaded successfully.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
