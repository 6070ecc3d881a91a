/*
 * Robolectric tests that start the app's launcher activity and check how it wires its WebView: the
 * secure window flag, JavaScript and DOM storage, the start URL, and one WebAppInterface object
 * under both bridge names. The helpers run the main looper, press back through the activity's
 * dispatcher, and find and click text in Compose dialogs by walking their semantics tree. The
 * tests cover back navigation and the exit prompt, sending non-web links to other apps, the
 * scripts sent when a page finishes, the native alert dialog, and the bridge's print and save
 * paths.
 */
package com.ixdanex.edustates

import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.provider.MediaStore.Downloads
import android.util.Base64
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.*
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // JUnit builds a new instance for each test method, so every test gets its own launched
    // activity and WebView.
    private val activity = launch()
    private val webView = activity.webView()
    private val shadow = shadowOf(webView)
    // A getter, so the lookup runs on each use. The first test checks that the same object is also
    // registered as AndroidPrint.
    private val bridge get() = shadow.getJavascriptInterface("AndroidExcel") as WebAppInterface

    // Runs all tasks queued on the main looper, such as the bridge's webView.post blocks and
    // dialog dismissals, so assertions see their effects.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun back() = (activity as MainActivity).onBackPressedDispatcher.onBackPressed().also { idle() }

    // Returns the first semantics node whose Text property has an entry equal to text, or null if
    // none does.
    private fun node(dialog: Dialog, text: String): SemanticsNode? {
        // Checks the node itself before its children, in child order, so the search is depth-first
        // pre-order.
        fun walk(n: SemanticsNode): SemanticsNode? =
            n.takeIf { n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                ?: n.children.firstNotNullOfOrNull(::walk)
        // The root comes from the Compose view inside the dialog's window. The !! fails the test
        // if the dialog has no window or no Compose content.
        return walk((dialog.window!!.decorView.find(ViewRootForTest::class.java) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    }

    // Runs the node's OnClick action and then idles. A missing node or a node with no click action
    // throws and fails the test.
    private fun click(dialog: Dialog, text: String) = node(dialog, text)!!.config[SemanticsActions.OnClick].action!!().also { idle() }

    // Every call on the mock answers with the parsed Uri, so getUrl returns it.
    private fun request(url: String) = mock(WebResourceRequest::class.java) { Uri.parse(url) }

    @Test
    fun startOpensTheWebAppSecurelyWithOneBridge() {
        // The mask isolates the FLAG_SECURE bit, so other window flags don't affect the check.
        assertEquals(FLAG_SECURE, activity.window.attributes.flags and FLAG_SECURE)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("https://webapp.example/", shadow.lastLoadedUrl)
        assertSame(bridge, shadow.getJavascriptInterface("AndroidPrint"))
    }

    @Test
    fun backGoesBackThenAsksBeforeExit() {
        // Two history entries let the WebView go back once, so the first back press navigates
        // instead of prompting.
        shadow.pushEntryToHistory("https://webapp.example/")
        shadow.pushEntryToHistory("https://webapp.example/next")
        back()
        assertEquals(1, shadow.goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())

        // Once there is no history to go back through, back shows the exit dialog.
        back()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(node(dialog, "الخروج"))
        // Each of the next two steps, the "لا" button and back inside the dialog, dismisses the
        // prompt and leaves the activity running.
        click(dialog, "لا")
        assertFalse(dialog.isShowing)
        back()
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)

        back()
        // Only the "نعم" button finishes the activity.
        click(ShadowDialog.getLatestDialog(), "نعم")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appLinksOpenOutsideTheWebView() {
        val client = shadow.webViewClient
        // Each non-web scheme must be consumed by the client and started as ACTION_VIEW with the
        // same URI.
        for (url in listOf("mailto:office@school.example", "tel:0550000000", "whatsapp://send?text=hi")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // A web URL returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://webapp.example/list")))

        val transport = webView.WebViewTransport()
        // The chrome client must accept the new window and put its WebView into the transport.
        assertTrue(shadow.webChromeClient!!.onCreateWindow(webView, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport)))
        val newWindow = shadowOf(transport.webView).webViewClient
        assertTrue(newWindow.shouldOverrideUrlLoading(transport.webView, request("mailto:office@school.example")))
        assertEquals("mailto:office@school.example", shadowOf(activity).nextStartedActivity.dataString)
        // A web URL from the popup window is loaded in the main WebView, not in the popup.
        assertTrue(newWindow.shouldOverrideUrlLoading(transport.webView, request("https://webapp.example/report")))
        assertEquals("https://webapp.example/report", shadow.lastLoadedUrl)

        // With this setting, startActivity throws when no activity resolves the intent, which
        // exercises the fallback toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0550000000")))
        assertEquals("لا يوجد تطبيق متاح لفتح هذا الرابط", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageFinishedSendsTitlePrintHelpersAndExcelInterceptor() {
        val page = mock(WebView::class.java)
        shadow.webViewClient.onPageFinished(page, "https://webapp.example/")
        val scripts = ArgumentCaptor.forClass(String::class.java)
        // Exactly three scripts must be evaluated, each with a null callback.
        verify(page, times(3)).evaluateJavascript(scripts.capture(), isNull())
        // The scripts are joined, so each fragment only has to appear in one of them.
        val sent = scripts.allValues.joinToString("\n")
        for (part in listOf("document.title = 'الوضعية الإدارية للأستاذة'", "window.printInspectorTeachersPDF",
                "window.printDirectorTeachersPDF", "window.printSpecificCard", "AndroidPrint.printPage()",
                "XLSX.writeFile = function", "AndroidExcel.saveExcelFile")) {
            assertTrue(part, part in sent)
        }
    }

    @Test
    fun alertShowsANativeDialogUntilConfirmed() {
        val result = mock(JsResult::class.java)
        // Returning true means the app handles the alert itself.
        assertTrue(shadow.webChromeClient!!.onJsAlert(webView, "https://webapp.example/", "تم الحفظ", result))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("تنبيه النظام", shadowOf(dialog).title)
        assertEquals("تم الحفظ", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        // The JsResult stays unconfirmed until the button is pressed, so the page waits.
        verify(result, never()).confirm()

        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("موافق", ok.text)
        ok.performClick()
        idle()
        assertFalse(dialog.isShowing)
        verify(result).confirm()
    }

    @Test
    fun printPagePrintsTheWebViewPage() {
        val printManager = mock(PrintManager::class.java)
        // Replaces the print service on the activity's base context with a mock.
        Shadow.extract<ShadowContextImpl>(activity.baseContext).setSystemService(Context.PRINT_SERVICE, printManager)
        bridge.printPage()
        // printPage posts its work, so nothing reaches the mock before the looper runs.
        idle()
        // Robolectric's WebView makes no print adapter: it is null here
        verify(printManager).print(eq(webView.title!!), isNull(), any())
    }

    @Test
    fun saveExcelFileStoresEachWorkbookInDownloads() {
        val books = mapOf("a.xlsx" to byteArrayOf(80, 75, 3, 4), "ب.xlsx" to byteArrayOf(9, 8, 7))
        for ((name, bytes) in books) {
            // The data is encoded with NO_WRAP, and the bridge decodes it with DEFAULT.
            bridge.saveExcelFile(Base64.encodeToString(bytes, Base64.NO_WRAP), name)
            idle()
            assertEquals("تم حفظ الملف في التنزيلات: $name", ShadowToast.getTextOfLatestToast())
        }
        // This text is not valid base64, so decoding throws. The bridge catches it, shows the
        // failure toast and inserts no row.
        bridge.saveExcelFile("not base64 !", "c.xlsx")
        idle()
        assertEquals("فشل حفظ الملف", ShadowToast.getTextOfLatestToast())

        val resolver = activity.contentResolver
        val columns = arrayOf(Downloads._ID, Downloads.DISPLAY_NAME, Downloads.MIME_TYPE)
        resolver.query(Downloads.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            // Only the two successful saves leave rows behind.
            assertEquals(2, it.count)
            while (it.moveToNext()) {
                assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", it.getString(2))
                val uri = ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
                // The bytes are looked up by display name, so each row must hold its own workbook,
                // including the one with the Arabic file name.
                assertArrayEquals(books[it.getString(1)], resolver.openInputStream(uri)!!.readBytes())
            }
        }
    }
}
