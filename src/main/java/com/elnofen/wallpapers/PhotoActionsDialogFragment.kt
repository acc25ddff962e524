/*
 * Shows the photo actions as a bottom sheet list and reports the index of the tapped row to a
 * Listener. newInstance stores the items in the fragment arguments, and onViewCreated feeds them
 * to a RecyclerView adapter. Each row's click handler passes its adapter position to the listener
 * found in onAttach and then dismisses the sheet. The listener is the parent fragment when the
 * sheet is nested, and otherwise the host context, which must implement Listener.
 */
package com.elnofen.wallpapers

import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class PhotoActionsDialogFragment : BottomSheetDialogFragment() {
    /**
     * Set by newInstance before the view is created, and read in onViewCreated. Kept in the
     * arguments, so a sheet that the system restores keeps its rows.
     */
    @Suppress("UNCHECKED_CAST")
    var items: Array<ActionItem>
        get() = arguments.getSerializable("items") as Array<ActionItem>
        set(value) { arguments = Bundle().apply { putSerializable("items", value) } }
    /**
     * Null once detached, so a tap that lands then is not delivered.
     */
    private var mListener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when no inflater is given; the layout's root must be a RecyclerView for
        // rows to appear.
        return inflater?.inflate(R.layout.fragment_photoactions_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        (view as? RecyclerView)?.let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = PhotoActionAdapter(items)
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The cast throws ClassCastException if the chosen host does not implement Listener.
        mListener = if (parentFragment != null) {
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onPhotoActionClicked(position: Int)
    }

    private inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder( inflater.inflate(R.layout.fragment_photoaction_list_item, parent, false)) {
        internal val textView: TextView = itemView.findViewById<TextView>(R.id.text)
        internal val iconView: ImageView = itemView.findViewById<ImageView>(R.id.icon)

        init {
            itemView.setOnClickListener {
                mListener?.let {
                    // adapterPosition is the row's index in items, which the host maps to an
                    // action.
                    it.onPhotoActionClicked(adapterPosition)
                }
                // Dismisses even if no listener is attached.
                dismiss()
            }
        }
    }

    private inner class PhotoActionAdapter(private val items: Array<ActionItem>?) : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        /**
         * A row is bound only when both its icon and its title are non-null; otherwise it keeps
         * the inflated layout's defaults.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            items?.let { items ->
                items[position].icon?.let { icon ->
                    items[position].title?.let { title ->
                        holder.iconView.setImageResource(icon)
                        holder.textView.setText(title)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // A null array counts as zero rows.
            return items?.size ?: 0
        }
    }

    companion object {
        /**
         * Goes through the items setter, which replaces the arguments bundle; a fresh fragment has
         * none to lose.
         */
        fun newInstance(items: Array<ActionItem>): PhotoActionsDialogFragment {
            val fragment = PhotoActionsDialogFragment()
            fragment.items = items
            return fragment
        }
    }
}
