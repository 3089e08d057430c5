/*
 * Carries a member's account-management state between components as a Parcelable. writeToParcel
 * and createFromParcel must keep the same field order, because a Parcel is read by position.
 * Booleans travel as ints, 1 for true and 0 for false, and any nonzero int reads back as true.
 */
package com.fenvozo.auth.ui

import android.os.Parcel
import android.os.Parcelable

data class ManageAccountData(
    val memberNumber: Long,
    val isGuest: Boolean,
    val isEmailAccount: Boolean = false,
    val isVerified: Boolean = false,
    val email: String? = null,
    val enableLinkAccount: Boolean = true,
    val type: String? = null
) : Parcelable {
    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.also {
            it.writeLong(memberNumber)
            it.writeInt(if (isGuest) { 1 } else { 0 })
            it.writeInt(if (isEmailAccount) { 1 } else { 0 })
            it.writeInt(if (isVerified) { 1 } else { 0 })
            // writeString accepts null, so a missing email or type comes back as null.
            it.writeString(email)
            it.writeInt(if (enableLinkAccount) { 1 } else { 0 })
            it.writeString(type)
        }
    }

    companion object CREATOR : Parcelable.Creator<ManageAccountData> {
        override fun createFromParcel(parcel: Parcel): ManageAccountData {
            return parcel.let {
                // Read in write order.
                ManageAccountData(
                    memberNumber = it.readLong(),
                    isGuest = (it.readInt() != 0),
                    isEmailAccount = (it.readInt() != 0),
                    isVerified = (it.readInt() != 0),
                    email = it.readString(),
                    enableLinkAccount = (it.readInt() != 0),
                    type = it.readString()
                )
            }
        }

        override fun newArray(size: Int): Array<ManageAccountData?> {
            return arrayOfNulls(size)
        }
    }
}
