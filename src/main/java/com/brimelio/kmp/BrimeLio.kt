/*
 * Public facade for the library: each call forwards to a matching platform function, sometimes
 * after reshaping its arguments. Property maps for capture, screen, identify, group and
 * captureException go through dropNullValues. The feature-flag getters first resolve their
 * optional event flag through resolveSendFeatureFlagEvent. setup must run first so that the config
 * is stored before the platform is initialised.
 */
package com.brimelio.kmp

/** Static entry point into BrimeLio. All methods delegate to platform-specific implementations. */
object BrimeLio {
    // ---- Core Functions ----

    fun setup(
        config: BrimeLioConfig,
        context: BrimeLioContext,
    ) {
        // The config is stored before platformSetup runs, so anything that reads the current
        // config during platform setup already sees this one.
        setCurrentConfig(config)
        platformSetup(config, context)
    }

    /**
     * When options is null, both the groups and the timestamp are passed as null; otherwise each
     * field is forwarded as a separate argument.
     */
    fun capture(
        event: String,
        properties: Map<String, Any>? = null,
        options: CaptureOptions? = null,
    ) {
        // Drop entries whose value is null.
        platformCapture(event, properties?.dropNullValues(), options?.groups, options?.timestamp)
    }

    fun screen(
        screenName: String,
        properties: Map<String, Any>? = null,
    ) {
        // The $screen_name key is removed, so the screenName argument is the only screen name
        // passed on; for example, {"$screen_name":"A","x":1} becomes {"x":1} before null values
        // are dropped.
        val screenProps = properties?.minus("\$screen_name")
        platformScreen(screenName, screenProps?.dropNullValues())
    }

    fun identify(
        distinctId: String,
        userProperties: Map<String, Any>? = null,
        userPropertiesSetOnce: Map<String, Any>? = null,
    ) {
        platformIdentify(
            distinctId,
            userProperties?.dropNullValues(),
            userPropertiesSetOnce?.dropNullValues(),
        )
    }

    fun alias(alias: String) {
        platformAlias(alias)
    }

    fun reset() {
        platformReset()
    }

    fun getDistinctId(): String? = platformGetDistinctId()

    // ---- Properties & Groups ----

    fun register(
        key: String,
        value: Any?,
    ) {
        // A null value is silently ignored, so platformRegister only ever receives a non-null
        // value.
        if (value == null) return
        platformRegister(key, value)
    }

    fun unregister(key: String) {
        platformUnregister(key)
    }

    fun setPersonProperties(
        userPropertiesToSet: Map<String, Any>?,
        userPropertiesToSetOnce: Map<String, Any>? = null,
    ) {
        // Unlike identify and group, both maps are forwarded as given, without dropNullValues.
        platformSetPersonProperties(userPropertiesToSet, userPropertiesToSetOnce)
    }

    fun group(
        type: String,
        key: String,
        groupProperties: Map<String, Any>? = null,
    ) {
        platformGroup(type, key, groupProperties?.dropNullValues())
    }

    // ---- Feature Flags ----

    fun isFeatureEnabled(
        key: String,
        defaultValue: Boolean = false,
        sendFeatureFlagEvent: Boolean? = null,
    ): Boolean {
        // A null sendFeatureFlagEvent is not forwarded as is; resolveSendFeatureFlagEvent turns it
        // into the value passed on, and getFeatureFlag and getFeatureFlagResult do the same.
        val shouldSendEvent = resolveSendFeatureFlagEvent(sendFeatureFlagEvent)
        return platformIsFeatureEnabled(key, defaultValue, shouldSendEvent)
    }

    fun getFeatureFlag(
        key: String,
        sendFeatureFlagEvent: Boolean? = null,
    ): Any? {
        val shouldSendEvent = resolveSendFeatureFlagEvent(sendFeatureFlagEvent)
        return platformGetFeatureFlag(key, shouldSendEvent)
    }

    fun getAllFeatureFlags(): Map<String, FeatureFlagResult> = platformGetAllFeatureFlags()

    fun reloadFeatureFlags(callback: (() -> Unit)? = null) {
        platformReloadFeatureFlags(callback)
    }

    fun getFeatureFlagResult(
        key: String,
        sendFeatureFlagEvent: Boolean? = null,
    ): FeatureFlagResult? {
        val shouldSendEvent = resolveSendFeatureFlagEvent(sendFeatureFlagEvent)
        return platformGetFeatureFlagResult(key, shouldSendEvent)
    }

    // ---- Identity ----

    fun getAnonymousId(): String? = platformGetAnonymousId()

    fun getSessionId(): String? = platformGetSessionId()

    // ---- Error Tracking ----

    fun captureException(
        throwable: Throwable,
        additionalProperties: Map<String, Any>? = null,
    ) {
        platformCaptureException(throwable, additionalProperties?.dropNullValues())
    }

    // ---- Control ----

    fun optOut() {
        platformOptOut()
    }

    fun optIn() {
        platformOptIn()
    }

    fun isOptedOut(): Boolean = platformIsOptedOut()

    fun flush() {
        platformFlush()
    }

    fun close() {
        platformClose()
    }

    fun setDebug(enabled: Boolean) {
        platformSetDebug(enabled)
    }
}
