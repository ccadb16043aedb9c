/*
 * A union-find over string keys, kept as a parent map that preserves insertion order. find walks
 * parents up to the root, then points every key on that path straight at the root, so later
 * lookups stay short. union and groups both go through find, so reading the groups also flattens
 * the map.
 */
package com.zalvaro.laboratory.solver

/**
 * 并查集（字符串键）：电路求解与电路图分析用它把相连的端子归成节点。
 * add 登记一个单独的键，union 合并两个键所在的集合（未登记的键先登记），groups 按首次登记的顺序列出各组成员。
 */
class UnionFind {
    private val parent = LinkedHashMap<String, String>()

    fun add(key: String) {
        // getOrPut leaves an existing entry alone, so adding a key that is already present keeps
        // its current parent instead of splitting it off.
        parent.getOrPut(key) { key }
    }

    private fun find(key: String): String {
        add(key)
        var root = key
        while (parent[root] != root) root = parent[root]!!
        var cur = key
        while (cur != root) {
            val next = parent[cur]!!
            parent[cur] = root
            cur = next
        }
        return root
    }

    fun union(first: String, second: String) {
        val rootA = find(first)
        val rootB = find(second)
        // The second key's root is hung under the first's. After union("a","b") and
        // union("b","c"), all three keys share root a.
        if (rootA != rootB) parent[rootB] = rootA
    }

    fun groups(): LinkedHashMap<String, List<String>> {
        val groups = LinkedHashMap<String, MutableList<String>>()
        // Each group is keyed by its root and created when its first member is reached. Groups
        // therefore come out in the order of each group's earliest registered key.
        for (key in parent.keys.toList()) {
            groups.getOrPut(find(key)) { mutableListOf() }.add(key)
        }
        return LinkedHashMap<String, List<String>>(groups)
    }
}
