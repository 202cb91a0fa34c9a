/*
 * Loads the Cast options provider the way the Cast framework does: reads its class name from the
 * manifest's meta-data, creates it with its no-argument constructor, and checks that it returns
 * the options set on GoogleCastOptionsProvider.options and no additional session providers.
 */
package com.norvozo.google_cast

import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GoogleCastOptionsProviderTest {
    /** As the Cast framework does: the provider named in the manifest, created by name. */
    @Test
    fun frameworkReadsTheOptionsThroughTheManifest() {
        val context = RuntimeEnvironment.getApplication()
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        val name = metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!
        // Fails if the named class lacks a public no-argument constructor.
        val provider = Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider
        GoogleCastOptionsProvider.options = CastOptions.Builder().setReceiverApplicationId("CC1AD845").build()
        assertEquals("CC1AD845", provider.getCastOptions(context).receiverApplicationId)
        assertNull(provider.getAdditionalSessionProviders(context))
    }
}
