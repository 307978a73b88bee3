/*
 * Configures the intro screen through BaseIntroD hooks: it names ActivityBaseMain as the screen
 * that follows and supplies the layout. After the base setup in onCreate, it hands over four page
 * images.
 */
package com.valtavo.master.mvp.introd

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.android.activity.BaseIntroD
import com.valtavo.master.mvp.mainactivity.ActivityBaseMain
import ultra.vpnspeed.vpnproxy.unlimited.R

class ActivityIntroD : BaseIntroD() {
    override fun getMainClass(): Class<*> {
        return ActivityBaseMain::class.java
    }

    override fun initView() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // getDrawable can return null, so each slot falls back to a white ColorDrawable. The list
        // therefore always holds four entries, in the order introa, introb, introc, introd.
        var listDrawable: ArrayList<Drawable> = arrayListOf()
        listDrawable.add(getDrawable(R.drawable.introa) ?: ColorDrawable(Color.WHITE))
        listDrawable.add(getDrawable(R.drawable.introb) ?: ColorDrawable(Color.WHITE))
        listDrawable.add(getDrawable(R.drawable.introc) ?: ColorDrawable(Color.WHITE))
        listDrawable.add(getDrawable(R.drawable.introd) ?: ColorDrawable(Color.WHITE))

        setListDrawable(listDrawable)
    }

    override fun activityRes(): Int {
        return R.layout.introd_activity
    }

    override fun getToolbar(): Int {
        return 0
    }

}
