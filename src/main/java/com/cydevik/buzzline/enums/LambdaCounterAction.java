/*
 * Two counter actions, each carrying a fixed integer code read through getCode; getEntries returns
 * one entry list built from values() when the class loads.
 */
package com.cydevik.buzzline.enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LambdaCounterAction {
    GET(17),
    INCREMENT(23);

    private final int code;

    LambdaCounterAction(int code) {
        this.code = code;
    }

    private static final EnumEntries<LambdaCounterAction> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<LambdaCounterAction> getEntries() {
        return ENTRIES;
    }

    public final int getCode() {
        return this.code;
    }
}
