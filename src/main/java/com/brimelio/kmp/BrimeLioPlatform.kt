/*
 * Keeps the whole client state in file-level variables and turns the internal platform calls into
 * events that are queued and then posted as JSON to the configured host. platformSetup must run
 * before the other calls. It marks the client active and calls platformReset, which creates the
 * anonymous, distinct and session ids and fetches flags. Every event path ends in platformCapture,
 * which merges properties, runs beforeSend and flushes once the queue reaches flushAt. Flags are
 * fetched only on reset, identify and reload, and lookups read only that cached map.
 */
package com.brimelio.kmp

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

private val gson = Gson()

/**
 * False before setup and after close. While it is false, capture, flush, reset and reload do
 * nothing.
 */
private var active = false
private var debug = false
/**
 * Only capture checks this, so queued events still flush while opted out.
 */
private var optedOut = false
/**
 * Set by personProfileAllowed and cleared by reset. While it is true, events carry
 * $process_person_profile true even under IDENTIFIED_ONLY.
 */
private var identified = false
/**
 * Keeps a later setup from chaining a second uncaught-exception handler.
 */
private var handlerInstalled = false
private var anonymousId: String? = null
private var distinctId: String? = null
private var sessionId: String? = null
private val superProperties = mutableMapOf<String, Any>()
private val registeredGroups = mutableMapOf<String, String>()
/**
 * Events the host has not yet accepted.
 */
private val queue = mutableListOf<BrimeLioEvent>()
/**
 * Holds the last map the host returned, because a failed fetch keeps the old one.
 */
private var flags = emptyMap<String, FeatureFlagResult>()

private fun log(message: String) {
    if (debug) System.err.println("[BrimeLio] $message")
}

/** [read] of the host's answer, or null (logged) on failure. */
private fun <T> post(
    path: String,
    body: Map<String, Any?>,
    read: (String) -> T,
): T? {
    // This sits outside the try, so calling it before the config is stored throws instead of
    // returning null.
    val config = currentConfig!!
    return try {
        // The right-hand map wins on duplicate keys, so a body key named api_key would replace the
        // configured key.
        val json = gson.toJson(mapOf("api_key" to config.apiKey) + body)
        log("POST /$path $json")
        val connection = URI("${config.host}/$path").toURL().openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        // For error statuses such as 401, HttpURLConnection throws when the input stream is read,
        // so the catch returns null.
        val answer = connection.inputStream.reader().readText()
        log("answered ${connection.responseCode}: $answer")
        read(answer)
    } catch (error: Exception) {
        log("POST /$path failed: $error")
        null
    }
}

private fun loadFlags() {
    // Any fetch or parse failure makes post return null, and the elvis then keeps the previous
    // map.
    flags = post("flags", mapOf("distinct_id" to distinctId)) { body ->
        JsonParser.parseString(body).asJsonObject.getAsJsonObject("flags").entrySet().associate { (key, value) ->
            val flag = value.asJsonObject
            // A missing payload becomes null. JSON numbers come back as Double, so 10 becomes
            // 10.0.
            val payload = gson.fromJson(flag["payload"], Any::class.java)
            key to FeatureFlagResult(key, flag["enabled"].asBoolean, flag["variant"]?.asString, payload)
        }
    } ?: flags
}

/** Marks the person identified; false before setup or (logged) under NEVER. */
private fun personProfileAllowed(): Boolean {
    if (!active) return false
    if (currentConfig?.personProfiles == PersonProfiles.NEVER) {
        log("ignored: personProfiles is NEVER")
        return false
    }
    // Identifying is a side effect, so alias, group and setPersonProperties mark the person
    // identified just as identify does.
    identified = true
    return true
}

private fun capture(
    event: String,
    vararg properties: Pair<String, Any?>,
) = platformCapture(event, mapOf(*properties).dropNullValues(), null, null)

internal fun platformSetup(
    config: BrimeLioConfig,
    context: BrimeLioContext,
) {
    debug = config.debug
    // Every setup clears the opt-out and any events not yet flushed.
    optedOut = false
    queue.clear()
    // This must come before platformReset, which returns early while the client is inactive.
    active = true
    platformReset()
    if (config.errorTrackingConfig.autoCapture && !handlerInstalled) {
        handlerInstalled = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The handler is installed once per process and reads the current config when a crash
        // happens. A later setup with autoCapture off therefore silences it, while it still passes
        // the error on to the previous handler, or prints the trace if there was none.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (currentConfig?.errorTrackingConfig?.autoCapture == true) {
                platformCaptureException(error, null)
                platformFlush()
            }
            previous?.uncaughtException(thread, error) ?: error.printStackTrace()
        }
    }
}

/**
 * Capture and flush share one lock, so a flush cannot run between an add and the size check.
 */
@Synchronized
internal fun platformCapture(
    event: String,
    properties: Map<String, Any>?,
    groups: Map<String, String>?,
    timestamp: Long?,
) {
    // log returns Unit, so this both logs the event and exits.
    if (!active || optedOut) return log("dropped $event")
    val config = currentConfig!!
    // Per-call groups override registered groups of the same type.
    val allGroups = registeredGroups + groups.orEmpty()
    val profile = config.personProfiles == PersonProfiles.ALWAYS || identified
    // Nulls are dropped, so there is no $groups key when there are no groups.
    val added = mapOf("\$session_id" to sessionId, "\$process_person_profile" to profile, "\$groups" to allGroups.ifEmpty { null })
    // Later maps win on duplicate keys. For example, register plan=pro followed by capture with
    // plan=free sends free, and the added keys override both.
    val all = superProperties + properties.orEmpty() + added.dropNullValues()
    val captured = BrimeLioEvent(event, distinctId!!, all, timestamp ?: System.currentTimeMillis())
    // A null from runBeforeSend drops the event before it is queued; the callback only logs the
    // errors it is given.
    queue += config.runBeforeSend(captured) { log("beforeSend failed: $it") } ?: return log("dropped $event")
    // With flushAt 20, the 20th queued event sends the whole queue. With flushAt 1 or less, every
    // event is sent at once.
    if (queue.size >= config.flushAt) platformFlush()
}

internal fun platformScreen(
    screenName: String,
    properties: Map<String, Any>?,
) {
    // The given name overrides any $screen_name passed in properties.
    platformCapture("\$screen", properties.orEmpty() + ("\$screen_name" to screenName), null, null)
}

internal fun platformIdentify(
    newDistinctId: String,
    userProperties: Map<String, Any>?,
    userPropertiesSetOnce: Map<String, Any>?,
) {
    if (!personProfileAllowed()) return
    // The id switches first, so $identify is sent under the new id with the old anonymous id
    // attached, and flags are then refetched for the new id.
    distinctId = newDistinctId
    capture("\$identify", "\$anon_distinct_id" to anonymousId, "\$set" to userProperties, "\$set_once" to userPropertiesSetOnce)
    loadFlags()
}

internal fun platformAlias(alias: String) {
    if (personProfileAllowed()) capture("\$create_alias", "alias" to alias)
}

internal fun platformReset() {
    // Before setup nothing happens, so the ids stay null.
    if (!active) return
    anonymousId = UUID.randomUUID().toString()
    distinctId = anonymousId
    sessionId = UUID.randomUUID().toString()
    // Super properties and groups are cleared along with the ids, so they do not carry over to the
    // next person.
    superProperties.clear()
    registeredGroups.clear()
    identified = false
    loadFlags()
}

internal fun platformGetDistinctId(): String? = distinctId

internal fun platformRegister(
    key: String,
    value: Any,
) {
    // Values are stored even before setup and are merged into every later event until unregister
    // or reset.
    superProperties[key] = value
}

internal fun platformUnregister(key: String) {
    superProperties.remove(key)
}

internal fun platformSetPersonProperties(
    userPropertiesToSet: Map<String, Any>?,
    userPropertiesToSetOnce: Map<String, Any>?,
) {
    if (!personProfileAllowed()) return
    capture("\$set", "\$set" to userPropertiesToSet, "\$set_once" to userPropertiesToSetOnce)
}

internal fun platformGroup(
    type: String,
    key: String,
    groupProperties: Map<String, Any>?,
) {
    if (!personProfileAllowed()) return
    // The group then stays attached to every later event until reset.
    registeredGroups[type] = key
    capture("\$groupidentify", "\$group_type" to type, "\$group_key" to key, "\$group_set" to groupProperties)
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

/**
 * Reads the cache without queueing a $feature_flag_called event.
 */
internal fun platformGetAllFeatureFlags(): Map<String, FeatureFlagResult> = flags

internal fun platformReloadFeatureFlags(callback: (() -> Unit)?) {
    if (!active) return
    loadFlags()
    // Runs after the fetch has finished, whether or not the fetch succeeded.
    callback?.invoke()
}

internal fun platformGetFeatureFlagResult(
    key: String,
    sendFeatureFlagEvent: Boolean,
): FeatureFlagResult? =
    flags[key].also {
        // The event is queued even for unknown keys; in that case the null response is left out of
        // the properties.
        if (sendFeatureFlagEvent) capture("\$feature_flag_called", "\$feature_flag" to key, "\$feature_flag_response" to it?.value)
    }

internal fun platformGetAnonymousId(): String? = anonymousId

internal fun platformGetSessionId(): String? = sessionId

internal fun platformCaptureException(
    throwable: Throwable,
    additionalProperties: Map<String, Any>?,
) {
    val tracking = currentConfig?.errorTrackingConfig ?: return
    // isInstance also ignores subclasses of the listed types.
    if (tracking.ignoredExceptionTypes.any { it.isInstance(throwable) }) return
    val frames =
        throwable.stackTrace.map {
            val inApp =
                tracking.inAppIncludes.any(it.className::startsWith) ||
                    tracking.inAppExcludes.none(it.className::startsWith) && tracking.inAppByDefault
            mapOf("class" to it.className, "method" to it.methodName, "line" to it.lineNumber, "in_app" to inApp)
        }
    val properties = mapOf("\$exception_type" to throwable.javaClass.name, "\$exception_message" to throwable.message, "\$exception_frames" to frames)
    // Additional properties override the exception keys of the same name.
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
    // The snapshot size decides how much is removed. If the post fails, everything stays queued
    // for the next flush.
    val batch = queue.toList()
    if (post("batch", mapOf("batch" to batch)) {} != null) queue.subList(0, batch.size).clear()
}

internal fun platformClose() {
    // The flush has to happen while the client is still active, since flush returns early
    // otherwise; captures after close are dropped.
    platformFlush()
    active = false
}

internal fun platformSetDebug(enabled: Boolean) {
    debug = enabled
}
