/*
 * Singleton sound-effect player: a lazily built instance keeps a name-to-id map, an optional
 * SoundPool and a volatile loaded flag that gates playback. initAsync must have completed before
 * playSound does anything. It skips the work once loaded and otherwise runs the two-argument
 * initAsync on the IO dispatcher.
 */
package com.zalvaro.laboratory.manager

import android.content.Context
import android.media.SoundPool
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plays sound effects by name. Nothing plays until loading has finished.
 */
class AudioManager {

    companion object {
        /**
         * Built on first access. Single-argument lazy synchronizes that creation.
         */
        val instance: AudioManager by lazy(AudioManagerInstanceInitializer)
    }

    /**
     * A ConcurrentHashMap allows lookups and writes from different threads; a name with no entry
     * yields null, so no sound plays.
     */
    val soundIds = ConcurrentHashMap<String, Int>()

    var soundPool: SoundPool? = null

    /**
     * Volatile so that playSound sees a load finished on another thread.
     */
    @Volatile var loaded = false

    /**
     * Does nothing before loading, for an unknown name, or without a pool. Plays at full volume on
     * both channels, priority 1, no loop, normal rate.
     */
    fun playSound(name: String) {
        if (!loaded) return
        val soundId = soundIds[name] ?: return
        soundPool?.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f)
    }

    /**
     * Returns at once when already loaded. Otherwise the sounds load on the IO dispatcher and the
     * caller resumes once the work completes.
     */
    suspend fun initAsync(context: Context) {
        if (loaded) return
        withContext(Dispatchers.IO) { initAsync(this@AudioManager, context) }
    }
}
