/*
 * Loads the component category tree from the config JSON, returning an empty list when reading
 * throws, the text is blank, or parsing throws or yields null.
 */
package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.manager.CategoryNode
import com.zalvaro.laboratory.manager.ResourceLoader
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * 读取组件配置文件（readConfigJson / CategoryNode），失败降级空树
 */
class InitConfigLoader(private val activity: MainActivity) {

    @Suppress("UNCHECKED_CAST")
    fun load(): List<CategoryNode> {
        val configJson = try {
            ResourceLoader.readConfigJson()
        } catch (e: Exception) {
            return emptyList()
        }
        if (configJson.isBlank()) return emptyList()
        return try {
            // Builds the runtime type List<CategoryNode> so Gson creates CategoryNode elements
            // rather than generic maps.
            val type: Type = TypeToken.getParameterized(List::class.java, CategoryNode::class.java).type
            ResourceLoader.gson.fromJson(configJson, TypeToken.get(type)) as List<CategoryNode>? ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
