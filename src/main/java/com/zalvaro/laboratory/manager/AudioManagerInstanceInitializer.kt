/*
 * Supplies a newly constructed AudioManager on every invoke call.
 */
package com.zalvaro.laboratory.manager

internal object AudioManagerInstanceInitializer : Function0<AudioManager> {
    override fun invoke(): AudioManager {
        return AudioManager()
    }
}
