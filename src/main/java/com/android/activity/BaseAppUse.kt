/*
 * Shows the installed apps in a searchable, checkable list and saves the user's choice as two JSON
 * lists of package names. onCreate wires the views and starts a scan on a background coroutine.
 * The scan fills listApps on the main thread and then starts a UI coroutine. That coroutine
 * restores the saved "selectedApp" choice, sets the select-all label and dismisses the loading
 * indicator. Search filters only what the adapter shows, while apply reads the selection from
 * every model in listApps. Subclasses supply the item layout, back icon, loading indicator and the
 * two select-all label texts.
 */
package com.android.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.adapter.AppsAdapter
import com.android.model.AppModel
import com.android.utils.ApkInfoExtractor
import com.google.gson.Gson
import com.valtavo.vpnlib.R
import com.valtavo.vpnlib.Saver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

abstract class BaseAppUse : BaseActivity(), TextWatcher {

    private lateinit var recyclerView: RecyclerView
    private lateinit var edtSearch: EditText
    protected lateinit var btnApply: Button
    private lateinit var adapter: AppsAdapter
    /**
     * Full scan result: the adapter starts with this list, search filters from it, and apply walks
     * all of it.
     */
    private val listApps = arrayListOf<AppModel>()
    /**
     * Rebuilt from the models on every apply; before that it only collects the restored names.
     */
    private val listSelected = arrayListOf<String>()
    private val listNotSelected = arrayListOf<String>()
    /**
     * Mirrors the select-all toggle and decides which label setter runs.
     */
    private var isSelectAll = false
    private val backgroundJob = Job()
    private val uiJob = Job()
    /**
     * No dispatcher is given, so coroutines launched here run on Dispatchers.Default.
     */
    private val backgroundScope = CoroutineScope(backgroundJob)
    private val uiScope = CoroutineScope(Dispatchers.Main + uiJob)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(activityRes())

        val window = this.window

        // Lets content draw behind the status bar, which is then made transparent on API 21 and
        // up.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(iconBack)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        Log.d("appuse", "onCreate: " + Saver.readString(this, "selectedApp", ""))
        // listApps is still empty here; rows appear once the scan has filled it.
        adapter = AppsAdapter(this, listApps, itemlayout)

        recyclerView = findViewById(R.id.rvApps)
        edtSearch = findViewById(R.id.edtSearch)
        btnApply = findViewById(R.id.btnApply)

        edtSearch.addTextChangedListener(this)

        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        btnApply.setOnClickListener {
            onApplyPressed()
        }
        findViewById<TextView>(R.id.tvSelectAll).setOnClickListener {
            // The adapter gets the negated flag before the flag flips, so a tap while everything
            // is selected deselects all.
            adapter.selectAll(!isSelectAll)
            isSelectAll = !isSelectAll
            updateState()
        }
        // Returns at once; the loading indicator stays up until dismisLoading runs at the end of
        // the UI step.
        initListAppModel()
        loading()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.stay, R.anim.right_out)
    }

    protected abstract val itemlayout: Int

    abstract val iconBack: Int

    protected abstract fun loading()

    protected abstract fun dismisLoading()

    fun getAllInstalledApkInfo(): List<String> {
        val extractor = ApkInfoExtractor(this)
        return extractor.GetAllInstalledApkInfo()
    }

    fun initListAppModel() {
        backgroundScope.launch {
            // Reading each app's label and icon is done off the main thread, one lookup per
            // package.
            val listApp = getAllInstalledApkInfo()
            val extractor = ApkInfoExtractor(this@BaseAppUse)
            // Built apart and handed to listApps on the main thread, which reads it meanwhile
            val scanned = arrayListOf<AppModel>()
            for (app in listApp) {
                scanned.add(
                    AppModel(
                        app,
                        extractor.GetAppName(app),
                        extractor.getAppIconByPackageName(app),
                    )
                )
            }
            withContext(Dispatchers.Main) { listApps.addAll(scanned) }
            // Called only after withContext returns, so listApps is already filled when the UI
            // coroutine reads it.
            initListAppModelUi(listApp)
        }
    }

    fun initListAppModelUi(listApp: List<String>) {
        uiScope.launch {
            val app = Saver.readString(this@BaseAppUse, "selectedApp", "")
            // Nothing saved yet: every app counts as selected
            val listAppSelected = if (app == "") {
                val ls = arrayListOf<String>()
                for (model in listApps) ls.add(model.packageName)
                isSelectAll = true
                setTextALL()
                ls
            } else {
                Gson().fromJson(app, ArrayList<String>().javaClass)
            }
            // All selected only when every installed app is among the saved names
            if (listAppSelected.containsAll(listApp)) {
                isSelectAll = true
                setTextALL()
            } else {
                isSelectAll = false
                setTextUnAll()
            }
            adapter.setListData(listApps)
            // Names are appended here, and onApplyPressed clears the list before it rebuilds it.
            listSelected.addAll(listAppSelected)
            adapter.selectApp(listAppSelected)
            btnApply.visibility = View.VISIBLE
            dismisLoading()
        }
    }

    override fun afterTextChanged(editable: Editable?) {
        // The query is trimmed and lowercased before filtering; a blank query shows the full list
        // again.
        if (edtSearch.text.toString().trim().isNotEmpty()) {
            filterName(edtSearch.text.toString().trim().lowercase(Locale.getDefault()))
        } else {
            adapter.setListData(listApps)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    private fun filterName(filter: String) {
        val newList = arrayListOf<AppModel>()
        // Filters all of listApps, so a query edited back finds the apps it matches again.
        for (model in listApps) {
            // Matching ignores case, so the query "cam" keeps an app labelled "Camera".
            val name = model.labelName.lowercase(Locale.getDefault())
            if (name.contains(filter)) {
                newList.add(model)
            }
        }
        adapter.setListData(newList)
    }

    private fun onApplyPressed() {
        listSelected.clear()
        listNotSelected.clear()
        // Every model in listApps is read, including apps hidden by the current search, so each
        // one lands in exactly one of the two lists.
        for (model in listApps) {
            if (model.isSelected) {
                listSelected.add(model.packageName)
            } else {
                listNotSelected.add(model.packageName)
            }
        }
        Log.d(
            "appuse",
            "onApplyPressed: ${listSelected.size}/${listNotSelected.size}"
        )
        // Both keys hold JSON arrays of package names, and "selectedApp" is read back by
        // initListAppModelUi the next time the screen opens.
        Saver.write(this, "selectedApp", Gson().toJson(listSelected))
        Saver.write(this, "notSelectedApp", Gson().toJson(listNotSelected))
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Goes through onBackPressed so the toolbar arrow plays the same stay/right_out
                // transition as the back key.
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateState() {
        if (isSelectAll) {
            setTextALL()
        } else {
            if (!isSelectAll) setTextUnAll()
        }
    }

    protected abstract fun setTextALL()

    protected abstract fun setTextUnAll()

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a scan that is still running and any pending UI step, so neither
        // touches the views after destroy.
        backgroundJob.cancel()
        uiJob.cancel()
    }
}
