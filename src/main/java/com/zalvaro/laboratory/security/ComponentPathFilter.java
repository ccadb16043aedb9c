/*
 * Decides whether a path names an allowed component. Backslashes become slashes and leading
 * slashes are dropped. The third slash-separated segment is then looked up in a fixed set of three
 * names.
 */
package com.zalvaro.laboratory.security;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 组件路径过滤器
 * <p>校验路径中的组件名称是否在允许范围内
 */
public abstract class ComponentPathFilter {

    public static boolean isAllowedPath(@NonNull String path) {
        try {
            // 标准化路径分隔符
            String normalized = path.replace('\\', '/');
            // 去掉开头的分隔符
            int start = 0;
            while (start < normalized.length() && normalized.charAt(start) == '/') {
                start++;
            }
            String relativePath = normalized.substring(start);
            // 解析组件名称
            List<String> parts = Arrays.asList(relativePath.split("/", -1));
            // For "/a/b/c/d" the parts are [a, b, c, d], so "c" is checked. Because split uses
            // limit -1, trailing empty strings are kept: "a/b/" gives three parts with an empty
            // third, which is rejected.
            if (parts.size() >= 3) {
                String moduleName = (String) parts.get(2);
                return allowedSegments.contains(moduleName);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** 允许的组件名称 */
    public static final LinkedHashSet<String> allowedSegments;

    static {
        String[] segments = {"\u7535\u6e90", "\u5f00\u5173", "\u5b9a\u503c\u7535\u963b"};
        // The set keeps insertion order, so iteration follows the array order.
        LinkedHashSet<String> set = new LinkedHashSet<>(com.huawei.hms.core.aidl.b_2.U0(3));
        for (int i = 0; i < 3; i++) {
            set.add(segments[i]);
        }
        allowedSegments = set;
    }
}
