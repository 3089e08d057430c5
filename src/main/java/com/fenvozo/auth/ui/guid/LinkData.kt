package com.fenvozo.auth.ui.guid

/**
 * The link screen's header: a guest (isLinkMain) is offered to upgrade to a member, a member to
 * connect another account.
 */
data class LinkData(
    val title: String,
    val description: String,
    val subDescription: String,
    val isLinkMain: Boolean,
)
