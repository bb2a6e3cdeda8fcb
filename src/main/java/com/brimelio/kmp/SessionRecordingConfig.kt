package com.brimelio.kmp

/**
 * Configuration for session recording.
 *
 * These settings control what gets captured during session replay.
 *
 * @param enabled Whether session recording is enabled (default: true)
 * @param maskAllTextInputs Whether to mask all text input fields for privacy (default: true)
 * @param maskAllImages Whether to mask all images for privacy (default: true)
 * @param captureNetworkTelemetry Whether to capture network telemetry (default: true)
 * @param captureLogs Whether to capture logs as console log events (default: false)
 * @param screenshot Whether to enable screenshot mode for mobile replay (default: false)
 * @param captureLogcat Whether to capture Logcat output (default: true)
 * @param debouncerDelayMs Generates a new Snapshot event after the time value passed (default: 1000)
 * @param verifyScreenshotMaskAlignment Enables screenshot-backed mask alignment verification (default: false)
 */
data class SessionRecordingConfig(
    val enabled: Boolean = true,
    val maskAllTextInputs: Boolean = true,
    val maskAllImages: Boolean = true,
    val captureNetworkTelemetry: Boolean = true,
    val captureLogs: Boolean = false,
    val screenshot: Boolean = false,
    val captureLogcat: Boolean = true,
    val debouncerDelayMs: Long = 1000,
    val verifyScreenshotMaskAlignment: Boolean = false,
) {
    /** Constructor without [verifyScreenshotMaskAlignment], which is set to false. */
    constructor(
        enabled: Boolean = true,
        maskAllTextInputs: Boolean = true,
        maskAllImages: Boolean = true,
        captureNetworkTelemetry: Boolean = true,
        captureLogs: Boolean = false,
        screenshot: Boolean = false,
        captureLogcat: Boolean = true,
        debouncerDelayMs: Long = 1000,
    ) : this(
        enabled,
        maskAllTextInputs,
        maskAllImages,
        captureNetworkTelemetry,
        captureLogs,
        screenshot,
        captureLogcat,
        debouncerDelayMs,
        false,
    )

    /** Copy without [verifyScreenshotMaskAlignment], which keeps its current value. */
    fun copy(
        enabled: Boolean = this.enabled,
        maskAllTextInputs: Boolean = this.maskAllTextInputs,
        maskAllImages: Boolean = this.maskAllImages,
        captureNetworkTelemetry: Boolean = this.captureNetworkTelemetry,
        captureLogs: Boolean = this.captureLogs,
        screenshot: Boolean = this.screenshot,
        captureLogcat: Boolean = this.captureLogcat,
        debouncerDelayMs: Long = this.debouncerDelayMs,
    ): SessionRecordingConfig =
        SessionRecordingConfig(
            enabled,
            maskAllTextInputs,
            maskAllImages,
            captureNetworkTelemetry,
            captureLogs,
            screenshot,
            captureLogcat,
            debouncerDelayMs,
            verifyScreenshotMaskAlignment,
        )
}
