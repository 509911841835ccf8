package com.app.tagglifedatingapp.preferences

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyPreferenceManagerTest {

    private fun preferences() = MyPreferenceManager(RuntimeEnvironment.getApplication())

    @Test
    fun keepsWhatIsSetAndAnswersDefaultsOtherwise() {
        val preference = preferences()
        assertEquals("18", preference.getFilterMinAge())
        assertEquals("50", preference.getFilterMaxAge())
        assertEquals(0, preference.getLoginType())
        preference.setFilterMinAge("21")
        preference.setLoginType(1)
        assertEquals("21", preferences().getFilterMinAge())
        assertEquals(1, preferences().getLoginType())
    }

    @Test
    fun clearingKeepsOnlyTheDeviceToken() {
        val preference = preferences()
        preference.setDeviceToken("token-1")
        preference.setUserId("42")
        preference.setShowWelcomePopup()
        assertFalse(preference.isShowWelcomePopup())
        preference.clearPreference()
        assertEquals("token-1", preference.getDeviceToken())
        assertEquals("-1", preference.getUserId())
        assertTrue(preference.isShowWelcomePopup())
    }
}
