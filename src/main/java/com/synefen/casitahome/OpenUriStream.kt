/*
 * Each call opens a new stream from the stored URL string, and the caller must close it.
 */
package com.synefen.casitahome

import java.io.InputStream
import java.net.URL

internal class OpenUriStream(private val url: String) : () -> InputStream {
    /**
     * A malformed string throws MalformedURLException, and a failed connection throws IOException.
     */
    override fun invoke(): InputStream = URL(url).openStream()
}
