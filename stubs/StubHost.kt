// Stand-in for the hosted analytics service: takes event batches and answers feature flags on 127.0.0.1.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Listens on [port] (0: a free one) and answers `/flags` from the definitions in [flagsFile]. */
class StubHost(
    port: Int = 0,
    flagsFile: String = "stubs/flags.json",
) : AutoCloseable {
    private val definitions = JsonParser.parseString(File(flagsFile).readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"
    val events = CopyOnWriteArrayList<JsonObject>()

    init {
        server.createContext("/batch") { exchange ->
            answer(exchange) { body ->
                body.getAsJsonArray("batch").forEach {
                    println(it)
                    events += it.asJsonObject
                }
                JsonObject()
            }
        }
        server.createContext("/flags") { exchange -> answer(exchange) { body -> flags(body["distinct_id"].asString) } }
        server.start()
    }

    private fun answer(
        exchange: HttpExchange,
        handle: (JsonObject) -> JsonObject,
    ) {
        val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val (status, reply) = if (body["api_key"]?.asString.isNullOrBlank()) 401 to JsonObject() else 200 to handle(body)
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun flags(distinctId: String): JsonObject {
        val flags = JsonObject()
        for ((key, value) in definitions.entrySet()) {
            val definition = value.asJsonObject
            val users = definition.getAsJsonArray("users")?.map { it.asString }
            val enabled = definition["enabled"].asBoolean && (users == null || distinctId in users)
            val flag = JsonObject().apply { addProperty("enabled", enabled) }
            if (enabled) listOf("variant", "payload").forEach { name -> definition[name]?.let { flag.add(name, it) } }
            flags.add(key, flag)
        }
        return JsonObject().apply { add("flags", flags) }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val host = StubHost(args.getOrNull(0)?.toInt() ?: 8787, args.getOrNull(1) ?: "stubs/flags.json")
    println("Stand-in host listening on ${host.address}")
}
