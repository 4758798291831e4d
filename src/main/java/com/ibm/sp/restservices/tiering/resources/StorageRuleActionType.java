/*
 * Action a storage rule performs; Jackson writes each constant as its ordinal, so ANY is 0 and
 * TIER is 1.
 */
package com.ibm.sp.restservices.tiering.resources;

import com.fasterxml.jackson.annotation.JsonValue;

public enum StorageRuleActionType {
    ANY(0),
    TIER(1);

    private final int id;

    StorageRuleActionType(int id) {
        this.id = id;
    }

    @JsonValue
    public int getOrdinal() {
        return ordinal();
    }
}
