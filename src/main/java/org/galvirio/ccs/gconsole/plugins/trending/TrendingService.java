package org.galvirio.ccs.gconsole.plugins.trending;

/**
 * Shows the history of channels; found in the console's lookup.
 */
public interface TrendingService {

    /**
     * Shows the history of the channel at the path, such as "thermal/main/temperature", given
     * whole or in parts ("thermal", "main/temperature").
     */
    void show(String... path);
}
