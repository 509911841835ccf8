/*
 * Checks MyPreferenceManager on the Robolectric application: the defaults before anything is set,
 * values that a new manager reads back, and what clearPreference keeps.
 */
package com.app.tagglifedatingapp.preferences

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyPreferenceManagerTest {

    /**
     * Each call builds a new manager over the same storage, so reading through a new one shows
     * what another one saved.
     */
    private fun preferences() = MyPreferenceManager(RuntimeEnvironment.getApplication())

    @Test
    fun keepsWhatIsSetAndAnswersDefaultsOtherwise() {
        val preference = preferences()
        // The age filter defaults come back as strings ("18" and "50"), and the login type
        // defaults to 0.
        assertEquals("18", preference.getFilterMinAge())
        assertEquals("50", preference.getFilterMaxAge())
        assertEquals(0, preference.loginType)
        preference.setFilterMinAge("21")
        preference.loginType = 1
        assertEquals("21", preferences().getFilterMinAge())
        assertEquals(1, preferences().loginType)
    }

    @Test
    fun clearingKeepsOnlyTheDeviceToken() {
        val preference = preferences()
        preference.deviceToken = "token-1"
        preference.userId = "42"
        preference.setShowWelcomePopup()
        assertFalse(preference.isShowWelcomePopup())
        // Clearing resets the user id to "-1" and shows the welcome popup again, but leaves the
        // device token in place.
        preference.clearPreference()
        assertEquals("token-1", preference.deviceToken)
        assertEquals("-1", preference.userId)
        assertTrue(preference.isShowWelcomePopup())
    }
}
