/*
 * Shows a list of ProviderData rows in one of three layouts, chosen by each item's viewType. Each
 * holder's click listener is set once, when the holder is created. On a click it reads the item
 * currently bound to that holder, so a recycled holder reports its latest item. The click clears
 * that item's provider.map and passes the provider to the listener for that layout. Updates
 * submitted to the ListAdapter are diffed with the callback below.
 */
package com.fenvozo.auth.ui.guid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.ProviderData
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkItemBinding
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkItemConnectedBinding
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkItemLoginBinding

class LinkListAdapter : ListAdapter<ProviderData, RecyclerView.ViewHolder>(diffCallback) {

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<ProviderData>() {
            override fun areItemsTheSame(oldItem: ProviderData, newItem: ProviderData): Boolean {
                // Identity is decided only by equal hash codes, so two items with the same hash
                // are treated as the same row.
                return oldItem.hashCode() == newItem.hashCode()
            }

            override fun areContentsTheSame(oldItem: ProviderData, newItem: ProviderData): Boolean {
                // Uses equals, so a row is rebound only when the item's data differs.
                return oldItem == newItem
            }
        }

        /**
         * These values match ProviderData.viewType. Any value other than 1 or 2 gets the default
         * layout.
         */
        const val DefaultViewType = 0
        const val ConnectedViewType = 1
        const val LoginViewType = 2
    }

    var clickDefaultListener: ((Provider) -> Unit)? = null
    var loginListener: ((Provider) -> Unit)? = null
    var connectedListener: ((Provider) -> Unit)? = null

    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only the three holder types are created here, so every holder matches one branch.
        when (holder) {
            is DefaultViewHolder -> {
                holder.bind(position)
            }
            is ConnectedViewHolder -> {
                holder.bind(position)
            }
            is LoginViewHolder -> {
                holder.bind(position)
            }
        }
    }

    /**
     * Listeners are attached here rather than in bind, so each holder gets exactly one listener
     * however often it is rebound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ConnectedViewType -> {
                val holder = ConnectedViewHolder(parent)
                holder.binding.main.setOnClickListener { onConnectedItemClick(holder.binding, it) }
                holder
            }
            LoginViewType -> {
                val holder = LoginViewHolder(parent)
                holder.binding.main.setOnClickListener { onLoginItemClick(holder.binding, it) }
                holder
            }
            else -> {
                val holder = DefaultViewHolder(parent)
                holder.binding.main.setOnClickListener { onDefaultItemClick(holder.binding, it) }
                holder
            }
        }
    }

    private fun onDefaultItemClick(binding: GuidStoveAuthUiLinkItemBinding, view: View) {
        // Before a holder is first bound, data is null and the click is ignored.
        val data = binding.data ?: return
        // This changes the provider object held by the bound item, so the list's data also sees
        // the empty map.
        data.provider.map = mapOf()
        clickDefaultListener?.invoke(data.provider)
    }

    private fun onLoginItemClick(binding: GuidStoveAuthUiLinkItemLoginBinding, view: View) {
        val data = binding.data ?: return
        data.provider.map = mapOf()
        loginListener?.invoke(data.provider)
    }

    private fun onConnectedItemClick(binding: GuidStoveAuthUiLinkItemConnectedBinding, view: View) {
        val data = binding.data ?: return
        data.provider.map = mapOf()
        connectedListener?.invoke(data.provider)
    }

    /**
     * Inner, so that bind can call the adapter's getItem.
     */
    inner class DefaultViewHolder(val binding: GuidStoveAuthUiLinkItemBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Inflated with attach set to false, because RecyclerView adds the item view to the parent
         * itself.
         */
        constructor(parent: ViewGroup) : this(
                GuidStoveAuthUiLinkItemBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                )
        )

        fun bind(position: Int) {
            // The click handler reads this stored item back when the row is tapped.
            binding.data = getItem(position)
        }
    }

    inner class LoginViewHolder(val binding: GuidStoveAuthUiLinkItemLoginBinding) : RecyclerView.ViewHolder(binding.root) {

        constructor(parent: ViewGroup) : this(
                GuidStoveAuthUiLinkItemLoginBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                )
        )

        fun bind(position: Int) {
            binding.data = getItem(position)
        }
    }

    inner class ConnectedViewHolder(val binding: GuidStoveAuthUiLinkItemConnectedBinding) : RecyclerView.ViewHolder(binding.root) {

        constructor(parent: ViewGroup) : this(
                GuidStoveAuthUiLinkItemConnectedBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                )
        )

        fun bind(position: Int) {
            binding.data = getItem(position)
        }
    }
}
