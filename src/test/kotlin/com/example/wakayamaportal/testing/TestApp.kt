package com.example.wakayamaportal.testing

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.example.wakayamaportal.WakayamaPortalApp
import com.example.wakayamaportal.hub.PremiumCapabilityCache
import com.example.wakayamaportal.storage.FeatureDocumentDatabase
import kotlin.coroutines.ContinuationInterceptor

/**
 * The app's Application (robolectric.properties names it), made fresh for each test before the
 * test runs. Each test has its own Application, but some classes keep an earlier one in statics:
 * the view-model factory, the app's document database and FileProvider's paths. Compose's main
 * dispatcher is static too: a frame it was waiting for when the previous test ended never comes,
 * so it would wait for ever. The app's premium capability cache would hand an earlier test's paid
 * account to the next test's first screen.
 */
class TestApp : WakayamaPortalApp() {
    override fun onCreate() {
        listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", FeatureDocumentDatabase::class.java to "instance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        PremiumCapabilityCache.invalidate()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach { name ->
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        super.onCreate()
    }
}
