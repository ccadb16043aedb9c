/*
 * Severity levels for analysis messages, declared as ERROR, WARN, INFO, so ERROR has the lowest
 * ordinal.
 */
package com.zalvaro.laboratory.schematic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MessageLevel {
    ERROR,
    WARN,
    INFO;

    public static EnumEntries<MessageLevel> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries<MessageLevel> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
