package com.fenvozo.auth.ui

/**
 * The withdraw confirm alert's buttons: confirm (1) starts the withdrawal; any other button leaves
 * the withdraw screen as it is.
 */
internal class WithdrawConfirmCallback(private val doWithdraw: () -> Unit) : (Int) -> Unit {
    constructor(fragment: WithdrawFragment) : this(fragment::doWithdraw)
    constructor(fragment: com.fenvozo.auth.ui.guid.WithdrawFragment) : this(fragment::doWithdraw)

    override fun invoke(button: Int) {
        if (button == 1) {
            doWithdraw()
        }
    }
}
