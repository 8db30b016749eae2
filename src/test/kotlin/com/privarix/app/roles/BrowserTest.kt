package com.privarix.app.roles

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import com.privarix.app.R
import com.privarix.app.OutsideServices
import com.privarix.app.SCREEN
import com.privarix.app.roles.browser.BrowserActivity
import com.privarix.app.roles.browser.BrowserEntryActivity
import com.privarix.app.roles.browser.CustomTabActivity
import com.privarix.app.roles.browser.ab.AbCompiler
import com.privarix.app.roles.browser.ab.AbEngine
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
import org.robolectric.shadows.ShadowAlertDialog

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

    /** The browser opened on [page] once the ad list is updated and its engine loaded. */
    private fun browserWithList(page: String): BrowserActivity {
        OutsideServices.start()
        assertTrue(AbUpdateJob.update(ctx))
        val until = System.currentTimeMillis() + 20_000
        while (AbRuntime.engine == null && System.currentTimeMillis() < until) Thread.sleep(50)
        assertNotNull(AbRuntime.engine)
        return Robolectric.buildActivity(BrowserActivity::class.java,
            Intent(ctx, BrowserActivity::class.java).setData(Uri.parse(page))).setup().get()
    }

    @Test
    fun theBrowserLoadsALinkAndBlocksAListedAdHostAfterTheListUpdate() {
        val page = "https://news.example.test/today"
        val a = browserWithList(page)
        val web: WebView = a.web
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, page, null)

        val ad = client.shouldInterceptRequest(web, request("https://ad7.easylist-to-easylist-easylist-txt.test/banner.js"))
        assertNotNull(ad)
        assertEquals(0, ad!!.data.readBytes().size)
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.example.test/app.js")))
        assertEquals(1, a.pageBlocked.get())

        // The site menu's "Allow site" lets the page's ads load; turning the blocker off in the menu does so on any page.
        clickLabelled(a.window.decorView, ctx.getString(R.string.fmd_browser_site_menu))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertNull(client.shouldInterceptRequest(web, request("https://ad7.easylist-to-easylist-easylist-txt.test/banner.js")))
        client.onPageStarted(web, "https://other.example.test/", null)
        assertNotNull(client.shouldInterceptRequest(web, request("https://ad7.easylist-to-easylist-easylist-txt.test/banner.js")))
        clickLabelled(a.window.decorView, ctx.getString(R.string.fmd_browser_menu_cd))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9)
        assertNull(client.shouldInterceptRequest(web, request("https://ad7.easylist-to-easylist-easylist-txt.test/banner.js")))
    }

    @Test
    fun aFollowedLinkCountsOnlyItsOwnBlocksForThePageAndTheTotal() {
        val a = browserWithList("https://news.example.test/today")
        val client = shadowOf(a.web).webViewClient
        var before = 0L
        // Page 1 as loaded, then a link on it followed: the page starts without load().
        for (page in listOf("https://news.example.test/today", "https://news.example.test/next")) {
            before = AbRuntime.total(ctx)
            client.onPageStarted(a.web, page, null)
            assertNotNull(client.shouldInterceptRequest(a.web, request("https://ad7.easylist-to-easylist-easylist-txt.test/banner.js")))
            client.onPageFinished(a.web, page)
        }
        assertEquals(1, a.pageBlocked.get())
        assertEquals(before + 1, AbRuntime.total(ctx))
    }

    @Test
    fun aBadfilterRuleCancelsTheSameHostRuleWrittenWithoutACaret() {
        val engine = AbEngine(AbCompiler.compile(listOf("t" to "||ads.example.test\n||ads.example.test\$badfilter")))
        assertEquals(AbEngine.Verdict.ALLOW, engine.match("https://ads.example.test/b.png", "news.example.test", 2))
    }

    @Test
    fun onAPhoneScreenATypedAddressLoadsAndTheMenuOpens() {
        val a = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.window.decorView
        val address = views<EditText>(root).single()
        assertTrue("${address.width} of ${root.width}", address.width >= root.width / 2)
        address.setText("example.test/page")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.test/page", shadowOf(a.web).lastLoadedUrl)
        val menu = allViews(root).first { it.contentDescription == ctx.getString(R.string.fmd_browser_menu_cd) }
        val at = IntArray(2).also { menu.getLocationInWindow(it) }
        assertTrue("menu at ${at[0]}+${menu.width} of ${root.width}", at[0] >= 0 && menu.width > 0 && at[0] + menu.width <= root.width)
        assertTrue(menu.performClick())
        assertEquals(ctx.getString(R.string.fmd_browser_menu), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun theRoleEntryRoutesLinksToTheBrowserAndCustomTabsToTheCustomTab() {
        val link = Uri.parse("https://example.test/")
        val plain = Robolectric.buildActivity(BrowserEntryActivity::class.java,
            Intent(Intent.ACTION_VIEW, link)).setup().get()
        val toBrowser = shadowOf(plain).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, toBrowser.component!!.className)
        assertEquals(link, toBrowser.data)
        assertTrue(toBrowser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val tab = Robolectric.buildActivity(BrowserEntryActivity::class.java,
            Intent(Intent.ACTION_VIEW, link).putExtra("android.support.customtabs.extra.SESSION", null as android.os.Bundle?)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        val toTab = shadowOf(tab).nextStartedActivity
        assertEquals(CustomTabActivity::class.java.name, toTab.component!!.className)
        assertEquals(0, toTab.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
