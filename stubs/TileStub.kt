// Stand-in for a web map tile server (OpenStreetMap-style {z}/{x}/{y}.png), used by the tests and
// the start on 127.0.0.1. It answers every tile of the world with a blank 256×256 placeholder PNG
// and anything else with 404. Point the app at it through the core's "tile_url" setting:
// config.json under the app's filesDir, {"tile_url": stub.template}.
package com.selrivan.rumima.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import javax.imageio.ImageIO

class TileStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /** The "z/x/y" of each tile served. */
    val served: MutableList<String> = Collections.synchronizedList(ArrayList())
    val template get() = "http://127.0.0.1:${server.address.port}/{z}/{x}/{y}.png"

    /**
     * Every valid tile gets this same blank image, whereas a real tile server returns different
     * map imagery for each z/x/y.
     */
    private val blank = ByteArrayOutputStream().also { out ->
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.graphics.apply { color = java.awt.Color(0xE8, 0xEC, 0xEF); fillRect(0, 0, 256, 256); dispose() }
        ImageIO.write(img, "png", out)
    }.toByteArray()

    fun start(): TileStub {
        server.createContext("/") { ex ->
            val p = ex.requestURI.path.removeSuffix(".png").trim('/').split('/').map { it.toIntOrNull() }
            val (z, x, y) = if (p.size == 3 && p.all { it != null }) p.map { it!! } else listOf(-1, 0, 0)
            val ok = z in 0..22 && x in 0 until (1 shl z) && y in 0 until (1 shl z)
            if (ok) {
                served += "$z/$x/$y"
                ex.responseHeaders.add("Content-Type", "image/png")
            }
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) blank.size.toLong() else -1)
            if (ok) ex.responseBody.write(blank)
            ex.close()
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)
}
