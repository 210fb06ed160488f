package com.brirenex.commons.semantic.metaapi;

/**
 * A level whose items are read only when load() is called; until then getItems() gives null.
 */
public interface MetaLazyLevel extends MetaLevel {
    boolean isLoaded();
    void load();
}
