// Stand-in for PersianMaterialDateTimePicker's com.mohamadamin.persianmaterialdatetimepicker.date
// .DatePickerDialog, which no reachable registry serves: a plain dialog (an android.app.DialogFragment)
// with three NumberPickers (day, month by its Persian name, year) that picks a Persian date and reports
// it to OnDateSetListener when the user confirms. The month is 0-based (0 = Farvardin) in and out.
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks the date from three scrolling NumberPickers, unlike the library's dialog, which shows a
 * month calendar and a year list. Here the year is also clamped to 1300..1499, and the day is
 * clamped to the chosen month's length, both when the dialog is made and whenever a picker
 * changes.
 */
public class DatePickerDialog extends DialogFragment {

    /** Told the picked date: year, month 0..11, day of month from 1. */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private static final int MIN_YEAR = 1300;
    private static final int MAX_YEAR = 1499;
    private static final String[] MONTH_NAMES = {
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    };

    private OnDateSetListener callback;
    private int year;
    private int month;
    private int day;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callback = callback;
        dialog.year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, year));
        dialog.month = Math.max(0, Math.min(11, monthOfYear));
        dialog.day = Math.max(1, Math.min(daysInMonth(dialog.year, dialog.month), dayOfMonth));
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", year);
            month = savedInstanceState.getInt("month", month);
            day = savedInstanceState.getInt("day", day);
        }
        final NumberPicker yearPicker = new NumberPicker(getActivity());
        yearPicker.setMinValue(MIN_YEAR);
        yearPicker.setMaxValue(MAX_YEAR);
        yearPicker.setValue(year);
        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(MONTH_NAMES);
        monthPicker.setValue(month);
        final NumberPicker dayPicker = new NumberPicker(getActivity());
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(daysInMonth(year, month));
        dayPicker.setValue(day);

        NumberPicker.OnValueChangeListener onChange = (picker, oldVal, newVal) -> {
            year = yearPicker.getValue();
            month = monthPicker.getValue();
            dayPicker.setMaxValue(daysInMonth(year, month));
            day = dayPicker.getValue();
        };
        yearPicker.setOnValueChangedListener(onChange);
        monthPicker.setOnValueChangedListener(onChange);
        dayPicker.setOnValueChangedListener(onChange);

        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.addView(dayPicker);
        row.addView(monthPicker);
        row.addView(yearPicker);

        return new AlertDialog.Builder(getActivity())
                .setView(row)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    year = yearPicker.getValue();
                    month = monthPicker.getValue();
                    day = dayPicker.getValue();
                    if (callback != null) {
                        callback.onDateSet(DatePickerDialog.this, year, month, day);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("day", day);
    }

    /** Farvardin..Shahrivar 31 days, Mehr..Bahman 30, Esfand 30 in a leap year and 29 otherwise. */
    private static int daysInMonth(int year, int month) {
        if (month < 6) {
            return 31;
        }
        if (month < 11) {
            return 30;
        }
        return ((25 * year + 11) % 33) < 8 ? 30 : 29;
    }
}
