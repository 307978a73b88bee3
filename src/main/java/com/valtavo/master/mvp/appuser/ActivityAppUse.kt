/*
 * Fills in the resources and UI hooks that BaseAppUse asks for: the activity layout, toolbar
 * layout, back icon and row layout. Loading state is shown by toggling a progress bar, and the
 * select-all label is switched between its two texts. initView and onTextChanged do nothing here.
 */
package com.valtavo.master.mvp.appuser

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.android.activity.BaseAppUse
import ultra.vpnspeed.vpnproxy.unlimited.R

class ActivityAppUse: BaseAppUse() {
    override fun activityRes(): Int = R.layout.appuser_activity
    override val iconBack: Int
        get() = R.drawable.server_ic_arrowback
    override fun getToolbar(): Int = R.layout.appuser_toolbar
    override val itemlayout: Int
        get() = R.layout.item_server

    override fun initView() {

    }

    /**
     * Hides the progress bar and makes the inherited btnApply visible again; loading only shows
     * the bar and leaves the button alone.
     */
    override fun dismisLoading() {
        btnApply.visibility = View.VISIBLE
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun setTextUnAll() {
        val tvSelectAll: TextView = findViewById(R.id.tvSelectAll)
        tvSelectAll.text = "Select All";
    }

    /**
     * The label names the opposite action: once everything is selected, it reads "Unselect All",
     * and setTextUnAll switches it back to "Select All".
     */
    override fun setTextALL() {
        val tvSelectAll: TextView = findViewById(R.id.tvSelectAll)
        tvSelectAll.text = "Unselect All";
    }

    override fun loading() {
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
    }

}
