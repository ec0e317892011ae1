// Stand-in for the service-list web service (a script deployment) that PassManagerApplication.callService reads:
// a local HTTP server answering GET <baseUrl>SCRIPT_DEPLOYMENT_ID/exec with the list in services.json.
package servicelist

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class ServiceListServer private constructor(private val server: HttpServer) {
    val baseUrl = "http://127.0.0.1:${server.address.port}/macros/s/"

    fun stop() = server.stop(0)

    companion object {
        /** The system property the app reads its service-list base URL from. */
        const val BASE_URL_PROPERTY = "passmanager.serviceListBaseUrl"

        /** Serves /servicelist/services.json (from the class path) on 127.0.0.1:[port]; 0 picks a free port. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): ServiceListServer {
            val body = ServiceListServer::class.java.getResourceAsStream("/servicelist/services.json")!!.use { it.readBytes() }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            server.createContext("/") { exchange ->
                if (exchange.requestMethod == "GET" && exchange.requestURI.path.endsWith("/exec")) {
                    exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            server.start()
            return ServiceListServer(server)
        }

        /** Starts a server and points the app at it through [BASE_URL_PROPERTY]. */
        @JvmStatic
        fun startForApp(): ServiceListServer = start().also { System.setProperty(BASE_URL_PROPERTY, it.baseUrl) }
    }
}
