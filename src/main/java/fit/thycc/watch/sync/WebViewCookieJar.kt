/*
 * Backs OkHttp's cookie handling with the WebView CookieManager, so a session cookie from a
 * WebView login is sent on API calls.
 */
package fit.thycc.watch.sync

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class WebViewCookieJar : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val mgr = CookieManager.getInstance()
        // flush persists the written cookies to storage.
        cookies.forEach { mgr.setCookie(url.toString(), it.toString()) }
        mgr.flush()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // getCookie gives only "name=value" pairs, so parsed cookies carry default attributes for
        // this URL.
        val header = CookieManager.getInstance().getCookie(url.toString()) ?: return emptyList()
        return header.split(';')
            .mapNotNull { part ->
                val trimmed = part.trim()
                if (trimmed.isEmpty()) null else Cookie.parse(url, trimmed)
            }
    }
}
