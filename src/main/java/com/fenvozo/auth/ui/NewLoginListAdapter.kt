/*
 * Shows a list of login providers, first only the first DEFAULT_VISIBLE_COUNT entries, with a
 * toggle between that prefix and the full list. The full list is kept in providerList, and each
 * change is sent to ListAdapter as a new list so DiffUtil can animate it. Items match by
 * providerCode and compare with equals. A tap on a provider for which isXAccount is true goes to
 * xLoginListener, and any other tap goes to clickListener together with its login history.
 */
package com.fenvozo.auth.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenvozo.auth.LoginHistory
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.databinding.StoveAuthUiNewLoginItemBinding

class NewLoginListAdapter : ListAdapter<ProviderData, NewLoginListAdapter.ViewHolder>(diffCallback) {

    /**
     * For example, with 10 providers this starts at 6, a toggle sets it to 10, and the next toggle
     * sets it back to 6.
     */
    private var visibleCount = DEFAULT_VISIBLE_COUNT
    private var providerList: List<ProviderData> = emptyList()
    var clickListener: ((provider: Provider, loginHistory: LoginHistory?) -> Unit)? = null
    var xLoginListener: ((provider: Provider) -> Unit)? = null

    fun setProviderList(newList: List<ProviderData>) {
        providerList = newList
        // A new list always starts collapsed, whatever the previous toggle state was.
        visibleCount = DEFAULT_VISIBLE_COUNT

        submitVisibleItems()
    }

    private fun submitVisibleItems(callback: (() -> Unit)? = null) {
        val visibleItems = providerList.take(visibleCount)
        // ListAdapter ignores a submit of the same list instance, so a fresh ArrayList is passed.
        // The callback runs once the diffed list has been committed.
        submitList(ArrayList(visibleItems)) {
            callback?.invoke()
        }
    }

    fun toggleExtraItems(onListUpdated: (() -> Unit)? = null) {
        // Any count other than the default counts as expanded. With 4 providers, a toggle sets 4,
        // and the next toggle goes back to 6, which take clamps to 4.
        visibleCount = if (visibleCount == DEFAULT_VISIBLE_COUNT) {
            providerList.size
        } else {
            DEFAULT_VISIBLE_COUNT
        }
        submitVisibleItems(onListUpdated)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.apply {
            val providerData = getItem(position)
            if (providerData != null) {

                data = providerData

                val isXAccount = providerData.provider.isXAccount()
                deprecatedWarning.isVisible = isXAccount

                // This sets an empty map on the Provider object held in providerList for every
                // provider whose type is not 0, so the change outlives this bind.
                if (providerData.provider.providerType != 0) {
                    providerData.provider.map = emptyMap()
                }

                // The listener is set again on every bind, so a recycled holder always acts for
                // its current item.
                main.setOnClickListener {
                    onItemClick(providerData, this@NewLoginListAdapter, it)
                }
            }


        }
    }

    /**
     * The private constructor makes from() the only way to build a holder, so each binding is
     * inflated against its parent.
     */
    class ViewHolder private constructor(val binding: StoveAuthUiNewLoginItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        companion object {
            fun from(parent: ViewGroup): ViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = StoveAuthUiNewLoginItemBinding.inflate(layoutInflater, parent, false)
                return ViewHolder(binding)
            }
        }
    }

    companion object {
        const val DEFAULT_VISIBLE_COUNT = 6

        /**
         * It lives in the companion object, so the adapter whose listeners get called is passed in
         * explicitly.
         */
        private fun onItemClick(providerData: ProviderData, adapter: NewLoginListAdapter, v: View) {

           if (providerData.provider.isXAccount()) {
                adapter.xLoginListener?.invoke(providerData.provider)
            } else {
               adapter.clickListener?.invoke(
                   providerData.provider,
                   providerData.loginHistory
               )
           }
        }

        private val diffCallback: DiffUtil.ItemCallback<ProviderData> =
            object : DiffUtil.ItemCallback<ProviderData>() {
                override fun areItemsTheSame(
                    oldItem: ProviderData,
                    newItem: ProviderData,
                ): Boolean {
                    // Identity is providerCode alone, so a changed provider with the same code is
                    // diffed as an update, not as a removal and an insert.
                    return oldItem.provider.providerCode == newItem.provider.providerCode
                }

                override fun areContentsTheSame(
                    oldItem: ProviderData,
                    newItem: ProviderData,
                ): Boolean {
                    return oldItem == newItem
                }
            }
    }
}
