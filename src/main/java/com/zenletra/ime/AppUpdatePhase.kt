/*
 * The phases an AppUpdateState carries. A successful install publishes CURRENT.
 */
package com.zenletra.ime

enum class AppUpdatePhase { IDLE, WAITING, CHECKING, DOWNLOADING, READY, CURRENT, FAILED, CANCELLED }
