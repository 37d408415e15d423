package com.zenletra.ime

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import kotlin.math.max

internal class AndroidVoiceAudio(
    private val context: Context,
) : EmbeddedVoiceAudio {
    /**
     * Null before start builds a recorder and again after close.
     */
    private var recorder: AudioRecord? = null

    override fun start() {
        if (
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("RECORD_AUDIO")
        }
        if (microphoneBlocked()) {
            throw EmbeddedVoiceFailure("系统麦克风已关闭，请打开麦克风开关")
        }
        // This query must use the same format as the builder below: 16 kHz, mono, 16-bit PCM.
        val minimum = AudioRecord.getMinBufferSize(
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive size means the format is unsupported or the query failed.
        if (minimum <= 0) {
            throw EmbeddedVoiceFailure("设备不支持所需的麦克风格式")
        }
        val activeRecorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(16_000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(max(minimum * 2, 32_000))
            .build()
        // Stored before the state checks, so close() can still release a recorder that failed to
        // initialize or start.
        recorder = activeRecorder
        if (activeRecorder.state != AudioRecord.STATE_INITIALIZED) {
            throw EmbeddedVoiceFailure("麦克风初始化失败，请重试")
        }
        activeRecorder.startRecording()
        if (activeRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            throw EmbeddedVoiceFailure("麦克风未能启动，请检查权限和系统麦克风开关")
        }
    }

    /**
     * Non-blocking, so this may return 0 when no samples are ready. With no recorder it returns
     * ERROR_INVALID_OPERATION.
     */
    override fun read(buffer: ShortArray): Int =
        recorder?.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
            ?: AudioRecord.ERROR_INVALID_OPERATION

    override fun stopCapture() {
        val activeRecorder = recorder ?: return
        if (activeRecorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            activeRecorder.stop()
        }
    }

    override fun isSilenced(): Boolean {
        if (microphoneBlocked()) return true
        // Client silencing can only be queried from Android Q on. Older versions rely on the mute
        // check alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val activeRecorder = recorder
            if (activeRecorder != null) {
                if (
                    activeRecorder.activeRecordingConfiguration?.isClientSilenced == true
                ) {
                    return true
                }
            }
        }
        return false
    }

    private fun microphoneBlocked(): Boolean {
        val audioManager = context.getSystemService(AudioManager::class.java)
        return audioManager?.isMicrophoneMute == true
    }

    override fun close() {
        val activeRecorder = recorder ?: return
        // Cleared first, so a repeated close returns early. Release runs even if stop throws.
        recorder = null
        try {
            if (activeRecorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                activeRecorder.stop()
            }
        } finally {
            activeRecorder.release()
        }
    }
}
