/*
 * Used as a () -> Unit callback: it posts a smooth scroll of the login scroll view to 10 pixels
 * below the more button's bottom edge.
 */
package com.fenvozo.auth.ui

internal class MoreButtonScroller(private val fragment: NewLoginFragment) : () -> Unit {
    override fun invoke() {
        postScroll()
    }

    private fun postScroll() {
        fragment.binding?.scrollView?.post {
            smoothScrollToMore(fragment)
        }
    }

    private fun smoothScrollToMore(fragment: NewLoginFragment) {
        val moreBottom = fragment.binding?.moreButton?.run {
            bottom + 10
        } ?: 0
        fragment.binding?.scrollView?.smoothScrollTo(0, moreBottom)
    }
}
