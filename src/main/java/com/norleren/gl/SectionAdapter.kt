package com.norleren.gl

import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import gl.kid.alert.R
import org.jetbrains.anko.dip

/**
 * The FAQ list: one group per section (its title), one child per row. A row is a TextView showing the row's text
 * in its typeface and size on colorPrimary; FaqActivity swaps in the expanded text when the row is tapped.
 */
class SectionAdapter(private val sections: Array<HelpElement>) : BaseExpandableListAdapter() {

    override fun getGroupCount() = sections.size

    override fun getChildrenCount(groupPosition: Int) = sections[groupPosition].parts.size

    override fun getGroup(groupPosition: Int): HelpElement = sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): HelpElementPart =
            sections[groupPosition].parts[childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView ?: TextView(parent.context).apply {
            // room on the left for the group indicator
            setPadding(dip(40), dip(12), dip(16), dip(12))
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }
        view.text = getGroup(groupPosition).title
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup): View {
        val part = getChild(groupPosition, childPosition)
        val view = convertView as? TextView ?: TextView(parent.context).apply {
            setPadding(dip(24), dip(12), dip(16), dip(12))
            setTextColor(Color.WHITE)
        }
        view.text = part.getText()
        view.typeface = part.typeface
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, part.textSize.toFloat())
        view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorPrimary))
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true
}
