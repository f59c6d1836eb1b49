package com.norleren.gl.backend

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.DatePicker
import com.norleren.gl.MainActivity
import com.norleren.gl.session.ThemedDatePickerDialog
import java.util.Calendar
import java.util.GregorianCalendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        val dpd = ThemedDatePickerDialog(activity, this, year, month, day)
        // Midnight of the current local day, built from the fields above so the time of day is
        // dropped; both picker bounds are measured from it.
        val today = GregorianCalendar(year, month, day).timeInMillis
        // Dates can be picked up to 31 days back
        dpd.datePicker.minDate = today - 2678400000L
        dpd.datePicker.maxDate = today
        return dpd
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The cast throws if the host isn't MainActivity. If there is no map manager or no
        // selected id, nothing is shown.
        val mainActivity = activity as MainActivity
        mainActivity.mapManager?.selectedId?.let {
            // month arrives zero-based, like Calendar.MONTH, so it passes to GregorianCalendar
            // unchanged.
            val date = GregorianCalendar(year, month, dayOfMonth).timeInMillis
            showHistory(mainActivity, it, date)
        }
    }
}
