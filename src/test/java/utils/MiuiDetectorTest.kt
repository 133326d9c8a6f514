/*
 * Checks that MiuiDetector answers from the ro.miui.ui.version.name system property and keeps its
 * first answer.
 */
package utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class MiuiDetectorTest {
    /**
     * Sets the private cachedMiuiResult field to null by reflection, so the next isMiui() reads
     * the property again.
     */
    private fun forgetAnswer() = MiuiDetector::class.java.getDeclaredField("cachedMiuiResult")
        .apply { isAccessible = true }.set(MiuiDetector, null)

    @Test
    fun miuiPropertyGivesTrueNoneGivesFalseAndTheFirstAnswerIsKept() {
        forgetAnswer()
        assertFalse(MiuiDetector.isMiui())
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        // This is still false: the property is now set, but the answer cached just before is kept.
        assertFalse(MiuiDetector.isMiui())
        forgetAnswer()
        assertTrue(MiuiDetector.isMiui())
    }
}
