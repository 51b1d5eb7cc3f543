package com.cydevik.buzzline.enums;

import unnamed.EntryList;
import unnamed.EntryListFactory;

/**
 * Each constant carries a fixed code that does not depend on its declaration order.
 */
public enum LambdaCounterAction {
    GET(17),
    INCREMENT(23);

    private final int code;

    LambdaCounterAction(int code) {
        this.code = code;
    }

    private static final EntryList $ENTRIES = EntryListFactory.create(values());

    public static EntryList getEntries() {
        return $ENTRIES;
    }

    public final int getCode() {
        return this.code;
    }
}
