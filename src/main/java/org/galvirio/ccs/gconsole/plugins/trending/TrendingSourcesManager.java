package org.galvirio.ccs.gconsole.plugins.trending;

import java.util.ArrayList;

import org.galvirio.ccs.gconsole.services.rest.LsstRestService;

/**
 * The channels the status database knows.
 */
public class TrendingSourcesManager {

    private final LsstRestService rest;

    public TrendingSourcesManager(LsstRestService rest) {
        this.rest = rest;
    }

    /** The known channels, titled by their paths; empty if the server cannot be reached. */
    public ArrayList<TrendingChannel> getChannels() {
        ArrayList<TrendingChannel> out = new ArrayList<>();
        rest.getChannels().forEach(path -> out.add(new TrendingChannel(path, path)));
        return out;
    }
}
