/*
 * Carries one analysis message, made of non-null text and a severity level, with equality on both.
 */
package com.zalvaro.laboratory.schematic;

import kotlin.jvm.internal.Intrinsics;


/**
 * 电路分析结果的提示信息。
 *
 * @param text  消息文本
 * @param level 消息级别
 */
public final class AnalysisMessage {

    public final String text;

    public final MessageLevel level;

    public AnalysisMessage(String text, MessageLevel level) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(level, "level");
        this.text = text;
        this.level = level;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AnalysisMessage)) return false;
        AnalysisMessage analysisMessage = (AnalysisMessage) obj;
        if (!Intrinsics.areEqual(this.text, analysisMessage.text)) return false;
        // Levels are enum constants, so an identity comparison is enough here.
        return this.level == analysisMessage.level;
    }

    @Override
    public final int hashCode() {
        // The text hash times 31, plus the level's hash. Enum hashCode is identity-based, so this
        // value can differ between runs and should not be persisted.
        return this.level.hashCode() + (this.text.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "AnalysisMessage(text=" + this.text + ", level=" + this.level + ")";
    }
}
