/*
 * Checks the date conversion helpers, switching the JVM default time zone for the UTC case and
 * restoring it after each test so later tests keep the original zone.
 */
package com.app.tagglifedatingapp.utility

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.TimeZone

class CommonUtilityTest {

    /**
     * Captured when JUnit builds the instance for each test, before any test changes the zone.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun serverDatesInUtcAreShownInLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // The zone is a fixed +05:30 offset, so UTC midnight shows as 05:30; text that does not
        // parse gives an empty string rather than an exception.
        assertEquals("2026-01-01 05:30", CommonUtility.gmtOrUtcToLocalDate("yyyy-MM-dd HH:mm", "2026-01-01 00:00:00"))
        assertEquals("", CommonUtility.gmtOrUtcToLocalDate("yyyy-MM-dd HH:mm", "not a date"))
    }

    @Test
    fun datesChangeFormatAndUnparsableOnesBecomeEmpty() {
        assertEquals("15/06/1994", CommonUtility.changeDateFormat("yyyy-MM-dd", "dd/MM/yyyy", "1994-06-15"))
        assertEquals("", CommonUtility.changeDateFormat("yyyy-MM-dd", "dd/MM/yyyy", ""))
    }
}
