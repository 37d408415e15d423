/*
 * The stages an update install passes through, from none through permission and confirmation to a
 * file installer.
 */
package com.zenletra.ime

enum class UpdateInstallStep { NONE, INSTALL, REQUEST_PERMISSION, RETURN_FROM_PERMISSION, SYSTEM_CONFIRMATION, FILE_INSTALLER }
