/*
 * Shows help entries, read from a JSON raw resource, in an expandable list below a toolbar that
 * carries a centred custom title and a back arrow. populateList parses the JSON into HelpElement
 * sections for a SectionAdapter. The child-click listener keeps at most one entry expanded by
 * remembering its view in selectedView. Selecting an entry appends its expanded text and switches
 * it to the accent colour. Clicking it again, or clicking another entry, restores its first line
 * and the primary colour.
 */
package com.norleren.gl

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.MenuItem
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import com.norleren.gl.session.logThrowable
import gl.kid.alert.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.expandableListView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.json.JSONArray

class FaqActivity: AppCompatActivity() {
    /**
     * Loaded on first use by setHomeAsUpIndicator; the non-null assertion throws if the drawable
     * cannot be loaded.
     */
    val backArrow by lazy { ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)!! }

    /**
     * The one child view currently showing expanded text, or null when none is.
     */
    var selectedView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        verticalLayout {
            // The supportActionBar!! calls after the layout depend on this toolbar having been
            // registered as the action bar here.
            setSupportActionBar(ankoView({ Toolbar(it) }, theme = 0) {}
                    .lparams(width = LinearLayout.LayoutParams.MATCH_PARENT, height = LinearLayout.LayoutParams.WRAP_CONTENT))
            expandableListView {
                val raw = resources.openRawResource(R.raw.faq).reader().use { it.readText() }

                populateList(raw, this)

                setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                    val selectedViewLocal = this@FaqActivity.selectedView
                    // Collapsing keeps only the text before the first newline, so an entry's own
                    // text is restored whole only if it has no newline.
                    if(selectedViewLocal != null) {
                        val text = selectedViewLocal.text
                        selectedViewLocal.text = text.split("\n")[0]
                        selectedViewLocal.backgroundColor = ContextCompat.getColor(selectedViewLocal.context, R.color.colorPrimary)
                    }
                    // Clicking the already selected view only collapses it; entries without
                    // expanded text are never selected.
                    if(this@FaqActivity.selectedView == v) {
                        this@FaqActivity.selectedView = null
                    } else {
                        val item = parent.getExpandableListAdapter().getChild(groupPosition, childPosition) as HelpElementPart

                        if(item.hasExpandedText()) {
                            val selected = v as TextView
                            selected.text = item.getText() + "\n\n" + item.getExpandedText()
                            selected.backgroundColor = ContextCompat.getColor(selected.context, R.color.colorAccent)

                            this@FaqActivity.selectedView = selected
                        }
                    }

                    // Returning true marks the click as handled.
                    true
                }
                // Opens the first section when the screen appears.
                expandGroup(0)
            }.lparams(width = matchParent, height = matchParent)
        }

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_HOME_AS_UP
        val lp = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        val supportActionBarView = layoutInflater.inflate(R.layout.action_bar_layout, null)
        supportActionBar!!.setCustomView(supportActionBarView, lp)
        val title = supportActionBarView.findViewById(R.id.action_bar_title) as TextView
        title.text = "FAQ"
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(backArrow)
        val colorDrawable = ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
    }

    /**
     * A parse failure is logged and leaves the list without an adapter, so no entries are shown.
     */
    private fun populateList(json: String, view: ExpandableListView) {
        try {
            val jsonArray = JSONArray(json)
            val sections = Array<HelpElement>(jsonArray.length(), {
                index ->
                    val jsonObject = jsonArray.getJSONObject(index)
                    HelpElement(jsonObject)
            })

            view.setAdapter(SectionAdapter(sections))
        }
        catch(e: Exception) {
            e.logThrowable()
        }
    }

    /**
     * Every menu item, including the up arrow, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        finish()

        return true
    }
}
