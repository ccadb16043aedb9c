package com.zalvaro.laboratory.manager

import android.content.Context
import android.media.SoundPool
import android.util.Log

internal fun initAsync(el: AudioManager, context: Context) {
    // Skips setup when already loaded, so repeated calls create no second SoundPool.
    if (el.loaded) return

    val activity = run {
        val builder = SoundPool.Builder()
            .setMaxStreams(4)
        val soundPool = builder.build()
        el.soundPool = soundPool
        soundPool
    }

    try {
        val assets = context.getAssets()
        val `list` = assets.list("sound")

        if (list != null) {
            for (name in list) {
                if (name.endsWith(".wav")) {
                    // For example, "click.wav" is stored under key "click".
                    val key = name.removeSuffix("." + "wav")
                    val res = "sound/" + name

                    try {
                        val soundId = context.getAssets().openFd(res).use { fd -> (activity).load(fd, 1) }

                        el.soundIds.put(key, soundId)
                    } catch (e: Exception) {
                        // A failing file is logged and skipped; the others still load.
                        Log.w("AudioManager", "Failed to load sound: " + key, e)
                    }
                }
            }

            // Set only when the sound folder listing is non-null.
            el.loaded = true
        }

    } catch (e: Exception) {
        // The pool and ids are reset so a later call can retry.
        Log.w("AudioManager", "AudioManager init failed", e)
        val soundPool = el.soundPool

        if (soundPool != null) {
            soundPool.release()
        }

        el.soundPool = null
        el.soundIds.clear()
        el.loaded = false
    }
}
