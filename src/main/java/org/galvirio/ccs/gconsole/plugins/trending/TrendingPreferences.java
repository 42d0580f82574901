package org.galvirio.ccs.gconsole.plugins.trending;

import java.util.EnumSet;

/**
 * How new plots are drawn: the metadata shown, and whether metadata count in the value range.
 */
public class TrendingPreferences {

    private final EnumSet<Trend.Meta> drawMeta = EnumSet.of(Trend.Meta.RMS);
    private boolean ignoreMetaRange;

    public EnumSet<Trend.Meta> getDrawMeta() {
        return EnumSet.copyOf(drawMeta);
    }

    public boolean isIgnoreMetaRange() {
        return ignoreMetaRange;
    }
}
