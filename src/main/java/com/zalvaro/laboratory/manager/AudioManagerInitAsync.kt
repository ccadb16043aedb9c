/*
 * Builds a four-stream SoundPool on the manager and loads every .wav file in the sound asset
 * folder, keyed by file name without the extension. Failures on single files are logged and
 * skipped. Any other failure releases the pool and resets the manager to unloaded.
 */
package com.zalvaro.laboratory.manager

import android.content.Context
import android.media.SoundPool
import android.util.Log

internal fun initAsync(audioManager: AudioManager, context: Context) {
    // Returns early only after a successful load, so the pool built below is never replaced once
    // sounds are loaded.
    if (audioManager.loaded) return

    val pool = run {
        val builder = SoundPool.Builder()
            .setMaxStreams(4)
        val soundPool = builder.build()
        audioManager.soundPool = soundPool
        soundPool
    }

    try {
        val assets = context.getAssets()
        val list = assets.list("sound")

        if (list != null) {
            for (name in list) {
                if (name.endsWith(".wav")) {
                    val key = name.removeSuffix(".wav")
                    val res = "sound/" + name

                    try {
                        val soundId = context.getAssets().openFd(res).use { fd -> pool.load(fd, 1) }

                        audioManager.soundIds.put(key, soundId)
                    } catch (e: Exception) {
                        Log.w("AudioManager", "Failed to load sound: " + key, e)
                    }
                }
            }

            // Set only when the listing is non-null, so a null listing leaves the pool attached
            // while loaded stays false.
            audioManager.loaded = true
        }

    } catch (e: Exception) {
        Log.w("AudioManager", "AudioManager init failed", e)
        val soundPool = audioManager.soundPool

        if (soundPool != null) {
            soundPool.release()
        }

        audioManager.soundPool = null
        audioManager.soundIds.clear()
        audioManager.loaded = false
    }
}
