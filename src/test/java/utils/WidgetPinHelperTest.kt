/*
 * Checks that WidgetPinHelper's pin request follows the launcher's support for pinning, which the
 * Robolectric AppWidgetManager shadow sets in each test.
 */
package utils

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.ys.chongdian.component.WidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetPinHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    @Test
    fun pinsTheWidgetProviderWhereTheLauncherSupportsPinning() {
        // Support must be set before the request, because requestWidgetPin reads it when called.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        assertTrue(WidgetPinHelper.requestWidgetPin(app))
        // Exactly one bound id for WidgetProvider is expected, so the request must name that
        // provider and bind it once.
        assertEquals(1, manager.getAppWidgetIds(ComponentName(app, WidgetProvider::class.java)).size)
    }

    @Test
    fun returnsFalseWherePinningIsUnsupported() {
        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        assertFalse(WidgetPinHelper.requestWidgetPin(app))
    }
}
