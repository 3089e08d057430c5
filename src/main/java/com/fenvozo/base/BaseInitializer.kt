package com.fenvozo.base

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.network.Network

/**
 * Starts the SDK's base when the app's process starts, as the manifest's providers are created:
 * the shipped settings (Constants), networking and logging. It serves no data.
 */
class BaseInitializer : ContentProvider() {
    override fun onCreate(): Boolean {
        val context = context!!.applicationContext
        Constants.load(context)
        Network.init(context)
        Logger.init(context)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
