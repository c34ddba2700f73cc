/*
 * Converts Gregorian dates to the solar (Shamsi) calendar and formats dates and time spans as
 * strings. The current-date helpers build a private SolarCalendar, whose calcSolarCalendar reads
 * the device clock and fills the numeric year, month and day plus the month and weekday names.
 * convertMiladiToShamsi does the same arithmetic on a "yyyy-MM-dd" string, and getTomorrowDate
 * passes it tomorrow's Gregorian date. Both conversions turn a Gregorian day of year into a solar
 * day of year, then split it into six 31-day months followed by 30-day months. getCountOfDays and
 * getResultCompareTime measure the gap between two dates, as whole days or as days down to
 * seconds.
 */
package ir.nordetor.biyab.Date

import android.text.format.DateFormat

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class Date {
    /**
     * Every helper is reached through the companion; SolarCalendar is an inner class, so each
     * helper first creates a throwaway Date to own it.
     */
    companion object{
        /**
         * Returns today's solar date with zero-padded month and day, for example 1402/01/05.
         */
        fun getCurrentShamsidate(): String {

            val localeEast = Locale("en_US")
            val solarCalendar = Date().SolarCalendar()
            val year = "" + solarCalendar.year

            val month = String.format(localeEast, "%02d", solarCalendar.month)

            val day = String.format(localeEast, "%02d", solarCalendar.date)

            return "$year/$month/$day"
        }
        /**
         * Returns only the solar year as text, for example "1402".
         */
        fun getYear(): String {

            val solarCalendar = Date().SolarCalendar()
            return "" + solarCalendar.year
        }

        /**
         * The weekday name is separated from the padded date by four spaces, for example "Saturday
         * 1402/01/05".
         */
        fun getCurrentShamsiDateWithWeekDay(): String {

            val localeEast = Locale("en_US")
            val solarCalendar = Date().SolarCalendar()
            val weekDay=solarCalendar.strWeekDay

            val year = "" + solarCalendar.year

            val month = String.format(localeEast, "%02d", solarCalendar.month)

            val day = String.format(localeEast, "%02d", solarCalendar.date)

            return "$weekDay    $year/$month/$day"
        }
        /**
         * Produces the same zero-padded "year/MM/dd" string as getCurrentShamsidate.
         */
        fun getdate(): String {

            val localeEast = Locale("en_US")
            val solarCalendar = Date().SolarCalendar()
            val year = "" + solarCalendar.year

            val month = String.format(localeEast, "%02d", solarCalendar.month)
            val day = String.format(localeEast, "%02d", solarCalendar.date)

            return "$year/$month/$day"
        }
        /**
         * Uses the same fields with "%d" instead of "%02d", so the fifth of the first month comes
         * out as 1402/1/5.
         */
        fun getDateUnpadded(): String {

            val localeEast = Locale("en_US")
            val solarCalendar = Date().SolarCalendar()
            val year = "" + solarCalendar.year

            val month = String.format(localeEast, "%d",
                solarCalendar.month
            )
            val day = String.format(localeEast, "%d",
                solarCalendar.date
            )

            return "$year/$month/$day"
        }
        /**
         * Tomorrow's solar date, converted from tomorrow's Gregorian date, so the last day of a
         * month is followed by the first of the next.
         */
        fun getTomorrowDate(): String {

            val localeEast = Locale("en_US")
            val farda = Calendar.getInstance()
            farda.add(Calendar.DAY_OF_MONTH, 1)
            // Calendar.MONTH counts from zero, hence the +1. The numbers are written unpadded, as
            // in 2024-3-5, which the split-and-toInt parsing in convertMiladiToShamsi accepts.
            val solarDate = convertMiladiToShamsi(String.format(localeEast, "%d-%d-%d", farda[Calendar.YEAR], farda[Calendar.MONTH] + 1, farda[Calendar.DAY_OF_MONTH])).split("/")

            val year = solarDate[0]

            // convertMiladiToShamsi pads month and day to two digits; toInt followed by "%d"
            // strips that padding, so the result matches the unpadded style of getDateUnpadded.
            val month = String.format(localeEast, "%d",
                solarDate[1].toInt()
            )
            val day = String.format(localeEast, "%d",
                solarDate[2].toInt()
            )

            return "$year/$month/$day"
        }
        /**
         * Day first, then month name, then year, for example "05 Farvardin 1402"; the day is
         * zero-padded.
         */
        fun getDate(): String {
            val localeEast = Locale("en_US")
            val solarCalendar =
                Date().SolarCalendar()
            val day = String.format(localeEast, "%02d",
                solarCalendar.date
            )
            return day + " " + solarCalendar.strMonth + " " + solarCalendar.year
        }

        // days from the later of the created date and today until the expire date
        fun getCountOfDays(createdDateString: String, expireDateString: String): Int {

            // Both inputs must be "yyyy/MM/dd" strings. They are read as Gregorian dates by
            // SimpleDateFormat.
            val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

            var createdConvertedDate: java.util.Date? = null
            var expireCovertedDate: java.util.Date? = null
            var todayWithZeroTime: java.util.Date? = null
            try {
                createdConvertedDate = dateFormat.parse(createdDateString)
                expireCovertedDate = dateFormat.parse(expireDateString)
                val today = java.util.Date()

                // Formatting today and parsing it back drops the time of day, so today compares as
                // midnight against the parsed dates, which also have no time.
                todayWithZeroTime = dateFormat.parse(dateFormat.format(today))
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            val cYear: Int
            val cMonth: Int
            val cDay: Int
            // If the created date failed to parse, the exception is only printed and the !! here
            // throws. The created date is used only when it lies strictly after today; an equal
            // date falls to today, which gives the same day.
            if (createdConvertedDate!!.after(todayWithZeroTime)) {
                val cCal = Calendar.getInstance()
                cCal.time = createdConvertedDate
                cYear = cCal[Calendar.YEAR]
                cMonth = cCal[Calendar.MONTH]
                cDay = cCal[Calendar.DAY_OF_MONTH]
            } else {
                val cCal = Calendar.getInstance()
                cCal.time = todayWithZeroTime
                cYear = cCal[Calendar.YEAR]
                cMonth = cCal[Calendar.MONTH]
                cDay = cCal[Calendar.DAY_OF_MONTH]
            }

            val eCal = Calendar.getInstance()
            eCal.time = expireCovertedDate
            val eYear = eCal[Calendar.YEAR]
            val eMonth = eCal[Calendar.MONTH]
            val eDay = eCal[Calendar.DAY_OF_MONTH]

            val date1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val date2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // clear() resets every field, including the time of day, so both calendars sit at
            // midnight, in a zone without clock changes, and their difference is in whole days.
            date1.clear()
            date1.set(cYear, cMonth, cDay)
            date2.clear()
            date2.set(eYear, eMonth, eDay)

            val diff = date2.timeInMillis - date1.timeInMillis
            // The UTC midnights differ by an exact multiple of a day, so the division yields whole
            // days. For example, start 2024/03/01 and expire 2024/03/11 give 10. An expire date
            // before the start gives a negative count.
            val dayCount = diff.toFloat() / (24 * 60 * 60 * 1000)
            return dayCount.toInt()
        }

        /**
         * start is in seconds since the epoch, hence the factor of 1000. The result holds five
         * strings in this order: total milliseconds, then seconds, minutes, hours and days. The
         * list is empty if anything throws.
         */
        fun getResultCompareTime(start: Long): List<String> {
            val timeDifference: MutableList<String> =
                ArrayList()
            try {
                val `when` = Calendar.getInstance()
                // The expire instant and the current time below are both written in the default
                // zone, so the difference holds no zone offset.
                `when`.timeInMillis = start * 1000

                val sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                val currentTimeStamp: CharSequence =
                    DateFormat.format("MM/dd/yyyy HH:mm:ss", java.util.Date().time)
                val expireTimeStamp = sdf.format(`when`.time)
                val sdf1 = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                var d1: java.util.Date? = null
                var d2: java.util.Date? = null
                // Both instants pass through a format with no milliseconds before being parsed, so
                // the difference is always a whole number of seconds.
                d1 = sdf1.parse(expireTimeStamp)
                d2 = sdf1.parse(currentTimeStamp.toString())
                val difference = d1!!.time - d2!!.time
                // For example, a difference of 90061000 ms gives seconds 1, minutes 1, hours 1 and
                // days 1. When start is in the past, every part is negative, because Kotlin's %
                // keeps the sign of the dividend.
                val seconds = difference / 1000 % 60
                val minutes = difference / (60 * 1000) % 60
                val hours = difference / (60 * 60 * 1000) % 24
                val days = difference / (24 * 60 * 60 * 1000)
                timeDifference.add(difference.toString())
                timeDifference.add(seconds.toString())
                timeDifference.add(minutes.toString())
                timeDifference.add(hours.toString())
                timeDifference.add(days.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return timeDifference
        }

        fun convertMiladiToShamsi(miladiDate: String): String {
            val localeEast = Locale("en_US")

            // expected input: yyyy-MM-dd
            val sm = miladiDate.split("-")
            // Each part goes through toInt, so unpadded input such as 2024-3-5 works; a string
            // with fewer than three parts or a non-number throws.
            val sal = sm[0].toInt()
            val miladiMonth = sm[1].toInt()
            val miladiDay = sm[2].toInt()

            var day = 31
            var month: Int
            val year: Int

            //array for days of each miladi month
            val day_in_month_miladi = intArrayOf(
                0,
                31,
                59,
                90,
                120,
                151,
                181,
                212,
                243,
                273,
                304,
                334
            )
            // Leap-year version: each entry from March on is one larger, because February has 29
            // days.
            val day_in_month_miladi_kabise = intArrayOf(
                0,
                31,
                60,
                91,
                121,
                152,
                182,
                213,
                244,
                274,
                305,
                335
            )
            var index = 0
            // The leap test is just divisibility by 4.
            val temp = sal % 4

            //check if miladi date related to kabise year or not
            if (temp != 0) { // if not kabise
                // index is the Gregorian day of year. For example, March 25 in a common year gives
                // 59 + 25 = 84.
                index = day_in_month_miladi[miladiMonth - 1] + miladiDay
                // Offset used for dates before the solar new year: 11 when the year is after 1996
                // and one past a multiple of 4, otherwise 10.
                val check_day_faravardine =
                    if (sal > 1996) (if (temp == 1) 11 else 10) else 10
                // In a common year, day 79 counts as the last day before the first solar month, so
                // index - 79 is the day of the solar year. March 25 gives 84 - 79 = 5, which
                // becomes month 1, day 5, in year sal - 621.
                if (index > 79) {
                    index -= 79
                    //check if miladi date is in range of shamsi 1st Farvardin and 31st Shahrivar
                    if (index <= 186) {
                        if (index % 31 != 0) {
                            month = index / 31 + 1
                            day = index % 31
                        } else {
                            // An index that is an exact multiple of 31 is the last day of the
                            // previous month: 31 gives month 1, day 31, and 62 gives month 2, day
                            // 31.
                            month = index / 31
                            day = 31
                        }
                        year = sal - 621
                    } else { // if after 31st Shahrivar
                        // After 186 days, the months are counted as 30 days starting from month 7.
                        // An index of 200 leaves 14, which gives month 7, day 14.
                        index -= 186
                        if (index % 30 != 0) {
                            month = index / 30 + 7
                            day = index % 30
                        } else {
                            month = index / 30 + 6
                            day = 30
                        }
                        year = sal - 621
                    }
                } else {
                    // Dates up to the threshold belong to the previous solar year (sal - 622).
                    // Adding the offset makes them count from month 10. January 1, 2023 gives 1 +
                    // 10 = 11, which becomes month 10, day 11 of 1401.
                    index += check_day_faravardine
                    if (index % 30 != 0) {
                        month = index / 30 + 10
                        day = index % 30
                    } else {
                        month = index / 30 + 9
                        day = 30
                    }
                    year = sal - 622
                }
            } else { //if kabise
                index = day_in_month_miladi_kabise[miladiMonth - 1] + miladiDay
                // Leap years use a threshold of 80 for years before 1996 and 79 otherwise, and the
                // same threshold is subtracted.
                val check_day_faravardine = (if (sal < 1996) 80 else 79)
                if (index > check_day_faravardine) {
                    index -= check_day_faravardine
                    if (index <= 186) {
                        if (index % 31 != 0) {
                            month = index / 31 + 1
                            day = index % 31
                        } else {
                            month = index / 31
                            day = 31
                        }
                        year = sal - 621
                    } else { // if after 31st Shahrivar
                        index -= 186
                        if (index % 30 != 0) {
                            month = index / 30 + 7
                            day = index % 30
                        } else {
                            month = index / 30 + 6
                            day = 30
                        }
                        year = sal - 621
                    }
                } else {
                    // In leap years, the days before the solar new year always use an offset of
                    // 10.
                    index += 10
                    if (index % 30 != 0) {
                        month = index / 30 + 10
                        day = index % 30
                    } else {
                        month = index / 30 + 9
                        day = 30
                    }
                    year = sal - 622
                }
            }

            // Month and day are zero-padded, so the output looks like 1402/01/05.
            val shamsiMonth = String.format(localeEast, "%02d", month)
            val shamsiDay = String.format(localeEast, "%02d", day)

            return "$year/$shamsiMonth/$shamsiDay"
        }
    }

    /**
     * Holds the solar date for the moment it is built: numeric date, month and year, plus English
     * names for the month and the weekday. All of these are set once, in the constructor, through
     * calcSolarCalendar.
     */
    private inner class SolarCalendar {
        /**
         * date is the solar day of month; month is 1 to 12, matching the cases of the month-name
         * when.
         */
        internal var date = 0
        internal var month = 0
        internal var year = 0
        var strWeekDay = ""
        var strMonth = ""

        constructor() {
            // This Date is the enclosing class of this file, not java.util.Date, which is not
            // imported here.
            val today = Date()
            calcSolarCalendar(today)
        }

        constructor(miladiDate: Date) {
            calcSolarCalendar(miladiDate)
        }

        // the argument is ignored; the calculation always uses the current date
        private fun calcSolarCalendar(miladiDate: Date) {
            // total days of each month on kabise and none-kabise years
            val day_in_month_miladi = intArrayOf(
                0,
                31,
                59,
                90,
                120,
                151,
                181,
                212,
                243,
                273,
                304,
                334
            )
            val day_in_month_miladi_kabise = intArrayOf(
                0,
                31,
                60,
                91,
                121,
                152,
                182,
                213,
                244,
                274,
                305,
                335
            )

            //get detail about today date
            val cal = Calendar.getInstance()
            // Calendar.getInstance uses the default time zone, so the solar date follows the
            // device's local day. MONTH counts from zero, hence the +1.
            val miladiYear = cal[Calendar.YEAR]
            val miladiMonth = cal[Calendar.MONTH] + 1
            val miladiDay = cal[Calendar.DAY_OF_MONTH]
            val miladiWeekDay = cal[Calendar.DAY_OF_WEEK]
            var Month: Int
            ////////////
            //Miladi To Shamsi Calculation
            var index: Int
            // Follows convertMiladiToShamsi step for step, with the same tables, thresholds and
            // offsets. The two give the same answer for the same day only while they are edited
            // together.
            if (miladiYear % 4 != 0) { // if not kabise
                index = day_in_month_miladi[miladiMonth - 1] + miladiDay
                val check_day_faravardine =
                    if (miladiYear > 1996 && miladiYear % 4 == 1) 11 else 10
                if (index > 79) {
                    index -= 79
                    if (index <= 186) {
                        if (index % 31 != 0) {
                            Month = index / 31 + 1
                            this.date = index % 31
                        } else {
                            Month = index / 31
                            this.date = 31
                        }
                        this.year = miladiYear - 621
                    } else { // if after 31st Shahrivar
                        index -= 186
                        if (index % 30 != 0) {
                            Month = index / 30 + 7
                            this.date = index % 30
                        } else {
                            Month = index / 30 + 6
                            this.date = 30
                        }
                        this.year = miladiYear - 621
                    }
                } else {
                    index += check_day_faravardine
                    if (index % 30 != 0) {
                        Month = index / 30 + 10
                        this.date = index % 30
                    } else {
                        Month = index / 30 + 9
                        this.date = 30
                    }
                    this.year = miladiYear - 622
                }
            } else { //if kabise
                index = day_in_month_miladi_kabise[miladiMonth - 1] + miladiDay
                val check_day_faravardine = if (miladiYear < 1996) 80 else 79
                if (index > check_day_faravardine) {
                    index -= check_day_faravardine
                    if (index <= 186) {
                        if (index % 31 != 0) {
                            Month = index / 31 + 1
                            this.date = index % 31
                        } else {
                            Month = index / 31
                            this.date = 31
                        }
                        this.year = miladiYear - 621
                    } else { // if after 31st Shahrivar
                        index -= 186
                        if (index % 30 != 0) {
                            Month = index / 30 + 7
                            this.date = index % 30
                        } else {
                            Month = index / 30 + 6
                            this.date = 30
                        }
                        this.year = miladiYear - 621
                    }
                } else {
                    index += 10
                    if (index % 30 != 0) {
                        Month = index / 30 + 10
                        this.date = index % 30
                    } else {
                        Month = index / 30 + 9
                        this.date = 30
                    }
                    this.year = miladiYear - 622
                }
            }
            // The numeric month is stored before the when below turns it into a name.
            this.month = Month
            // set value of shamsi month
            when (Month) {
                1 -> {
                    strMonth = "Farvardin"
                }
                2 -> {
                    strMonth = "Ordibehesht"
                }
                3 -> {
                    strMonth = "Khordad"
                }
                4 -> {
                    strMonth = "Tir"
                }
                5 -> {
                    strMonth = "Mordad"
                }
                6 -> {
                    strMonth = "Shahrivar"
                }
                7 -> strMonth = "Mehr"
                8 -> strMonth = "Aban"
                9 -> strMonth = "Azar"
                10 -> strMonth = "Dey"
                11 -> strMonth = "Bahman"
                12 -> strMonth = "Esfand"
            }

            // set value of shamsi day of week (Calendar counts from Sunday = 1 to Saturday = 7)
            when (miladiWeekDay) {
                7 -> strWeekDay = "Saturday"
                1 -> strWeekDay = "Sunday"
                2 -> strWeekDay = "Monday"
                3 -> strWeekDay = "Tuesday"
                4 -> strWeekDay = "Wednesday"
                5 -> strWeekDay = "Thursday"
                6 -> strWeekDay = "Friday"
            }
        }
    }
}
