package com.brimelio.kmp

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
private val http = HttpClient.newHttpClient()

private var active = false
private var debug = false
private var optedOut = false
private var identified = false
private var handlerInstalled = false
private var anonymousId: String? = null
private var distinctId: String? = null
private var sessionId: String? = null
private val superProperties = mutableMapOf<String, Any>()
private val registeredGroups = mutableMapOf<String, String>()
private val queue = mutableListOf<BrimeLioEvent>()
private var flags = emptyMap<String, FeatureFlagResult>()

private fun log(message: String) {
    if (debug) System.err.println("[BrimeLio] $message")
}

/** POSTs [body] with the api key to `{host}/{path}`; answers [read] of a 2xx body, else null (logged). */
private fun <T> post(
    path: String,
    body: Map<String, Any?>,
    read: (String) -> T,
): T? =
    try {
        val config = currentConfig!!
        val json = gson.toJson(mapOf("api_key" to config.apiKey) + body)
        log("POST /$path $json")
        val request =
            HttpRequest
                .newBuilder(URI("${config.host}/$path"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        log("/$path answered ${response.statusCode()}: ${response.body()}")
        check(response.statusCode() in 200..299) { "HTTP ${response.statusCode()}" }
        read(response.body())
    } catch (error: Exception) {
        log("/$path failed: $error")
        null
    }

private fun loadFlags() {
    flags = post("flags", mapOf("distinct_id" to distinctId)) { body ->
        JsonParser.parseString(body).asJsonObject.getAsJsonObject("flags").entrySet().associate { (key, value) ->
            val flag = value.asJsonObject
            key to FeatureFlagResult(
                key,
                flag["enabled"].asBoolean,
                flag["variant"]?.asString,
                gson.fromJson(flag["payload"], Any::class.java),
            )
        }
    } ?: flags
}

private fun newIdentity() {
    anonymousId = UUID.randomUUID().toString()
    distinctId = anonymousId
    sessionId = UUID.randomUUID().toString()
    superProperties.clear()
    registeredGroups.clear()
    identified = false
}

/** False (logged) before setup and under [PersonProfiles.NEVER]; else marks the person as identified. */
private fun personProfileAllowed(action: String): Boolean {
    if (!active) return false
    if (currentConfig?.personProfiles == PersonProfiles.NEVER) {
        log("$action ignored: personProfiles is NEVER")
        return false
    }
    identified = true
    return true
}

private fun processPersonProfile(): Boolean =
    when (currentConfig?.personProfiles) {
        PersonProfiles.ALWAYS -> true
        PersonProfiles.IDENTIFIED_ONLY -> identified
        else -> false
    }

internal fun platformSetup(
    config: BrimeLioConfig,
    context: BrimeLioContext,
) {
    debug = config.debug
    optedOut = false
    queue.clear()
    newIdentity()
    active = true
    loadFlags()
    if (config.errorTrackingConfig.autoCapture && !handlerInstalled) {
        handlerInstalled = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (currentConfig?.errorTrackingConfig?.autoCapture == true) {
                platformCaptureException(error, null)
                platformFlush()
            }
            previous?.uncaughtException(thread, error) ?: error.printStackTrace()
        }
    }
}

@Synchronized
internal fun platformCapture(
    event: String,
    properties: Map<String, Any>?,
    groups: Map<String, String>?,
    timestamp: Long?,
) {
    val config = currentConfig
    if (!active || config == null) return
    if (optedOut) return log("opted out, dropped $event")
    val allGroups = registeredGroups + groups.orEmpty()
    val sent =
        superProperties + properties.orEmpty() + mapOf(
            "\$session_id" to sessionId,
            "\$process_person_profile" to processPersonProfile(),
            "\$groups" to allGroups.ifEmpty { null },
        ).dropNullValues()
    val result =
        config.runBeforeSend(BrimeLioEvent(event, distinctId!!, sent, timestamp ?: System.currentTimeMillis())) {
            log("beforeSend failed: $it")
        } ?: return log("beforeSend dropped $event")
    queue += result
    if (queue.size >= config.flushAt) platformFlush()
}

internal fun platformScreen(
    screenName: String,
    properties: Map<String, Any>?,
) {
    platformCapture("\$screen", properties.orEmpty() + ("\$screen_name" to screenName), null, null)
}

internal fun platformIdentify(
    newDistinctId: String,
    userProperties: Map<String, Any>?,
    userPropertiesSetOnce: Map<String, Any>?,
) {
    if (!personProfileAllowed("identify")) return
    val anonDistinctId = anonymousId
    distinctId = newDistinctId
    val properties = mapOf("\$anon_distinct_id" to anonDistinctId, "\$set" to userProperties, "\$set_once" to userPropertiesSetOnce)
    platformCapture("\$identify", properties.dropNullValues(), null, null)
    loadFlags()
}

internal fun platformAlias(alias: String) {
    if (personProfileAllowed("alias")) platformCapture("\$create_alias", mapOf("alias" to alias), null, null)
}

internal fun platformReset() {
    if (!active) return
    newIdentity()
    loadFlags()
}

internal fun platformGetDistinctId(): String? = distinctId

internal fun platformRegister(
    key: String,
    value: Any,
) {
    superProperties[key] = value
}

internal fun platformUnregister(key: String) {
    superProperties.remove(key)
}

internal fun platformSetPersonProperties(
    userPropertiesToSet: Map<String, Any>?,
    userPropertiesToSetOnce: Map<String, Any>?,
) {
    if (!personProfileAllowed("setPersonProperties")) return
    val properties = mapOf("\$set" to userPropertiesToSet, "\$set_once" to userPropertiesToSetOnce)
    platformCapture("\$set", properties.dropNullValues(), null, null)
}

internal fun platformGroup(
    type: String,
    key: String,
    groupProperties: Map<String, Any>?,
) {
    if (!personProfileAllowed("group")) return
    registeredGroups[type] = key
    val properties = mapOf("\$group_type" to type, "\$group_key" to key, "\$group_set" to groupProperties)
    platformCapture("\$groupidentify", properties.dropNullValues(), null, null)
}

internal fun platformIsFeatureEnabled(
    key: String,
    defaultValue: Boolean,
    sendFeatureFlagEvent: Boolean,
): Boolean = platformGetFeatureFlagResult(key, sendFeatureFlagEvent)?.enabled ?: defaultValue

internal fun platformGetFeatureFlag(
    key: String,
    sendFeatureFlagEvent: Boolean,
): Any? = platformGetFeatureFlagResult(key, sendFeatureFlagEvent)?.value

internal fun platformGetAllFeatureFlags(): Map<String, FeatureFlagResult> = flags

internal fun platformReloadFeatureFlags(callback: (() -> Unit)?) {
    if (!active) return
    loadFlags()
    callback?.invoke()
}

internal fun platformGetFeatureFlagResult(
    key: String,
    sendFeatureFlagEvent: Boolean,
): FeatureFlagResult? {
    val flag = flags[key]
    if (sendFeatureFlagEvent) {
        val properties = mapOf("\$feature_flag" to key, "\$feature_flag_response" to flag?.value)
        platformCapture("\$feature_flag_called", properties.dropNullValues(), null, null)
    }
    return flag
}

internal fun platformGetAnonymousId(): String? = anonymousId

internal fun platformGetSessionId(): String? = sessionId

internal fun platformCaptureException(
    throwable: Throwable,
    additionalProperties: Map<String, Any>?,
) {
    val tracking = currentConfig?.errorTrackingConfig ?: return
    if (tracking.ignoredExceptionTypes.any { it.isInstance(throwable) }) return log("ignored ${throwable.javaClass.name}")
    val frames =
        throwable.stackTrace.map { frame ->
            val inApp =
                when {
                    tracking.inAppIncludes.any { frame.className.startsWith(it) } -> true
                    tracking.inAppExcludes.any { frame.className.startsWith(it) } -> false
                    else -> tracking.inAppByDefault
                }
            mapOf("class" to frame.className, "method" to frame.methodName, "line" to frame.lineNumber, "in_app" to inApp)
        }
    val properties =
        mapOf(
            "\$exception_type" to throwable.javaClass.name,
            "\$exception_message" to throwable.message,
            "\$exception_frames" to frames,
        )
    platformCapture("\$exception", properties.dropNullValues() + additionalProperties.orEmpty(), null, null)
}

internal fun platformOptOut() {
    optedOut = true
}

internal fun platformOptIn() {
    optedOut = false
}

internal fun platformIsOptedOut(): Boolean = optedOut

@Synchronized
internal fun platformFlush() {
    if (!active || queue.isEmpty()) return
    val batch = queue.toList()
    if (post("batch", mapOf("batch" to batch)) {} != null) queue.subList(0, batch.size).clear()
}

internal fun platformClose() {
    platformFlush()
    active = false
}

internal fun platformSetDebug(enabled: Boolean) {
    debug = enabled
}
