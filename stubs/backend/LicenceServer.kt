// Stand-in for the licence server (api/LicenceApiService), which cannot be reached here: a small HTTP
// server on 127.0.0.1 (port chosen at start) that refuses every request with HTTP 401 and an error
// JSON body, so no sign-in, licence, plan or payment is ever granted. It keeps the method and path of
// each request it refused, for tests to see what reached it.
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LicenceServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "licence-http").apply { isDaemon = true } }

    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/"

    fun start(): LicenceServer {
        server.executor = executor
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
            val body = Gson().toJson(mapOf(
                "statusCode" to 401,
                "error" to "Unauthorized",
                "message" to "The licence server refuses this request"
            )).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        fun start(): LicenceServer = LicenceServer().start()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start()
            println(server.url)
            Thread.currentThread().join()
        }
    }
}
