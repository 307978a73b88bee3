/*
 * Feeds a RecyclerView with AppModel entries, each drawn as a card with icon, label and check
 * mark. The adapter copies the given list into its own data and appends a placeholder with package
 * name "empty", which binding hides and disables. Tapping a row toggles that item's selection
 * through selectApp(position), redraws it, then reports it to onItemClickListener. The bulk calls
 * change data in place and redraw every row.
 */
package com.android.adapter

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.model.AppModel
import com.android.viewholder.OnItemClickListener
import com.valtavo.vpnlib.R

class AppsAdapter(context: Context, list: List<AppModel>, var layoutId: Int) :
    RecyclerView.Adapter<AppsAdapter.ViewHolder>() {
    internal var context: Context = context
    /**
     * Holds the caller's items followed by the placeholder, so an empty input still yields one
     * row.
     */
    var data: ArrayList<AppModel> = ArrayList<AppModel>()
    var onItemClickListener: OnItemClickListener<AppModel>? = null

    // Placeholder item always kept at the end of the list; it is bound as an invisible, disabled card
    var empty = AppModel("empty", "", ColorDrawable(0), true)

    init {
        data.addAll(list)
        data.add(empty)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageview)
        val textView_App_Name: TextView = view.findViewById(R.id.Apk_Name)
        val ivCheckBox: ImageView = view.findViewById(R.id.ivCheck)
        val cardView: RelativeLayout = view.findViewById(R.id.card_view)

    }

    /**
     * Clears and re-adds the placeholder so it stays last; three apps give four rows.
     */
    fun setListData(listData: List<AppModel>) {
        this.data.clear()
        this.data.addAll(listData)
        this.data.add(empty)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating the item layout given by layoutId into a View object
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        // Passing view to ViewHolder
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val appModel = data[position]
        // The placeholder is recognized by package name alone, so any item with package name
        // "empty" is hidden too.
        if (appModel.packageName == "empty") {
            holder.cardView.visibility = View.INVISIBLE
            holder.cardView.isEnabled = false
        } else {
            holder.cardView.visibility = View.VISIBLE
            holder.cardView.isEnabled = true
        }
        // This will load the AppName in the TextView
        holder.textView_App_Name.text = appModel.labelName
        // This will load the Icons in the ImageView with the help of DRAWABLE
        holder.imageView.setImageDrawable(appModel.drawable)
        holder.itemView.setOnClickListener {
            // Selection is toggled first, so the listener receives the model with isSelected
            // already flipped.
            selectApp(position)
            onItemClickListener?.onItemClick(position, appModel)
        }
        (appModel.isSelected).also {
            if (it) {
                holder.ivCheckBox.setImageResource(R.drawable.ic_check_appuse)
            } else if (!it) {
                holder.ivCheckBox.setImageResource(R.drawable.ic_check_none_appuse)
            }
        }

    }

    /**
     * @param position Element's position to update
     */
    fun selectApp(position: Int) {
        data[position].isSelected = !data[position].isSelected
        notifyItemChanged(position)
    }

    fun selectApp(list: List<String>) {
        data.forEach {
            // An item is selected only if its package name is in the list; every other item,
            // including earlier selections, is cleared.
            val isSelected = list.any { packageName -> it.packageName == packageName }
            it.isSelected = isSelected
        }
        // Selected apps first
        data.sortByDescending { it.isSelected }
        notifyDataSetChanged()
    }

    fun selectAll(isSelected: Boolean) {
        // The placeholder's flag changes too, but binding still hides it by package name.
        data.forEach { it.isSelected = isSelected }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
