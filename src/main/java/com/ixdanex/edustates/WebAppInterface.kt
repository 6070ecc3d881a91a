package com.ixdanex.edustates

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

// The page's bridge, registered as AndroidPrint and AndroidExcel. Its calls arrive off the main
// thread, so whatever touches the WebView or shows a toast is posted to it.
class WebAppInterface(private val context: Context, private val webView: WebView) {

    // Prints the WebView's page as a job named after the page title, which onPageFinished sets
    @JavascriptInterface
    fun printPage() {
        webView.post {
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = webView.title ?: "الوضعية الإدارية للأستاذة"
            printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
        }
    }

    // Saves the base64 workbook as fileName in the public Downloads
    @JavascriptInterface
    fun saveExcelFile(base64: String, fileName: String) {
        val message = try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            resolver.openOutputStream(uri)!!.use { it.write(bytes) }
            "تم حفظ الملف في التنزيلات: $fileName"
        } catch (e: Exception) {
            "فشل حفظ الملف"
        }
        webView.post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }
}
