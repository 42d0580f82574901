/*
 * Lets an Observer be registered, be notified, and be removed.
 */
package org.galvirio.ccs.plugin.jas3.dictionary;

public interface Observable{
    public void addObserver(Observer o);
    public void updateObserver();
    public void delObserver();

}
