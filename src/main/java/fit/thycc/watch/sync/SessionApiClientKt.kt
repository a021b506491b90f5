@file:JvmName("SessionApiClientKt")

package fit.thycc.watch.sync

import android.content.Context
import android.webkit.CookieManager

/** Lets the WebView cookie store accept cookies. */
fun warmCookieManager(context: Context) {
    // Without this, the WebView login may not keep PHPSESSID, and readPhpSessionId finds nothing.
    CookieManager.getInstance().setAcceptCookie(true)
}
