package com.zalvaro.laboratory.manager;

import android.media.SoundPool;

import com.zalvaro.laboratory.ui.MainActivity;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.reflect.w_2;

import kotlinx.coroutines.J_2;

/**
 * Plays sound effects by name. Nothing plays until loading has finished.
 */
public final class AudioManager {

    /**
     * Built on first access. Single-argument LazyKt.lazy synchronizes that creation.
     */
    public static final Lazy INSTANCE = LazyKt.lazy(AudioManager$Companion$instance$2.INSTANCE);

    public final ConcurrentHashMap<String, Integer> soundIds = new ConcurrentHashMap<>();

    public SoundPool soundPool;

    /**
     * Volatile so that playSound sees a load finished on another thread.
     */
    public volatile boolean loaded = false;

    /**
     * Does nothing before loading, for an unknown name, or without a pool. Plays at full volume on
     * both channels, priority 1, no loop, normal rate.
     */
    public final void playSound(String string) {
        if (!loaded) return;
        Integer n = soundIds.get(string);
        if (n == null) return;
        int i = n;
        // Read once into a local so a reassignment between the check and play cannot null it.
        SoundPool pool_ = soundPool;
        if (pool_ != null) pool_.play(i, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Returns at once when already loaded. Otherwise it passes COROUTINE_SUSPENDED up so the
     * caller suspends, and returns Unit once the work completes.
     */
    public final Object initAsync(MainActivity activity, Continuation continuation) {
        if (loaded) return Unit.INSTANCE;
        Object object = w_2.e1(J_2.b, new AudioManager$initAsync$2(this, activity, null), continuation);
        return object == CoroutineSingletons.COROUTINE_SUSPENDED ? object : Unit.INSTANCE;
    }
}
