/*
 * Draws one or more Trend time series on a single wrapped DefaultPlotter, and keeps the axes,
 * status messages and metadata display in step with each trend's data. Each plotted trend gets a
 * TrendInfo holding its main data source and, only when it is the sole trend, extra line sources
 * for off-point metadata. Trends call back through onRefreshRequest, onDataChange and
 * onTimeWindowChange; these repopulate the sources, recompute axis ranges in setPlotProperties and
 * then notify the plot to redraw. Axis ranges are computed automatically until the user changes an
 * axis, which is detected by comparing the live axis against the last computed range. A region
 * popup menu toggles metadata and range behaviour, and save/restore turn this state into
 * serializable descriptors.
 */
package org.galvirio.ccs.gconsole.plugins.trending;

import jas.hist.DataSource;
import jas.hist.HasStyle;
import jas.hist.HistogramUpdate;
import jas.hist.JASHist1DHistogramStyle;
import jas.hist.JASHistAxis;
import jas.hist.JASHistStyle;
import jas.hist.XYDataSource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import org.freehep.jas.plugin.plotter.DefaultPlotter;
import org.freehep.jas.plugin.plotter.DefaultRegion;
import org.freehep.jas.plugin.plotter.JAS3DataSource;
import org.freehep.jas.plugin.plotter.JAS3Plot;
import org.freehep.jas.plugin.tree.FTreePath;
import org.freehep.jas.services.PlotPage;
import org.freehep.jas.services.PlotRegion;
import org.freehep.jas.services.Plotter;
import org.freehep.swing.popup.HasPopupItems;
import org.galvirio.ccs.gconsole.plugins.trending.timeselection.TimeWindow;

public final class TrendPlotter implements Plotter {

    /**
     * Option token for plot(Object, int, Object, String): when present in the comma-separated
     * options, no off-point metadata sources are created for the trend.
     */
    public static final String NO_META = "no-meta";

    enum Option {
        EXIST, NEWPAGE, NEWPLOT, OVERLAY, SLOW, REPLOT
    }
    /**
     * Main series colours, picked by trend index modulo the array length, so the ninth trend
     * (index 8) reuses blue.
     */
    private static final Color[] colors = new Color[]{
        Color.BLUE,
        Color.RED,
        Color.GREEN,
        Color.MAGENTA,
        Color.ORANGE,
        Color.CYAN,
        Color.DARK_GRAY,
        Color.LIGHT_GRAY};
    private final LsstTrendingPlugin plugin;
    private final DefaultPlotter plotter;
    /**
     * Plotted trends in plotting order; a Jas3Source finds its trend by its position in this list.
     */
    private final ArrayList<TrendInfo> trends = new ArrayList<>(1);
    private PlotRegion region;
    /**
     * At most one metadata kind drawn as error bars around the main series, or null for none.
     */
    private Trend.Meta metaOnPoint;
    /**
     * Metadata kinds drawn as separate line series, used only while a single trend is plotted.
     */
    private EnumSet<Trend.Meta> metaOffPoint;
    /**
     * True once the time axis range is user-chosen, so automatic computation stops replacing it.
     */
    private boolean isCustomRangeT;
    private boolean isCustomRangeV;
    /**
     * Last time range applied or adopted as custom, as {min, max}; null means none computed yet.
     */
    private double[] rangeT; // in seconds
    /**
     * Last value range applied or adopted as custom, as {min, max}; null means none computed yet.
     */
    private double[] rangeV;
    /**
     * When true, the vertical range comes from main values only, ignoring error bars and off-point
     * series.
     */
    private boolean ignoreMeta;

    /**
     * reset() only reads preferences, so it can run before the plotter exists. Automatic axis
     * ranges are turned off because setPlotProperties sets both ranges itself.
     */
    public TrendPlotter(LsstTrendingPlugin plugin) {
        this.plugin = plugin;
        reset();
        try {
            plotter = (DefaultPlotter) plugin.getPlotFactory().createPlotterFor(JAS3DataSource.class);
            plotter.getPlot().setShowStatistics(false);
            plotter.getPlot().getXAxis().setRangeAutomatic(false);
            plotter.getPlot().getYAxis().setRangeAutomatic(false);
        } catch (ClassCastException x) {
            throw new RuntimeException("TrendPlotter is designed to wrap DefaultPlotter", x);
        }
    }

    public PlotRegion getRegion() {
        return region;
    }

    /**
     * The popup menu items are added only when the region is a DefaultRegion; any other region is
     * kept without them.
     */
    public void setRegion(PlotRegion region) {
        this.region = region;
        try {
            DefaultRegion dr = (DefaultRegion) region;
            dr.addPopupItems(new Popup());
        } catch (ClassCastException x) {
            // region is not a DefaultRegion, so no popup items are added
        }
    }

    /**
     * Returns a new set each call, so changing it does not affect this plotter.
     */
    public EnumSet<Trend.Meta> getMeta() {
        EnumSet<Trend.Meta> out = (metaOnPoint == null)
                ? EnumSet.noneOf(Trend.Meta.class)
                : EnumSet.of(metaOnPoint);
        out.addAll(metaOffPoint);
        return out;
    }

    public void setMeta(EnumSet<Trend.Meta> extras) {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    /**
     * Active means the plot component currently sits in a top-level window; with no region, a
     * non-JComponent view or a null along the way, the answer is false.
     */
    public boolean isActive() {
        if (region != null) {
            try {
                return ((JComponent) viewable()).getTopLevelAncestor() != null;
            } catch (ClassCastException | NullPointerException x) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns a new list of the trends in plotting order.
     */
    public List<Trend> getTrends() {
        ArrayList<Trend> out = new ArrayList<>(trends.size());
        trends.forEach((info) -> {
            out.add(info.trend);
        });
        return out;
    }

    public boolean isEmpty() {
        return trends.isEmpty();
    }

    public void plot(Object timeHistory, int mode) {
        plot(timeHistory, mode, null, null);
    }

    /**
     * A single-element list keeps the caller's mode, so it can replace or overlay. Longer lists
     * are always overlaid onto what is already plotted, and with NO_META, so none of them gets
     * off-point series.
     */
    public void plot(List<Trend> trendList, int mode) {
        if (trendList.size() == 1) {
            plot(trendList.get(0), mode);
        } else {
            trendList.forEach((trend) -> {
                plot(trend, 1, null, NO_META);
            });
        }
    }

    /**
     * Only a Trend with mode 0 (replace) or 1 (overlay) is plotted; any other input returns
     * without effect. Options are split on commas with surrounding spaces dropped, so "a, no-meta"
     * gives {"a", "no-meta"}.
     */
    public void plot(Object timeHistory, int mode, Object style, String options) {
        if (timeHistory instanceof Trend
                && (mode == 0 || mode == 1)) {

            Set<String> opt;
            if (options == null || options.trim().isEmpty()) {
                opt = Collections.<String>emptySet();
            } else {
                opt = new HashSet<>(Arrays.asList(options.split("\\s*,\\s*")));
            }
            if (mode == 0) {
                // Replacing drops all trends, reloads metadata and range settings from preferences
                // and empties the plot.
                clear();
            } else {
                // Captures a zoom the user made since the last computation before the new trend
                // changes the ranges.
                checkRange();
                // Off-point series are drawn only for a lone trend, so adding a second trend first
                // clears the plot (keeping title and axes) and puts back just the first trend's
                // main source.
                if (!trends.isEmpty() && trends.get(0).hasOffPoint()) {
                    clearPlotter(true);
                    trends.get(0).removeOffPoint();
                    plotter.plot(trends.get(0).data.get(0), 1);
                }
            }
            Trend trend = (Trend) timeHistory;
            trend.setPlotter(this);
            TrendInfo trendInfo = new TrendInfo(trend);
            // The index is taken before the add, and the add must precede the Jas3Source
            // constructor, which looks the trend up at this index.
            int trendIndex = trends.size();
            trends.add(trendInfo);

            // Main data set, with on-point metadata shown as error bars.
            Jas3Source ds = new Jas3Source(trendIndex, metaOnPoint, null);
            trendInfo.data.add(ds);

            // A size of one here means this new trend is the only one plotted.
            if (!metaOffPoint.isEmpty() && trends.size() == 1 && !opt.contains(NO_META)) {
                // Off-point metadata is only drawn when a single trend is plotted.
                for (Trend.Meta meta : metaOffPoint) {
                    for (String key : meta.getKeys()) {
                        ds = new Jas3Source(trendIndex, meta, key);
                        trendInfo.data.add(ds);
                    }
                }
            }

            // The main source is plotted first, so it stays at index 0 that hasOffPoint and
            // removeOffPoint rely on; each call overlays onto the plot.
            plotter.plot(trendInfo.data.get(0), 1);
            for (int i = 1; i < trendInfo.data.size(); i++) {
                plotter.plot(trendInfo.data.get(i), 1);
            }
            // Ranges are recomputed only after every source of the trend is populated and added.
            setPlotProperties();
        }
    }

    public void remove(Object data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void clear() {
        clearData();
        reset();
        clearPlotter(false);
    }

    public Component viewable() {
        return plotter.viewable();
    }

    /**
     * Same content as getTrends, typed as Object for the Plotter interface.
     */
    @Override
    public List<Object> getData() {
        ArrayList<Object> out = new ArrayList<>(trends.size());
        trends.forEach((info) -> {
            out.add(info.trend);
        });
        return out;
    }

    /**
     * Makes this plot's region current on its page and shows that page; does nothing without a
     * region or page.
     */
    public void toFront() {
        if (region != null) {
            PlotPage page = region.getPage();
            if (page != null) {
                page.setCurrentRegion(region);
                page.showPage();
            }
        }
    }

    /**
     * Trends are matched by identity. The status message id is kept so onDataChange can clear that
     * message once data arrives.
     */
    void onRefreshRequest(Trend trend) {
        for (TrendInfo info : trends) {
            if (info.trend == trend) {
                info.messageID = plugin.getConsole()
                        .setStatusMessage("Loading trending data...", 0);
                break;
            }
        }
    }

    /**
     * Order matters: sources are repopulated and marked changed first, so setPlotProperties sees
     * fresh value ranges, and observers are notified last, after the axes are set.
     */
    void onDataChange(Trend trend) {
        TrendInfo trendInfo = null;
        for (TrendInfo info : trends) {
            if (info.trend == trend) {
                trendInfo = info;
                break;
            }
        }
        if (trendInfo != null) {
            trendInfo.data.forEach((ds) -> {
                ds.update();
            });
            plugin.getConsole().setStatusMessage(null, trendInfo.messageID);
            setPlotProperties();
            trendInfo.data.forEach((ds) -> {
                ds.replot();
            });
        }
    }

    /**
     * A new time window should drive the time axis, so any custom time range is dropped; the
     * vertical range is left as it is.
     */
    void onTimeWindowChange(Trend trend) {
        isCustomRangeT = false;
        rangeT = null;
        setPlotProperties();
    }

    private void peek() {
        JASHistAxis aT = plotter.getPlot().getXAxis();
        boolean isAuto = aT.getRangeAutomatic();
        double min = aT.getMin();
        Date dMin = new Date(Math.round(min * 1000));
        String sMin = dMin.toString();
        double max = aT.getMax();
        Date dMax = new Date(Math.round(max * 1000));
        String sMax = dMax.toString();
        JASHistAxis aY = plotter.getPlot().getYAxis();
        isAuto = aY.getRangeAutomatic();
        min = aY.getMin();
        max = aY.getMax();
        aT = null;
    }
    
    /**
     * With several trends only the main sources exist, so they are refreshed in place. A lone
     * trend is rebuilt from scratch so that the current off-point selection takes effect.
     */
    private void replot() {
        if (trends.size() > 1) {
            trends.forEach((info) -> {
                info.data.get(0).update();
            });
            setPlotProperties();
            trends.forEach((info) -> {
                info.data.get(0).replot();
            });
        } else if (trends.size() == 1) {
            // A single trend is replotted from scratch.
            Trend trend = trends.get(0).trend;
            // The list must be empty before plot() so the trend is again the only one and
            // off-point series can be added.
            clearData();
            // Keeps title and axis ranges so the rebuild does not make the view jump.
            clearPlotter(true);
            plot(trend, 1);
        }
    }

    /**
     * Detaching each trend stops it from calling back into this plotter.
     */
    private void clearData() {
        trends.forEach((info) -> {
            info.trend.setPlotter(null);
        });
        trends.clear();
    }

    /**
     * Splits the preferred metadata into the on-point kind and the off-point set; if preferences
     * list more than one on-point kind, the last one wins.
     */
    private void reset() {
        TrendingPreferences pref = plugin.getPreferences();

        metaOnPoint = null;
        metaOffPoint = EnumSet.noneOf(Trend.Meta.class);
        pref.getDrawMeta().forEach((m) -> {
            if (m.isOnPoint()) {
                metaOnPoint = m;
            } else {
                metaOffPoint.add(m);
            }
        });

        ignoreMeta = pref.isIgnoreMetaRange();

        isCustomRangeT = false;
        isCustomRangeV = false;
        rangeT = null;
        rangeV = null;
    }

    /**
     * Time axis: a custom range is reapplied only if the live axis has drifted beyond tolerance.
     * Otherwise the union of all trends' time ranges (milliseconds) becomes the range, in seconds.
     */
    private void setPlotProperties() {
        JASHistAxis axis = plotter.getPlot().getXAxis();
        double[] r = new double[]{axis.getMin(), axis.getMax()}; // in seconds!

        if (isCustomRangeT) {
            if (!isRangeEqual(rangeT, r)) {
                axis.setRange(rangeT[0], rangeT[1]);
            }
        } else {
            long begin = Long.MAX_VALUE;
            long end = 0;
            for (TrendInfo info : trends) {
                Trend trend = info.trend;
                long[] range = trend.getTimeRange(); // in ms !
                if (range[0] < begin) {
                    begin = range[0];
                }
                if (range[1] > end) {
                    end = range[1];
                }
            }
            // No trends leaves begin at Long.MAX_VALUE and end at 0, so the axis falls back to the
            // current time.
            if (end < begin) {
                end = begin = System.currentTimeMillis();
            }
            // A zero-width range is widened by one second on each side, for example 5000..5000 ms
            // becomes 4.0..6.0 s.
            if (end == begin) {
                begin -= 1000;
                end += 1000;
            }
            rangeT = new double[]{begin / 1000., end / 1000.};
            axis.setRange(rangeT[0], rangeT[1]);
        }

        axis = plotter.getPlot().getYAxis();
        r = new double[]{axis.getMin(), axis.getMax()};

        // Value axis: a custom range is reapplied if it drifted.
        if (isCustomRangeV) {
            if (!isRangeEqual(rangeV, r)) {
                axis.setRange(rangeV[0], rangeV[1]);
            }
        } else if (rangeV != null && !axis.getRangeAutomatic() && !isRangeEqual(rangeV, r)) {
            isCustomRangeV = true;
            rangeV = r;
        } else {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (TrendInfo info : trends) {
                List<Jas3Source> data = info.data;
                if (!data.isEmpty()) {
                    // With ignoreMeta only the main source (index 0) counts; otherwise off-point
                    // series and error bars widen the range too.
                    if (ignoreMeta) {
                        double[] range = data.get(0).getValueRange();
                        if (range[0] < min) {
                            min = range[0];
                        }
                        if (range[1] > max) {
                            max = range[1];
                        }
                    } else {
                        for (Jas3Source dataset : data) {
                            double[] range = dataset.getValueRange();
                            if (range[0] < min) {
                                min = range[0];
                            }
                            if (range[1] > max) {
                                max = range[1];
                            }
                        }
                    }
                }
            }
            // Empty sources report {+inf, -inf}, so max < min means there is nothing to show and
            // 0..1 is used.
            if (max < min) { // no data points
                min = 0;
                max = 1;
            } else if (min == max) {
                if (min < 0) {
                    min += min;
                    max = 0;
                } else if (min > 0) {
                    min = 0;
                    max += max;
                } else {
                    min = -1;
                    max = 1;
                }
            } else {
                // Otherwise 5% padding is added on each side, for example 10..20 becomes
                // 9.5..20.5.
                double padding = 0.05 * (max - min);
                min -= padding;
                max += padding;
            }
            rangeV = new double[]{min, max};
            axis.setRange(min, max);
        }

        // The title follows the channel only when one trend is plotted; with several it is left
        // unchanged.
        if (trends.size() == 1) {
            plotter.getPlot().setTitle(trends.get(0).trend.getChannel().getTitle());
        }
    }

    /**
     * For each axis, if it was set by hand to something that no longer matches the last computed
     * range, that axis becomes custom and keeps the user's range. It is skipped while no range has
     * been computed yet.
     */
    private void checkRange() {
        if (!isCustomRangeT && rangeT != null) {
            JASHistAxis axis = plotter.getPlot().getXAxis();
            double[] r = new double[]{axis.getMin(), axis.getMax()};
            if (!axis.getRangeAutomatic() && !isRangeEqual(r, rangeT)) {
                isCustomRangeT = true;
                rangeT = r;
            }
        }
        if (!isCustomRangeV && rangeV != null) {
            JASHistAxis axis = plotter.getPlot().getYAxis();
            double[] r = new double[]{axis.getMin(), axis.getMax()};
            if (!axis.getRangeAutomatic() && !isRangeEqual(r, rangeV)) {
                isCustomRangeV = true;
                rangeV = r;
            }
        }
    }

    /**
     * The tolerance is a tenth of r1's span, so the result depends on argument order: r1 = {0,
     * 100} and r2 = {5, 95} give tolerance 10 and compare equal. If r1 has zero width, the
     * tolerance is zero and nothing compares equal.
     */
    private boolean isRangeEqual(double[] r1, double[] r2) {
        double tolerance = (r1[1] - r1[0]) / 10;
        return Math.abs(r1[0] - r2[0]) < tolerance
                && Math.abs(r1[1] - r2[1]) < tolerance;
    }

    /**
     * With keepProperties, the title and both axis ranges are read before plotter.clear() and put
     * back only where they changed. In both cases statistics and automatic ranges are switched off
     * again, matching the constructor's settings.
     */
    private void clearPlotter(boolean keepProperties) {
        JAS3Plot plot = plotter.getPlot();
        if(keepProperties) {
            String title = plot.getTitle();
            JASHistAxis axis = plot.getXAxis();
            double tMin = axis.getMin();
            double tMax = axis.getMax();
            axis = plot.getYAxis();
            double vMin = axis.getMin();
            double vMax = axis.getMax();
            plotter.clear();
            if(title != null && !title.equals(plot.getTitle())) {
                plot.setTitle(title);
            }
            axis = plot.getXAxis();
            if(tMin != axis.getMin() || tMax != axis.getMax() ) {
                axis.setRange(tMin, tMax);
            }
            axis = plot.getYAxis();
            if(vMin != axis.getMin() || vMax != axis.getMax()) {
                axis.setRange(vMin, vMax);
            }
        } else {
            plotter.clear();
        }
        plot.setShowStatistics(false);
        plot.getXAxis().setRangeAutomatic(false);
        plot.getYAxis().setRangeAutomatic(false);
    }

    /**
     * Per-trend bookkeeping: data holds the main source at index 0 and any off-point sources after
     * it; messageID names the status message shown while loading.
     */
    private class TrendInfo {

        Trend trend;
        List<Jas3Source> data;
        int messageID;

        TrendInfo(Trend trend, Jas3Source dataset) {
            this.trend = trend;
            data = new ArrayList<>(1);
            data.add(dataset);
        }

        TrendInfo(Trend trend) {
            this.trend = trend;
            data = new ArrayList<>(1);
        }

        boolean hasOffPoint() {
            return data.size() > 1;
        }

        /**
         * Only the list is replaced; the plotted off-point sources stay on the plot, so callers
         * clear the plotter first.
         */
        void removeOffPoint() {
            Jas3Source onPoint = data.get(0);
            data = new ArrayList<>(1);
            data.add(onPoint);
        }
    }

    /**
     * One plotted series as an observable data source. update() repopulates from the trend's data
     * and sets the changed flag, and replot() then notifies observers; Observable only notifies
     * when that flag is set, so replot without an earlier update has no effect.
     */
    private class Jas3Source extends Observable
            implements JAS3DataSource, XYDataSource, HasStyle {

        /**
         * Position of the owning trend in the outer trends list, used to fetch its data.
         */
        private final int trendIndex;
        private final String title;
        /**
         * Null for the main series; otherwise the metadata key whose values this source draws.
         */
        private final String key;

        /**
         * Times in milliseconds as stored; getX divides by 1000 to give seconds.
         */
        private long[] t; // msec!
        private double[] y, plusError, minusError;
        private final JASHist1DHistogramStyle style;

        /**
         * Cached {min, max} of the plotted values; populate clears it and getValueRange recomputes
         * it when needed.
         */
        private double[] vRange;

        /**
         * A null key makes the main series, with points, error bars and the trend's index colour;
         * a key makes a plain line in the metadata's own colour. populate() runs last, so the
         * trend must already be in the trends list at trendIndex.
         */
        Jas3Source(int trendIndex, Trend.Meta meta, String key) {
            this.trendIndex = trendIndex;
            this.key = key;
            Trend trend = trends.get(trendIndex).trend;
            Color color;
            if (key == null) {
                title = trend.getChannel().getTitle();
                color = colors[trendIndex % colors.length];
                style = new JASHist1DHistogramStyle();
                style.setShowDataPoints(true);
                style.setShowErrorBars(true);
            } else {
                title = meta.toString();
                color = meta.getColor();
                style = new JASHist1DHistogramStyle();
                style.setShowDataPoints(false);
                style.setShowErrorBars(false);
            }
            style.setDataPointColor(color);
            style.setErrorBarColor(color);
            style.setLineColor(color);
            style.setDataPointStyle(JASHist1DHistogramStyle.SYMBOL_DOT);
            style.setShowHistogramBars(false);
            style.setShowLinesBetweenPoints(true);
            populate();
        }

        public void destroy() {
        }

        public void modifyPopupMenu(JPopupMenu jPopupMenu, Component component) {
        }

        public DataSource dataSource() {
            return this;
        }

        public FTreePath path() {
            return new FTreePath(getTitle());
        }

        public String[] axisLabels() {
            return null;
        }

        public void setAxisType(int type) {
        }

        /**
         * Returns 0 when the trend has no data, so the per-point getters are not called on null
         * arrays.
         */
        public int getNPoints() {
            return t == null ? 0 : t.length;
        }

        public double getX(int i) {
            return t[i] / 1000.; // seconds!
        }

        public double getY(int i) {
            return y[i];
        }

        /**
         * Errors are zero whenever no on-point metadata is selected.
         */
        public double getPlusError(int i) {
            return plusError == null ? 0 : plusError[i];
        }

        public double getMinusError(int i) {
            return minusError == null ? 0 : minusError[i];
        }

        /**
         * Marks x values as dates; getX supplies them in seconds.
         */
        public int getAxisType() {
            return DATE;
        }

        public String getTitle() {
            return title;
        }

        public JASHistStyle getStyle() {
            return style;
        }

        /**
         * Without data all arrays become null. For the main series with on-point metadata, row 0
         * of the input holds the values and rows 1..n hold each metadata key's values; getBars
         * returns minus errors in row 0 and plus errors in row 1. An off-point source takes its
         * own times and values for its key.
         */
        private void populate() {
            TrendData td = trends.get(trendIndex).trend.getData();
            if (td == null) {
                t = null;
                minusError = null;
                plusError = null;
                y = null;
            } else if (key == null) {
                t = td.getTime();
                y = td.getValue();
                if (metaOnPoint == null) {
                    plusError = null;
                    minusError = null;
                } else {
                    List<String> keys = metaOnPoint.getKeys();
                    int n = keys.size();
                    double[][] in = new double[n + 1][];
                    in[0] = y;
                    for (int i = 0; i < n; i++) {
                        in[i + 1] = td.getValue(keys.get(i));
                    }
                    double[][] out = metaOnPoint.getBars(in);
                    minusError = out[0];
                    plusError = out[1];
                }
            } else {
                // off-point meta (only in case of a single Trend):
                t = td.getTime(key);
                y = td.getValue(key);
            }
            // The cached range is cleared because the values may have changed.
            vRange = null;
        }

        /**
         * With no points the result stays {+inf, -inf}, which setPlotProperties reads as no data.
         * Unless ignoreMeta is set, each point counts as the span from value minus its lower error
         * to value plus its upper error.
         */
        private void computeValueRange() {
            int n = getNPoints();
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            if (ignoreMeta) {
                double v;
                for (int i = 0; i < n; i++) {
                    v = getY(i);
                    if (v < min) {
                        min = v;
                    }
                    if (v > max) {
                        max = v;
                    }
                }
            } else {
                double v, d;
                for (int i = 0; i < n; i++) {
                    v = getY(i);
                    d = v - getMinusError(i);
                    if (d < min) {
                        min = d;
                    }
                    d = v + getPlusError(i);
                    if (d > max) {
                        max = d;
                    }
                }
            }
            vRange = new double[]{min, max};
        }

        private void update() {
            populate();
            setChanged();
        }
        
        private void replot() {
            notifyObservers(new HistogramUpdate(HistogramUpdate.DATA_UPDATE, false));
        }

        private double[] getValueRange() {
            if (vRange == null) {
                computeValueRange();
            }
            return vRange;
        }
    }

    /**
     * Each insert goes to index 0, so the finished menu starts with "Show metadata", then "Axes
     * range", then a separator above the region's own items.
     */
    private class Popup implements HasPopupItems {

        public JPopupMenu modifyPopupMenu(JPopupMenu menu, Component componentt, Point point) {

            menu.insert(new JSeparator(), 0);

            JMenu rangeMenu = new JMenu("Axes range");
            // Toggling drops any custom value range so the vertical axis is recomputed under the
            // new rule.
            JMenuItem it = new JCheckBoxMenuItem("Ignore metadata", ignoreMeta);
            it.addActionListener((e) -> {
                JCheckBoxMenuItem box = (JCheckBoxMenuItem) e.getSource();
                boolean isSelected = box.isSelected();
                if (ignoreMeta != isSelected) {
                    ignoreMeta = isSelected;
                    isCustomRangeV = false;
                    rangeV = null;
                    replot();
                }
            });
            rangeMenu.add(it);
            // Reset drops both custom ranges so replot recomputes both axes from the data.
            it = new JMenuItem("Reset");
            it.addActionListener((e) -> {
                isCustomRangeT = false;
                rangeT = null;
                isCustomRangeV = false;
                rangeV = null;
                replot();
            });
            rangeMenu.add(it);
            menu.insert(rangeMenu, 0);

            JMenu metaMenu = new JMenu("Show metadata");

            ButtonGroup bg = new ButtonGroup();
            // Radio items for on-point metadata. The action command is the item text, and valueOf
            // relies on toString matching the constant name. Choosing the kind already selected
            // turns on-point metadata off.
            Trend.Meta.getOnPointSet().forEach((meta) -> {
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(meta.toString(), metaOnPoint == meta);
                bg.add(menuItem);
                menuItem.addActionListener((e) -> {
                    Trend.Meta selected = Trend.Meta.valueOf(e.getActionCommand());
                    if (selected != metaOnPoint) {
                        metaOnPoint = selected;
                    } else {
                        metaOnPoint = null;
                    }
                    // Both branches refresh only the main sources, recompute ranges, then notify;
                    // off-point series do not change here.
                    if (trends.size() == 1) {
                        Jas3Source dataset = trends.get(0).data.get(0);
                        dataset.update();
                        setPlotProperties();
                        dataset.replot();
                    } else {
                        trends.forEach((info) -> {
                            info.data.get(0).update();
                        });
                        setPlotProperties();
                        trends.forEach((info) -> {
                            info.data.get(0).replot();
                        });
                    }
                });
                metaMenu.add(menuItem);
            });

            metaMenu.addSeparator();

            // Off-point check boxes are disabled once two or more trends are plotted, since those
            // series are drawn only for a lone trend. A change triggers a full replot.
            Trend.Meta.getOffPointSet().forEach((meta) -> {
                JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(meta.toString(), metaOffPoint.contains(meta));
                menuItem.setEnabled(trends.size() < 2);
                menuItem.addActionListener((e) -> {
                    Trend.Meta m = Trend.Meta.valueOf(e.getActionCommand());
                    boolean wasSelected = metaOffPoint.contains(m);
                    JCheckBoxMenuItem mi = (JCheckBoxMenuItem) e.getSource();
                    boolean isSelected = mi.isSelected();
                    if (wasSelected != isSelected) {
                        if (wasSelected) {
                            metaOffPoint.remove(m);
                        } else {
                            metaOffPoint.add(m);
                        }
                        replot();
                    }
                });
                metaMenu.add(menuItem);
            });

            menu.insert(metaMenu, 0);

            return menu;
        }
    }

    /**
     * Holds an on-point metadata kind and a set of off-point kinds as a plain bean.
     */
    public static class Style {

        Trend.Meta onPoint;
        EnumSet<Trend.Meta> offPoint;

        public Style() {
        }

        public Style(Trend.Meta onPoint, EnumSet<Trend.Meta> offPoint) {
            this.onPoint = onPoint;
            this.offPoint = offPoint;
        }

        public Trend.Meta getOnPoint() {
            return onPoint;
        }

        public void setOnPoint(Trend.Meta onnPoint) {
            this.onPoint = onnPoint;
        }

        public EnumSet<Trend.Meta> getOffPoint() {
            return offPoint;
        }

        public void setOffPoint(EnumSet<Trend.Meta> offPoint) {
            this.offPoint = offPoint;
        }
    }

    /**
     * Each trend is stored by channel path, with the title only when it differs, plus its time
     * window as a compressed string. Off-point kinds are joined with '+', so {A, B} becomes "A+B"
     * once the trailing '+' is cut. Ranges are copied only when custom and are null otherwise.
     */
    Descriptor save() {
        Descriptor desc = new Descriptor();
        if (!trends.isEmpty()) {
            int n = trends.size();
            TrendDescriptor[] tds = new TrendDescriptor[n];
            for (int i = 0; i < n; i++) {
                Trend trend = trends.get(i).trend;
                TrendDescriptor td = new TrendDescriptor();
                String path = trend.getChannel().getPath();
                td.setPath(path);
                String title = trend.getChannel().getTitle();
                if (!path.equals(title)) {
                    td.setTitle(title);
                }
                td.setTimeWindow(trend.getTimeWindow().toCompressedString());
                tds[i] = td;
            }
            desc.setTrends(tds);
        }

        if (metaOnPoint != null) {
            desc.setOnPointMeta(metaOnPoint.name());
        }
        if (!metaOffPoint.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            metaOffPoint.forEach((m) -> {
                sb.append(m.name()).append("+");
            });
            desc.setOffPointMeta(sb.substring(0, sb.length() - 1));
        }

        desc.setCustomRangeT(isCustomRangeT);
        desc.setRangeT(isCustomRangeT ? Arrays.copyOf(rangeT, rangeT.length) : null);
        desc.setCustomRangeV(isCustomRangeV);
        desc.setRangeV(isCustomRangeV ? Arrays.copyOf(rangeV, rangeV.length) : null);

        return desc;
    }

    /**
     * Ranges and metadata are set before plotting so the overlay in plot() uses them. An on-point
     * entry that is absent keeps the current setting. A channel is matched by title, preferring
     * the one whose path also matches and otherwise taking the first with that title. Trends with
     * no matching channel are skipped.
     */
    void restore(Descriptor desc) {
        isCustomRangeT = desc.isCustomRangeT();
        rangeT = desc.getRangeT();
        isCustomRangeV = desc.isCustomRangeV();
        rangeV = desc.getRangeV();

        String ms = desc.getOnPointMeta();
        if (ms != null) {
            metaOnPoint = Trend.Meta.valueOf(ms);
        }
        ms = desc.getOffPointMeta();
        metaOffPoint = EnumSet.noneOf(Trend.Meta.class);
        if (ms != null) {
            String[] ss = ms.split("\\+");
            for (String s : ss) {
                metaOffPoint.add(Trend.Meta.valueOf(s));
            }
        }

        TrendDescriptor[] tds = desc.getTrends();

        if (tds != null) {
            ArrayList<Trend> trendList = new ArrayList<>(tds.length);

            ArrayList<TrendingChannel> knownChannels = plugin.getSourcesManager().getChannels();
            for (TrendDescriptor td : tds) {
                String path = td.getPath();
                String title = td.getTitle();
                TrendingChannel channel = null;
                for (TrendingChannel ch : knownChannels) {
                    if (title.equals(ch.getTitle())) {
                        if (path.equals(ch.getPath())) {
                            channel = ch;
                            break;
                        } else if (channel == null) {
                            channel = ch;
                        }
                    }
                }
                if (channel != null) {
                    Trend trend = new Trend(channel);

                    TimeWindow timeWindow = plugin.getTimeWindowSelector().getTimeWindow(td.getTimeWindow());
                    trend.setTimeWindow(timeWindow);
                    trendList.add(trend);
                }
            }

            if (!trendList.isEmpty()) {
                // Overlaid (mode 1), because replacing would reload the preferences over the
                // restored ranges and metadata. After plotting, the trends are refreshed so data
                // loads, then the page is brought forward.
                plot(trendList, 1);
                plugin.refresh(getTrends());
                toFront();
            }
        }
    }

    /**
     * Serializable snapshot of a plotter's trends, metadata selection and custom axis ranges,
     * filled by save() and read by restore().
     */
    public static class Descriptor implements Serializable {

        private TrendDescriptor[] trends;
        private String onPointMeta;
        private String offPointMeta;
        private double[] rangeT;
        private double[] rangeV;
        private boolean customRangeT;
        private boolean customRangeV;

        public boolean isCustomRangeV() {
            return customRangeV;
        }

        public void setCustomRangeV(boolean customRangeV) {
            this.customRangeV = customRangeV;
        }

        public boolean isCustomRangeT() {
            return customRangeT;
        }

        public void setCustomRangeT(boolean customRangeT) {
            this.customRangeT = customRangeT;
        }

        public double[] getRangeV() {
            return rangeV;
        }

        public void setRangeV(double[] rangeV) {
            this.rangeV = rangeV;
        }

        public double[] getRangeT() {
            return rangeT;
        }

        public void setRangeT(double[] rangeT) {
            this.rangeT = rangeT;
        }

        public String getOffPointMeta() {
            return offPointMeta;
        }

        public void setOffPointMeta(String offPointMeta) {
            this.offPointMeta = offPointMeta;
        }

        public String getOnPointMeta() {
            return onPointMeta;
        }

        public void setOnPointMeta(String onPointMeta) {
            this.onPointMeta = onPointMeta;
        }

        public TrendDescriptor[] getTrends() {
            return trends;
        }

        public void setTrends(TrendDescriptor[] trends) {
            this.trends = trends;
        }
    }

    public static class TrendDescriptor implements Serializable {

        private String path;
        private String title;
        private String timeWindow;

        public String getTimeWindow() {
            return timeWindow;
        }

        public void setTimeWindow(String timeWindow) {
            this.timeWindow = timeWindow;
        }

        /**
         * Falls back to the path, since save() stores a title only when it differs from the path.
         */
        public String getTitle() {
            return title == null ? path : title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

}
