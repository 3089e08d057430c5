/*
 * A full-screen activity that shows the eshop voided-purchase page in a WebView and lets that page
 * drive Google.iap through a JavaScript bridge. onCreate registers a purchase listener with
 * Google.iap and installs the bridge under "_StoveJSBridge". It also copies the current products
 * into productJsonObject, keyed by productIdentifier, before it loads the URL. Each page action
 * goes to a fetch or purchase call. Purchase results come back through PurchaseResultListener,
 * which answers the page with the callback id saved by the last startPurchase. The closing actions
 * set closeCallback and then finish; onDestroy runs that callback once and removes the listener.
 */
package com.fenvozo.iap.google

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product
import com.fenvozo.iap.PurchaseDetail
import com.fenvozo.iap.Utils
import com.fenvozo.iap.google.databinding.StoveIapGoogleRepaymentBinding
import com.fenvozo.iap.internal.JavaScriptInterface
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled", "SourceLockedOrientationActivity")
class RepaymentActivity : Activity() {
    companion object

    private val TAG = "RepaymentActivity"

    /**
     * Set in onCreate. Lifecycle methods and setProgressVisibility reach it only through safe
     * calls.
     */
    internal var binding: StoveIapGoogleRepaymentBinding? = null

    /**
     * The back button is ignored, so the user can only leave through the page's customerSupport or
     * closeWebview actions.
     */
    override fun onBackPressed() {
        // do nothing
    }

    /**
     * Added to Google.iap in onCreate and removed in onDestroy. It stays null if Google.iap was
     * null at creation.
     */
    private var purchaseListener: PurchaseResultListener? = null
    /**
     * Set by the last closing action before finish(). onDestroy invokes it, not the bridge
     * handler.
     */
    private var closeCallback: (() -> Unit)? = null
    /**
     * Maps productIdentifier to product JSON. startPurchase looks up the page's product id here.
     */
    private val productJsonObject: JSONObject = JSONObject()
    /**
     * Each startPurchase overwrites this. PurchaseResultListener replies to whatever id it holds
     * when a result arrives.
     */
    private var purchaseCallbackId: String = ""
    /**
     * Lets onDestroy tell a destroy that follows finish() apart from one that does not.
     */
    private var finished = false

    override fun finish() {
        super.finish()
        finished = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = StoveIapGoogleRepaymentBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
        // Only the base comes from Constants "eshop_url", with a fallback; the path is fixed.
        val url = "${Constants["eshop_url", "https://eshop.example"]}/popup/GOOGLE_PLAY/voidedlist"

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true

        Google.iap?.let { iab ->
            purchaseListener = PurchaseResultListener().also { iab.addListener(it) }
        }

        // WebPage Open 전에 JavaScriptInterface 선언 해야 한다.
        val jsi = JavaScriptInterface(this, object : (String, String?, String?) -> Unit {
            // Actions not listed here are ignored.
            override fun invoke(action: String, data: String?, callbackId: String?) {
                when (action) {
                    "addLogEvent" -> {
                        if (data != null) {
                            // A missing event_name becomes an empty string, and a missing
                            // action_param becomes an empty JSONObject.
                            val logObject = JSONObject(data)
                            Log.add(
                                this@RepaymentActivity,
                                LogEvent(
                                    name = logObject.optString("event_name"),
                                    parameters = logObject.optJSONObject("action_param") ?: JSONObject(),
                                )
                            )
                        }
                    }

                    "getValue", "getVersion", "getDeviceInfo", "getAllStoveValue", "getStoveValue" -> {
                        if (data != null) {
                            // For these actions, the page passes a complete URL as data, and it is
                            // loaded back into the same WebView as the reply.
                            binding.webView.loadUrl(data)
                        }
                    }

                    "getVoidedPurchases" -> {
                        Google.iap?.flush()
                        // callbackId travels inside the callback, so the result reaches the page
                        // call that asked for it.
                        Google.iap?.fetchVoidedPurchases(FetchVoidedPurchasesCallback(this@RepaymentActivity, callbackId))
                    }

                    "customerSupport" -> {
                        closeCallback = CustomerSupportCallback
                        // Only the callback is chosen here; it runs in onDestroy after finish().
                        finish()
                    }

                    "closeWebview" -> {
                        // A null data closes with an empty map; otherwise the data is forwarded
                        // under "received_data".
                        closeCallback = if (data == null) {
                            CloseWebviewCallback(emptyMap())
                        } else {
                            CloseWebviewCallback(mapOf("received_data" to data))
                        }
                        finish()
                    }

                    "startPurchase" -> {
                        // The spinner stays visible until PurchaseResultListener hides it.
                        setProgressVisibility(View.VISIBLE)
                        purchaseCallbackId = callbackId!!
                        // data is a productIdentifier. Its stored JSON is turned back into a
                        // Product through Product.from.
                        val product = Product.from(productJsonObject.get(data!!).toString())
                        Google.iap?.startPurchase(this@RepaymentActivity, product!!, StartPurchaseCallback(this@RepaymentActivity, callbackId))
                    }

                    "getProducts" -> {
                        if (Google.iap == null) {
                            // With no Google.iap, the user sees error 40007. The return leaves
                            // invoke without fetching.
                            showErrorDialog(this@RepaymentActivity, 40007, Utils.getString(this@RepaymentActivity, "stove_iap_try_again"), null)
                            return
                        }
                        Google.iap?.fetchProducts(FetchProductsCallback(this@RepaymentActivity, callbackId))
                    }
                }
            }
        })
        // The page's script calls the bridge by this name.
        binding.webView.addJavascriptInterface(jsi, "_StoveJSBridge")

        binding.webView.webChromeClient = WebChromeClientImpl()
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                Logger.trace(name = "$TAG.onPageFinished", tags = logTagList(LogTag.WEBVIEW), data = mapOf("url" to url))
                super.onPageFinished(view, url)
                // The spinner is shown at each page start and hidden at each page finish.
                setProgressVisibility(View.GONE)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                Logger.trace(name = "$TAG.onPageStarted", tags = logTagList(LogTag.WEBVIEW), data = mapOf("url" to url))
                super.onPageStarted(view, url, favicon)
                setProgressVisibility(View.VISIBLE)
            }
        }
        // Filled before loadUrl, so the products are ready before the page can ask for a purchase.
        Google.iap?.products?.forEach { productJsonObject.put(it.productIdentifier, it.toJSONObject()) }

        binding.webView.setBackgroundColor(Color.TRANSPARENT)
        Logger.trace(name = "$TAG.onCreate", tags = logTagList(LogTag.WEBVIEW), data = mapOf("url" to url))
        binding.webView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A destroy that did not come through finish(), such as one the system started, still runs
        // a close callback: EmptyCloseCallback.
        if (!finished) {
            closeCallback = EmptyCloseCallback
        }
        // The field is cleared before the invoke, so the callback cannot run a second time.
        closeCallback?.let {
            closeCallback = null
            it.invoke()
        }
        binding?.webView?.apply {
            onResume()
            resumeTimers()
        }
        Google.iap?.run {
            // Without this removal, Google.iap would keep calling into a destroyed activity.
            purchaseListener?.let { removeListener(it) }
        }
    }

    override fun onPause() {
        super.onPause()
        binding?.webView?.apply {
            onPause()
            // pauseTimers applies to all WebViews in the process, not just this one.
            pauseTimers()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.trace(name = TAG, tags = logTagList(LogTag.VIEW))
        // This listener is registered again on every resume.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            // Hide the system bars again once they become visible
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemUi()
            }
        }

        binding?.webView?.apply {
            onResume()
            resumeTimers()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        when (hasFocus) {
            true -> {
                // Hides the bars again when focus returns, for example after an error dialog
                // closes.
                hideSystemUi()
            }

            else -> {}
        }
    }

    private fun hideSystemUi() {
        window.decorView.apply {
            // Posted to the decor view, so the flags are applied later on the UI thread rather
            // than inside the caller.
            post {
                systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
        }
    }

    /**
     * The message reads "[code] message", for example "[40007] " plus the try-again text. The
     * callback runs only when the confirm button is pressed.
     */
    private fun showErrorDialog(context: Context, code: Int, message: String?, callback: (() -> Unit)?) {
        val confirmButton = Utils.getString(context, "stove_iap_confirm")
        AlertDialog.Builder(this)
            .setMessage("[$code] $message")
            .setPositiveButton(confirmButton) { _: DialogInterface, _: Int -> callback?.invoke() }
            .show()
    }

    private fun setProgressVisibility(visibility: Int) {
        // Runs on the UI thread, so callers on other threads can use it.
        runOnUiThread {
            binding?.progress?.root?.visibility = visibility
        }
    }

    private inner class PurchaseResultListener : (Result, Product?, PurchaseDetail?) -> Unit {
        override fun invoke(result: Result, product: Product?, purchaseDetail: PurchaseDetail?) {
            setProgressVisibility(View.GONE)

            // The reply always contains "result". "product" and "purchaseDetail" are added only
            // when they are non-null.
            val json = JSONObject().apply {
                put("result", result.toJSONObject())

                product?.run {
                    put("product", product.toJSONObject())
                }

                purchaseDetail?.run {
                    put("purchaseDetail", purchaseDetail.toJSONObject())
                }
            }

            // For a server error or error code 40002, the page gets its reply only after the user
            // confirms the error dialog.
            if (result.isServerError || result.errorCode == 40002) {
                showErrorDialog(this@RepaymentActivity, result.errorCode, Utils.getString(this@RepaymentActivity, "stove_iap_purchase_error")) {
                    ThreadHelper.runOnUiThread(
                        JavascriptCallbackRunnable(this@RepaymentActivity, purchaseCallbackId, json.toString(), null)
                    )
                }
            } else {
                // Every other result is sent to the page at once, on the UI thread.
                ThreadHelper.runOnUiThread(
                    JavascriptCallbackRunnable(this@RepaymentActivity, purchaseCallbackId, json.toString(), null)
                )
            }
        }
    }
}
