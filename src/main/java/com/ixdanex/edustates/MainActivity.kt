/*
 * Hosts a web app in a full-screen WebView inside Compose and connects it to the device. Native
 * code handles printing and Excel saving, mail, phone and WhatsApp links open in other apps, and
 * the back key either moves through the page history or asks before closing. The activity sets a
 * window flag and then composes the screen. The screen keeps a reference to the WebView so the
 * back handler can reach it. Before the first load, the WebView gets its JavaScript bridges,
 * clients and settings, and scripts are injected again after every page finishes.
 */
package com.ixdanex.edustates

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording of the app's content
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // The dialog's confirm button calls finish() through onExit, so the activity only closes
        // after the user agrees.
        setContent {
            MainWebViewScreen(onExit = { finish() })
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainWebViewScreen(onExit: () -> Unit) {
    // This stays null until the AndroidView factory runs. The back handler reads it to decide
    // between going back in the page history and showing the exit dialog.
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    var showExitDialog by remember { mutableStateOf(false) }

    // Back navigates inside the WebView history first, then asks before leaving
    BackHandler(enabled = true) {
        // Comparing with true also covers a null WebView, so a back press before the view exists
        // goes straight to the exit dialog.
        if (webViewInstance?.canGoBack() == true) {
            webViewInstance?.goBack()
        } else {
            showExitDialog = true
        }
    }

    // Every path out of the dialog resets the flag first, and only the confirm button goes on to
    // call onExit.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = { TextButton(onClick = { showExitDialog = false; onExit() }) { Text("نعم") } },
            dismissButton = { TextButton(onClick = { showExitDialog = false }) { Text("لا") } },
            title = { Text("الخروج") },
            text = { Text("هل تريد الخروج من التطبيق؟") }
        )
    }

    // The factory builds the WebView once. The update block stores the reference again on each
    // recomposition, so the back handler always sees the live view.
    AndroidView(
        factory = { ctx ->
            val webView = WebView(ctx).apply {
                // One bridge object serves both the print and the Excel interfaces
                val webAppInterface = WebAppInterface(ctx, this)
                // The injected scripts call printPage through the first name and saveExcelFile
                // through the second. Both are registered before loadUrl, so the first page can
                // already see them.
                addJavascriptInterface(webAppInterface, "AndroidPrint")
                addJavascriptInterface(webAppInterface, "AndroidExcel")

                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // When request is null, toString on the null Uri gives the text "null".
                        // That matches no scheme, so the method returns false.
                        val url = request?.url.toString()
                        // Returning true for these three schemes stops the WebView from trying to
                        // load them itself. Every other URL returns false and loads normally.
                        if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("whatsapp:")) {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                ctx.startActivity(intent)
                            } catch (e: Exception) {
                                // If no installed app can handle the intent, startActivity throws.
                                // The toast reports this, and the link is still treated as
                                // handled.
                                Toast.makeText(ctx, "لا يوجد تطبيق متاح لفتح هذا الرابط", Toast.LENGTH_SHORT).show()
                            }
                            return true
                        }
                        return false
                    }

                    // Page scripts and window globals are lost on each navigation, so everything
                    // below is injected again after every finished load.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Set the page title used by printed documents
                        view?.evaluateJavascript("document.title = 'الوضعية الإدارية للأستاذة';", null)

                        // Print helpers that print only the targeted card when it exists
                        val printFixScript = """
                            window.printInspectorTeachersPDF = function() {
                                const targetCard = document.getElementById('cardInspectorTeachersTable');
                                if (targetCard) {
                                    targetCard.classList.add('printable-active');
                                    document.body.classList.add('printing-card');
                                    AndroidPrint.printPage();
                                    setTimeout(() => {
                                        document.body.classList.remove('printing-card');
                                        targetCard.classList.remove('printable-active');
                                    }, 2000);
                                } else {
                                    AndroidPrint.printPage();
                                }
                            };
                            window.printDirectorTeachersPDF = function() {
                                const targetCard = document.getElementById('teachersListCard');
                                if (targetCard) {
                                    targetCard.classList.add('printable-active');
                                    document.body.classList.add('printing-card');
                                    AndroidPrint.printPage();
                                    setTimeout(() => {
                                        document.body.classList.remove('printing-card');
                                        targetCard.classList.remove('printable-active');
                                    }, 2000);
                                } else {
                                    AndroidPrint.printPage();
                                }
                            };
                            window.printSpecificCard = function(cardId) {
                                const targetCard = document.getElementById(cardId);
                                if (targetCard) {
                                    targetCard.classList.add('printable-active');
                                    document.body.classList.add('printing-card');
                                    AndroidPrint.printPage();
                                    setTimeout(() => {
                                        document.body.classList.remove('printing-card');
                                        targetCard.classList.remove('printable-active');
                                    }, 2000);
                                } else {
                                    AndroidPrint.printPage();
                                }
                            };
                        """.trimIndent()
                        // Each helper marks the card with the two classes, calls native printing,
                        // and removes the classes after 2000 ms. If no element has the id, it
                        // prints the whole page unchanged.
                        view?.evaluateJavascript(printFixScript, null)

                        // Route XLSX.writeFile through the native bridge, falling back to the original on error
                        val excelInterceptor = """
                            if (typeof XLSX !== 'undefined' && !window.XLSXIntercepted) {
                                window.XLSXIntercepted = true;
                                const originalWriteFile = XLSX.writeFile;
                                XLSX.writeFile = function(wb, filename, opts) {
                                    try {
                                        const workbookOutput = XLSX.write(wb, {bookType:'xlsx', type:'base64'});
                                        AndroidExcel.saveExcelFile(workbookOutput, filename || 'الوضعية_الإدارية_للأستاذة.xlsx');
                                    } catch(err) {
                                        console.error(err);
                                        originalWriteFile(wb, filename, opts);
                                    }
                                };
                            }
                        """.trimIndent()
                        // The XLSXIntercepted flag stops the function from being wrapped twice
                        // when the same document fires page-finished more than once. If XLSX is
                        // not defined when the page finishes, nothing is patched. The wrapped
                        // function turns the workbook into base64 and passes it with the given
                        // filename, or a default name if none is given.
                        view?.evaluateJavascript(excelInterceptor, null)
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    override fun onJsAlert(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult?
                    ): Boolean {
                        // A native dialog replaces the JavaScript alert. Because it cannot be
                        // cancelled, the only way out is the button, which confirms the result and
                        // lets the page's script continue.
                        android.app.AlertDialog.Builder(ctx)
                            .setTitle("تنبيه النظام")
                            .setMessage(message ?: "")
                            .setPositiveButton("موافق") { dialog, _ ->
                                dialog.dismiss()
                                result?.confirm()
                            }
                            .setCancelable(false)
                            .show()
                        // Returning true tells the WebView that the alert is handled here, so it
                        // shows no dialog of its own.
                        return true
                    }

                    // A new window's address goes through the link handling above, then loads here
                    override fun onCreateWindow(
                        view: WebView?,
                        isDialog: Boolean,
                        isUserGesture: Boolean,
                        resultMsg: Message?
                    ): Boolean {
                        // The new WebView is never shown. It only receives the first URL the popup
                        // asks for.
                        val newWindow = WebView(ctx)
                        newWindow.webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // This is the main WebView's client. If it does not claim the link
                                // as mail, phone or WhatsApp, the URL loads in the main view
                                // instead of the popup.
                                if (!webViewClient.shouldOverrideUrlLoading(view, request)) {
                                    this@apply.loadUrl(request?.url.toString())
                                }
                                // The popup view itself loads nothing, whatever the outcome of the
                                // check above.
                                return true
                            }
                        }
                        (resultMsg?.obj as WebView.WebViewTransport).webView = newWindow
                        // Sending the message passes the new WebView back to the engine that asked
                        // for the window.
                        resultMsg.sendToTarget()
                        return true
                    }
                }

                // JavaScript must be enabled for the injected print and Excel scripts and the
                // bridges to run.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.setSupportZoom(false)
                // These two settings send window.open calls to onCreateWindow above instead of
                // having them ignored.
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.setSupportMultipleWindows(true)
                // LOAD_DEFAULT uses cached copies according to the normal HTTP cache rules.
                settings.cacheMode = WebSettings.LOAD_DEFAULT

                // The page is loaded last, after the clients, bridges and settings are in place.
                loadUrl("https://webapp.example/")
            }
            webViewInstance = webView
            webView
        },
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        update = { webView ->
            webViewInstance = webView
        }
    )
}
