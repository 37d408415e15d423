package com.zenletra.ime

import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

private const val ACCOUNT_API = "https://accounts.example/api"

// 中文：同一进程同时只执行一次账户操作，未完成时排队。
// English: Serializes account operations within the process.
private val accountMutex = Mutex()

/**
 * Unknown response fields are ignored; default values are still encoded.
 */
private val accountJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

private const val SYNC_WORK = "account-customization-sync"
