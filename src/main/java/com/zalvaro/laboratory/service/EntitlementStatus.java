/*
 * Fixed set of four entitlement outcomes. Each carries a string value equal to its constant name,
 * and the class keeps a cached Kotlin entries list.
 */
package com.zalvaro.laboratory.service;

public enum EntitlementStatus {
    NO_LOCAL_FILE("NO_LOCAL_FILE"),
    EXPIRED("EXPIRED"),
    ACCOUNT_MISMATCH("ACCOUNT_MISMATCH"),
    VALID("VALID");

    /**
     * Built once from values() when the enum class initializes.
     */
    private static final kotlin.enums.EnumEntries<EntitlementStatus> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String value;

    private EntitlementStatus(String value) {
        this.value = value;
    }

    public static kotlin.enums.EnumEntries<EntitlementStatus> getEntries() {
        return ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
