/*
 * Binds the main screen to this app's concrete classes and resources by answering BaseMain's
 * hooks. These name the activities opened for app selection, server choice, the disconnect report
 * and the speed test, along with icons, layout, toolbar and a contact address. Every method
 * returns a constant or the running package name, so nothing here holds state or depends on call
 * order.
 */
package com.valtavo.master.mvp.mainactivity

import com.android.activity.BaseAppUse
import com.android.activity.BaseMain
import com.android.activity.BaseReport
import com.android.activity.BaseServer
import com.valtavo.master.mvp.appuser.ActivityAppUse
import com.valtavo.master.mvp.report.ActivityReport
import com.valtavo.master.mvp.speedtest.speedtestconponent.Ui
import com.valtavo.master.mvp.vpnserver.ActivityVpnServer
import ultra.vpnspeed.vpnproxy.unlimited.R

class ActivityBaseMain : BaseMain() {
    override fun getSelectApp(): Class<out BaseAppUse> {
        return ActivityAppUse::class.java
    }

    override fun getEmail(): String {
        return "contact@app.example"
    }

    override fun getPackageAppName(): String {
        // packageName is the application id of the running app, not this Kotlin package.
        return packageName
    }

    override fun getSelectCountryClass(): Class<out BaseServer> {
        return ActivityVpnServer::class.java
    }

    override fun getDrawableAppIgnore(): Int {
        return R.drawable.main_ic_appuse

    }

    override fun getDrawableSpeedTest(): Int {
        return R.drawable.main_ic_speedtest
    }

    override fun getDisconnectClass(): Class<out BaseReport> {
        return ActivityReport::class.java
    }

    override fun getSpeedTestClass(): Class<*> {
        // Unlike the other class hooks, this return type has no base-class bound, so any class is
        // accepted here.
        return Ui::class.java
    }

    override fun activityRes(): Int {
        return R.layout.main_activity
    }

    override fun getToolbar(): Int {
        return R.layout.main_toolbar
    }

}
