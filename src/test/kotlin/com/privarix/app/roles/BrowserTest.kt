package com.privarix.app.roles

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.privarix.app.OutsideServices
import com.privarix.app.SCREEN
import com.privarix.app.roles.browser.BrowserActivity
import com.privarix.app.roles.browser.ab.AbRuntime
import com.privarix.app.roles.browser.ab.AbUpdateJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class BrowserTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun theBrowserLoadsALinkAndBlocksAListedAdHostAfterTheListUpdate() {
        OutsideServices.start()
        assertTrue(AbUpdateJob.update(ctx))
        val until = System.currentTimeMillis() + 20_000
        while (AbRuntime.engine == null && System.currentTimeMillis() < until) Thread.sleep(50)
        assertNotNull(AbRuntime.engine)

        val page = "https://news.example.test/today"
        val a = Robolectric.buildActivity(BrowserActivity::class.java,
            Intent(ctx, BrowserActivity::class.java).setData(Uri.parse(page))).setup().get()
        val web: WebView = a.web
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, page, null)

        val ad = client.shouldInterceptRequest(web, request("https://ad7.easylist-to-easylist-easylist-txt.test/banner.js"))
        assertNotNull(ad)
        assertEquals(0, ad!!.data.readBytes().size)
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.example.test/app.js")))
        assertEquals(1, a.pageBlocked.get())
    }
}
