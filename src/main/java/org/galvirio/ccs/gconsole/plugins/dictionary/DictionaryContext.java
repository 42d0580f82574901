/*
 * Pairs a display name with a Dictionary so one tree node can hold both; toString returns the
 * name, which is what a tree showing nodes by toString displays.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.io.Serializable;

import org.galvirio.ccs.command.Dictionary;

/**
 * Item in tree nodes in dictionary tree.
 */
class DictionaryContext implements Serializable {

    private String name;
    private Dictionary dictionary;

    /**
     * Both fields stay null here, since no setters exist.
     */
    DictionaryContext() {
    }

    DictionaryContext(String name, Dictionary dictionary) {
        this.name = name;
        this.dictionary = dictionary;
    }

    public String getName() {
        return name;
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    @Override
    public String toString() {
        return name;
    }
}
