package com.zalvaro.laboratory.manager

import android.content.Context
import com.zalvaro.laboratory.service.PcUnlockManager

/**
 * 资源加载器
 */
object ResourceLoader {
    
    /**
     * Every field has a default, so missing sizes read as 0.0 and missing lists as null.
     */
    private data class LayersConfigRaw(
        val width: Double = 0.0,
        val height: Double = 0.0,
        val layers: List<LayerInfo>? = null,
        val terminals: List<TerminalDef>? = null
    )
    
    /**
     * Any exception from loading the key is dropped, so startup carries on without it.
     */
    private suspend fun initLoadAesKey(context: Context) {
        try {
            loadAesKey(context)
        } catch (e: Exception) {
            // Silent failure
        }
    }
    
    /**
     * Failures here never reach the caller.
     */
    private suspend fun initFetchPcKey(context: Context) {
        try {
            PcUnlockManager.fetchPcKey(context, forceRefresh = false)
        } catch (e: Exception) {
            // Silent failure
        }
    }
    
    private suspend fun onNetworkAvailableLoadAesKey(context: Context) {
        try {
            loadAesKey(context)
        } catch (e: Exception) {
            // Silent failure
        }
    }
    
    private suspend fun loadAesKeyBlock(context: Context) = doLoadAesKey(context)
}
