package com.fenvozo.member.auth

/** Told by a game profile when its properties changed: its user is told, while it still holds that profile. */
internal class UserPropertiesChangedListener(private val gameProfile: GameProfile, private val user: User) : () -> Unit {
    override fun invoke() {
        if (user.gameProfile === gameProfile) user.gameProfileChangedListener?.invoke()
    }
}
