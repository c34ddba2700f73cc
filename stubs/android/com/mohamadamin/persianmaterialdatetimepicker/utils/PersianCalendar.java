// Stand-in for PersianMaterialDateTimePicker's com.mohamadamin.persianmaterialdatetimepicker.utils
// .PersianCalendar, which no reachable registry serves: today's date in the Persian (solar hijri)
// calendar, converted by the app's own ir.nordetor.biyab.Date.Date.convertMiladiToShamsi.
// The month is 0-based (0 = Farvardin), as DatePickerDialog takes and returns it.
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.Calendar;
import java.util.Locale;

public class PersianCalendar {

    private final int persianYear;
    private final int persianMonth;
    private final int persianDay;

    /** Today, by the device clock and time zone. */
    public PersianCalendar() {
        Calendar today = Calendar.getInstance();
        String miladi = String.format(Locale.US, "%04d-%02d-%02d",
                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        // "yyyy/MM/dd" in the solar calendar, months counted from 1
        String[] shamsi = ir.nordetor.biyab.Date.Date.Companion.convertMiladiToShamsi(miladi).split("/");
        persianYear = Integer.parseInt(shamsi[0]);
        persianMonth = Integer.parseInt(shamsi[1]) - 1;
        persianDay = Integer.parseInt(shamsi[2]);
    }

    public int getPersianYear() {
        return persianYear;
    }

    /** 0 (Farvardin) to 11 (Esfand). */
    public int getPersianMonth() {
        return persianMonth;
    }

    public int getPersianDay() {
        return persianDay;
    }
}
