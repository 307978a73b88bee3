/*
 * Starts the app. Before the base splash runs, onCreate sets frame bounds and registers a
 * VpnNotifyConfig with VpnManager, which names the activity, icons and excluded app packages for
 * the VPN. Both calls come before super.onCreate, so they are in place before any base setup. The
 * main and intro classes, layout and raw animation are handed to BaseSplash.
 */
package com.valtavo.master.mvp.splash

import android.os.Bundle
import android.util.Log
import com.android.activity.BaseSplash
import com.google.gson.Gson
import com.valtavo.master.mvp.introd.ActivityIntroD
import com.valtavo.master.mvp.mainactivity.ActivityBaseMain
import com.valtavo.vpnlib.Saver
import com.valtavo.vpnlib.VpnManager
import com.valtavo.vpnlib.VpnNotifyConfig
import ultra.vpnspeed.vpnproxy.unlimited.R

class ActivitySplash : BaseSplash() {
    override fun getMainActivity(): Class<*> {
        return ActivityBaseMain::class.java
    }

    override fun getIntroductionActivity(): Class<*> {
        return ActivityIntroD::class.java
    }

    override fun getVersionCode(): String {
        return (-1).toString()
    }

    override fun getLayoutId(): Int {
        return R.layout.splash_activity
    }

    override fun getRawResAnimation(): Int {
        return R.raw.splash
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setMinMaxFrame(75, 1000)
        VpnManager.setConfig(

            object : VpnNotifyConfig() {
                override fun getActivity(): Class<*> {
                    return ActivityBaseMain::class.java
                }

                override fun getConnectedIcon(): Int {
                    return R.mipmap.ic_launcher
                }

                override fun getNotConnectedIcon(): Int {
                    return R.mipmap.ic_launcher
                }

                // Rebuilds the excluded package list from the saved "notSelectedApp" JSON string
                // on every call. A null or empty string gives an empty array; otherwise Gson
                // parses it into an untyped ArrayList, for example ["a.b","c.d"] becomes two
                // entries.
                override fun getDisableAppList(): Array<String> {
                    val listDisabled =
                        Saver.readString(this@ActivitySplash, "notSelectedApp", "")?.let { str ->
                            if (str.isEmpty()) ArrayList<String>()
                            else Gson().fromJson(str, ArrayList::class.java)
                        } ?: ArrayList<String>()

                    // Each element is cast to String, so a non-string JSON element such as a
                    // number would throw ClassCastException here.
                    val listPackage = listDisabled.map { it as String }.toTypedArray()
                    Log.d("ICT", "listDisabled: " + listPackage)
                    return listPackage
                }
            }
        )
        super.onCreate(savedInstanceState)
    }
}
