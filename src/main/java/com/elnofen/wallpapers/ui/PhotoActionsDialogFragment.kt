/*
 * Shows a bottom sheet listing action rows, reports the index of the tapped row to a Listener, and
 * then closes. The rows travel through the fragment arguments: newInstance stores them,
 * onViewCreated hands them to the adapter, and each ViewHolder's click handler passes its adapter
 * position to the listener. onAttach looks up the listener, first on the parent fragment and
 * otherwise on the host context, and onDetach clears it.
 */
package com.elnofen.wallpapers.ui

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

import com.elnofen.wallpapers.R

class PhotoActionsDialogFragment : BottomSheetDialogFragment() {

    /**
     * Must be assigned before the view is created. newInstance does this, and it is kept in the
     * arguments, so a sheet that the system restores keeps its rows.
     */
    @Suppress("UNCHECKED_CAST")
    var items: Array<out ActionItem>
        get() = arguments.getSerializable("items") as Array<out ActionItem>
        set(value) { arguments = Bundle().apply { putSerializable("items", value) } }
    /**
     * Null between onDetach and the next onAttach. The click handler uses a safe call, so a tap in
     * that state only dismisses the sheet.
     */
    private var mListener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photoactions_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as? RecyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@PhotoActionsDialogFragment.context)
            adapter = PhotoActionAdapter(items)
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement Listener makes this cast throw ClassCastException when
        // the fragment attaches.
        mListener = parentFragment?.let {
            it as Listener
        } ?: let {
            context as Listener
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_photoaction_list_item, parent, false)) {
        internal val textView: TextView = itemView.findViewById(R.id.text)
        internal val iconView: ImageView = itemView.findViewById(R.id.icon)

        init {
            itemView.setOnClickListener {
                // adapterPosition equals the index into items, so the caller receives positions in
                // the order it built the array.
                mListener?.onPhotoActionClicked(adapterPosition)
                dismiss()
            }
        }
    }

    private inner class PhotoActionAdapter(private val items: Array<out ActionItem>?) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LayoutInflater.from(parent.context), parent)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            items?.let {
                // A row whose icon or title is null is left unbound.
                val icon = it[position].icon ?: return
                val title = it[position].title ?: return
                holder.iconView.setImageResource(icon)
                holder.textView.setText(title)
            }
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }
    }

    override fun onStop() {
        super.onStop()
        // Dismissed on every stop, allowing state loss, so the sheet closes whenever it stops,
        // even after its state has been saved.
        dismissAllowingStateLoss()
    }

    interface Listener {
        fun onPhotoActionClicked(position: Int)
    }

    companion object {
        fun newInstance(items: Array<out ActionItem>): PhotoActionsDialogFragment {
            return PhotoActionsDialogFragment().also {
                it.items = items
            }
        }
    }
}
