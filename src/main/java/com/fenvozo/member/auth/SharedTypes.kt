package com.fenvozo.member.auth

/** The types this version shares with com.fenvozo.auth. */
typealias Provider = com.fenvozo.auth.Provider
typealias GameProfile = com.fenvozo.auth.GameProfile
internal typealias AuthHelper = com.fenvozo.auth.AuthHelper
internal typealias Gateway = com.fenvozo.auth.Gateway
