/*
 * Configures the report screen that ActivityBaseMain returns from getDisconnectClass. It reuses
 * the main screen's contact address, icons, app-selection activity and speed-test class through
 * BaseReport hooks. It also handles the toolbar's home button itself.
 */
package com.valtavo.master.mvp.report

import android.view.MenuItem
import com.android.activity.BaseAppUse
import com.android.activity.BaseReport
import com.valtavo.master.mvp.appuser.ActivityAppUse
import com.valtavo.master.mvp.speedtest.speedtestconponent.Ui
import ultra.vpnspeed.vpnproxy.unlimited.R

class ActivityReport : BaseReport() {
    override fun getEmail(): String {
        return "contact@app.example"
    }

    override fun getDrawableAppIgnore(): Int {
        return R.drawable.main_ic_appuse

    }

    override fun getBackButton(): Int {
        return R.drawable.server_ic_arrowback
    }

    override fun getPackageAppName(): String {
        return packageName
    }

    override fun getSelectApp(): Class<out BaseAppUse> {
        return ActivityAppUse::class.java
    }

    override fun getDrawableSpeedTest(): Int {
        return R.drawable.main_ic_speedtest
    }

    override fun getSpeedTestClass(): Class<*> {
        return Ui::class.java
    }

    override fun initView() {

    }
    /**
     * The home id is the toolbar's Up arrow. It is routed to onBackPressed, so Up acts like Back,
     * and true marks the event consumed without calling super; every other item goes to the base
     * class.
     */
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
        return R.layout.report_activity
    }

    override fun getToolbar(): Int {
        return 0
    }

}
