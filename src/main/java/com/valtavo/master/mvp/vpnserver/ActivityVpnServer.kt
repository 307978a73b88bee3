/*
 * Shows VPN servers in tabs through BaseServer hooks and loads the categories off the main thread.
 * initView starts a worker thread that reads ServerData and converts it with toListCategories only
 * if the shared ServerData.listCategories cache is empty. It stores the result there, then posts
 * it to setCategories on the UI thread. Later calls reuse the cache without converting again. The
 * remaining overrides supply tab colors, the progress bar, layouts and the ad container.
 */
package com.valtavo.master.mvp.vpnserver

import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.android.activity.BaseServer
import com.android.feature.ServerData
import com.valtavo.master.toListCategories
import ultra.vpnspeed.vpnproxy.unlimited.R

class ActivityVpnServer : BaseServer() {

    override fun getTabTextColor(): Int = ContextCompat.getColor(this, R.color.color_list_server_hover)
    override fun getTabIndicatorColor(): Int = ContextCompat.getColor(this, R.color.color_list_server_hover)

    override fun initView() {
        Log.d("nhatnhat", "start")
        // ServerData.getData runs on this worker thread. setCategories is posted with
        // runOnUiThread because views may only be changed on the main thread.
        Thread(Runnable {
            val data = ServerData.getData(this);
            Log.d("nhatnhat", "start" + ServerData.listCategories);
            // If both the cache and the loaded data are null, neither branch runs, nothing is
            // posted and the tabs are never filled.
            if (ServerData.listCategories == null && data != null) {
                ServerData.listCategories = data.toListCategories(this)
                runOnUiThread {
                    setCategories(ServerData.listCategories);
                }
            } else if (ServerData.listCategories !=null){
                runOnUiThread {
                    setCategories(ServerData.listCategories);
                }
            }
        }).start()
    }

    override fun showLoading() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE;
    }

    override fun hideLoading() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE;
    }

    override fun getDrawableBack(): Int {
        return R.drawable.server_ic_arrowback
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun activityRes(): Int {
        return R.layout.server_acitivity;
    }

    override fun getToolbar(): Int {
        return 0
    }

    override fun getViewPagerLayout(): Int {
        return R.layout.item_viewpager;
    }

    override fun getLinearAds(): LinearLayout {
        return findViewById(R.id.adView)
    }

}
