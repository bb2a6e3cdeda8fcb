// Stand-in for the hosted analytics service: takes events, answers feature flags.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StubHost(
    port: Int = 0,
    flagsFile: String = "stubs/flags.json",
) : AutoCloseable {
    private val definitions = JsonParser.parseString(File(flagsFile).readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"
    val events = CopyOnWriteArrayList<JsonObject>()

    init {
        server.createContext("/") { exchange ->
            val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            val reply =
                when {
                    body["api_key"]?.asString.isNullOrBlank() -> null
                    exchange.requestURI.path == "/flags" -> flags(body["distinct_id"].asString)
                    else -> JsonObject().also { body.getAsJsonArray("batch").forEach { events += it.asJsonObject.also(::println) } }
                }
            val bytes = (reply ?: JsonObject()).toString().toByteArray()
            exchange.sendResponseHeaders(if (reply == null) 401 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun flags(distinctId: String): JsonObject {
        val flags = JsonObject()
        for ((key, value) in definitions.entrySet()) {
            val definition = value.asJsonObject
            val listed = definition.getAsJsonArray("users")?.contains(JsonPrimitive(distinctId)) ?: true
            val enabled = definition["enabled"].asBoolean && listed
            val flag = if (enabled) definition.deepCopy().apply { remove("users") } else JsonObject()
            flags.add(key, flag.apply { addProperty("enabled", enabled) })
        }
        return JsonObject().apply { add("flags", flags) }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val host = StubHost(args.getOrNull(0)?.toInt() ?: 8787, args.getOrNull(1) ?: "stubs/flags.json")
    println("Listening on ${host.address}")
}
