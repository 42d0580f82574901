/*
 * Holds a channel's path, which is used to fetch its data, and the title shown for it; toString
 * gives the title so list cells display it.
 */
package org.galvirio.ccs.gconsole.plugins.trending;

/**
 * A channel whose history the status database keeps.
 */
public class TrendingChannel {

    private final String path;
    private final String title;

    public TrendingChannel(String path, String title) {
        this.path = path;
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
