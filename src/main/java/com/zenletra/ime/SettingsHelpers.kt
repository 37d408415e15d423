/*
 * Pure predicates for keyboard settings decisions. They cover whether on-device inference and
 * personalization may run in the current editor, whether an enabled accessibility service id names
 * a given component, whether audio permission must be handled in app settings, and whether to
 * check for updates. localInferenceAllowed builds on localPersonalizationAllowed and adds content
 * checks.
 */
package com.zenletra.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.zenletra.core.PrivacyRedactor

/**
 * Content is examined only after the editor allows personalization; blank text or text
 * PrivacyRedactor flags as sensitive gives false.
 */
internal fun localInferenceAllowed(
    inputMode: KeyboardInputMode,
    inputType: Int,
    imeOptions: Int,
    content: String,
    privateDraftEditing: Boolean = false,
): Boolean {
    return localPersonalizationAllowed(inputMode, inputType, imeOptions, privateDraftEditing) &&
        content.isNotBlank() &&
        !PrivacyRedactor.isSensitive(content)
}

/**
 * Needs text mode, a non-null input type, no private draft and no
 * IME_FLAG_NO_PERSONALIZED_LEARNING bit; for example, imeOptions with that flag set gives false.
 */
internal fun localPersonalizationAllowed(
    inputMode: KeyboardInputMode,
    inputType: Int,
    imeOptions: Int,
    privateDraftEditing: Boolean = false,
): Boolean =
    !privateDraftEditing &&
        inputMode == KeyboardInputMode.TEXT &&
        inputType != InputType.TYPE_NULL &&
        imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING == 0

/**
 * The id is package/class split at the first slash; a missing, leading or trailing slash gives
 * false. Example: "a.b/.Svc" becomes class "a.b.Svc" before comparing.
 */
internal fun accessibilityServiceComponentMatches(
    enabledServiceId: String,
    expectedPackage: String,
    expectedClass: String,
): Boolean {
    val separator = enabledServiceId.indexOf('/')
    if (separator <= 0 || separator == enabledServiceId.lastIndex) return false
    val packageName = enabledServiceId.substring(0, separator)
    val rawClassName = enabledServiceId.substring(separator + 1)
    // A leading dot marks a class name relative to the package.
    val className = if (rawClassName.startsWith('.')) "$packageName$rawClassName" else rawClassName
    return packageName == expectedPackage && className == expectedClass
}

/**
 * Stays false before any attempt; after one, a missing rationale means the dialog will not show
 * again.
 */
internal fun audioPermissionNeedsAppSettings(
    requestAttemptCount: Int,
    shouldShowRationale: Boolean,
): Boolean = requestAttemptCount > 0 && !shouldShowRationale

/**
 * True only when automatic updates are on and no check has happened yet.
 */
internal fun shouldCheckForUpdate(
    automaticUpdatesEnabled: Boolean,
    alreadyChecked: Boolean,
): Boolean = automaticUpdatesEnabled && !alreadyChecked
