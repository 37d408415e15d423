/*
 * Checks that generated resource ids resolve to this app's name string, its application theme, a
 * notification drawable and the input-method XML. It also checks that the installed package
 * reports the build's version name and declares SettingsActivity.
 */
package com.zenletra.ime

import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun givenIdsResolveToTheAppsResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Zenletra 输入法", context.getString(R.string.app_name))
        assertEquals(R.style.Theme_AixKey, context.applicationInfo.theme)
        assertTrue(context.getDrawable(R.drawable.ic_update_notification) != null)
        val ime = context.resources.getXml(R.xml.ime)
        val tags = mutableListOf<String>()
        // Collects start tags in document order. The XML must hold one input-method element and
        // two subtype elements, and nothing else.
        while (ime.next() != XmlPullParser.END_DOCUMENT) {
            if (ime.eventType == XmlPullParser.START_TAG) tags += ime.name
        }
        assertEquals(listOf("input-method", "subtype", "subtype"), tags)
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
        assertEquals(BuildConfig.VERSION_NAME, info.versionName)
        assertTrue(info.activities!!.any { it.name == "com.zenletra.ime.SettingsActivity" })
    }
}
