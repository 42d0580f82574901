/*
 * Receives a new label string when an observed object notifies it.
 */
package org.galvirio.ccs.plugin.jas3.dictionary;

public interface Observer{
    public void update(String newLabel);
}
