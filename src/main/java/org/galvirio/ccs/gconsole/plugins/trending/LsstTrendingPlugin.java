/*
 * Registers itself as the console's trending service and adds a Trending menu item. Each chosen
 * channel goes through show: a path of the form agent/alerts/... goes to a text page, any other
 * path becomes a Trend plotted by a TrendPlotter, and refresh then fetches its data off the event
 * thread. lastPlotter and lastTextPage remember the latest page of each kind so later channels can
 * be added to it. savePage and restorePage turn those pages into descriptors and back.
 */
package org.galvirio.ccs.gconsole.plugins.trending;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.freehep.jas.services.PlotFactory;
import org.freehep.jas.services.PlotPage;
import org.galvirio.ccs.gconsole.Plugin;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.base.panel.PanelType;
import org.galvirio.ccs.gconsole.plugins.trending.timeselection.TimeWindow;
import org.galvirio.ccs.gconsole.plugins.trending.timeselection.TimeWindowSelector;
import org.galvirio.ccs.gconsole.services.persist.PersistenceService;
import org.galvirio.ccs.gconsole.services.rest.LsstRestService;

/**
 * Shows channels' histories from the status database: a data channel is plotted in a
 * TrendPlotter page, an "agent/alerts/ID" channel is listed in a TextPage. With "Add to current
 * page", the channel joins the last page of its kind.
 */
@Plugin(name = "LSST Trending Plugin", id = "trending",
        description = "Plots the history of channels and lists the history of alerts.")
public class LsstTrendingPlugin extends ConsolePlugin implements TrendingService {

    /**
     * One segment without a slash, then "/alerts/", then at least one character: "a/alerts/x"
     * matches, while "a/b/alerts/x" and "a/alerts/" do not.
     */
    private static final Pattern ALERT = Pattern.compile("[^/]+/alerts/.+");
    /**
     * Number of bins asked of the REST service on each fetch.
     */
    private static final int BINS = 500;
    private final TrendingPreferences preferences = new TrendingPreferences();
    private final TimeWindowSelector timeWindowSelector = new TimeWindowSelector();
    private TrendingSourcesManager sourcesManager;
    /**
     * Targets of "Add to current page": the plotter must still report itself active, and the text
     * page must be open in the panel manager.
     */
    private TrendPlotter lastPlotter;
    private TextPage lastTextPage;

    @Override
    public void initialize() {
        // The REST service is looked up once here for the channel list; refresh looks it up again
        // on each call.
        sourcesManager = new TrendingSourcesManager(getConsole().getConsoleLookup().lookup(LsstRestService.class));
        // Puts the plugin in the console lookup so other code can find it as a TrendingService.
        getConsole().addToLookup(this);
        getServices().addMenu(new AbstractAction("Trending...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                choose();
            }
        }, "400: CCS Tools :-1:5");
    }

    private void choose() {
        // The channel list is fetched each time the dialog is built, so it reflects the server at
        // that moment.
        JList<TrendingChannel> list = new JList<>(sourcesManager.getChannels().toArray(TrendingChannel[]::new));
        JCheckBox add = new JCheckBox("Add to current page");
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(5, 5));
        // The same selector is reused by every dialog, so the last chosen window stays selected
        // and is also the window show(String...) uses.
        south.add(timeWindowSelector, BorderLayout.WEST);
        south.add(add, BorderLayout.EAST);
        panel.add(south, BorderLayout.SOUTH);
        if (JOptionPane.showConfirmDialog(getConsole().getWindow(), panel, "Trending", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Every selected channel gets the same window and add flag; with the flag off each
            // channel opens its own page.
            for (TrendingChannel channel : list.getSelectedValuesList()) {
                show(channel, timeWindowSelector.getTimeWindow(), add.isSelected());
            }
        }
    }

    @Override
    public void show(String... path) {
        // The parts are joined with slashes and the result also serves as the title, e.g.
        // ("thermal", "main/temperature") gives "thermal/main/temperature".
        String p = String.join("/", path);
        show(new TrendingChannel(p, p), timeWindowSelector.getTimeWindow(), false);
    }

    /**
     * Shows the channel's history over the time window, in a new page or added to the last page of
     * its kind.
     *
     * @return the page's component
     */
    public Component show(TrendingChannel channel, TimeWindow window, boolean addToCurrent) {
        if (ALERT.matcher(channel.getPath()).matches()) {
            // A new text page is made when adding is off or the last one is no longer open; its
            // descriptor stores the window compressed, e.g. the last-hour preset gives "Last
            // hour|-3600000|0|R". When adding to an open page, the window passed here is not used.
            if (!addToCurrent || !isOpen(lastTextPage)) {
                TextPage.Descriptor d = new TextPage.Descriptor();
                d.setTimeWindow(window.toCompressedString());
                lastTextPage = new TextPage(d);
                open(lastTextPage, channel.getTitle());
            }
            // Only the channel's path is set on the descriptor; its title and the window given
            // here are not.
            lastTextPage.add(new Trend.Descriptor(channel.getPath()));
            return lastTextPage;
        }
        Trend trend = new Trend(channel);
        trend.setTimeWindow(window);
        // Adding needs a plotter that is still active; otherwise a new plot page is opened, and
        // plot gets 0 there instead of 1.
        if (addToCurrent && lastPlotter != null && lastPlotter.isActive()) {
            lastPlotter.plot(trend, 1);
        } else {
            openPlotter(channel.getTitle()).plot(trend, 0);
        }
        // The fetch starts only after the trend has been handed to a plotter.
        refresh(List.of(trend));
        // After either branch lastPlotter is the plotter just used, so this is the page the trend
        // went to.
        return (Component) lastPlotter.getRegion().getPage();
    }

    /** Opens a plot page with a new plotter. */
    private TrendPlotter openPlotter(String title) {
        PlotPage page = getPlotFactory().createPage(title);
        lastPlotter = new TrendPlotter(this);
        // The plotter is shown in the page's current region and then given that region, through
        // which show returns the page and savePage finds the plotter.
        page.currentRegion().showPlot(lastPlotter);
        lastPlotter.setRegion(page.currentRegion());
        open((Component) page, title);
        return lastPlotter;
    }

    @Override
    public Serializable savePage(Component page) {
        // Only text pages and plot pages whose current plot is a TrendPlotter are saved; any other
        // page gives null.
        if (page instanceof TextPage) {
            return ((TextPage) page).save();
        } else if (page instanceof PlotPage && ((PlotPage) page).currentRegion().currentPlot() instanceof TrendPlotter) {
            return ((TrendPlotter) ((PlotPage) page).currentRegion().currentPlot()).save();
        }
        return null;
    }

    @Override
    public void restorePage(Serializable descriptor) {
        if (descriptor instanceof TextPage.Descriptor) {
            // The persistence service builds the page from the descriptor; its title comes from
            // the first trend, or "Alerts" if there is none.
            TextPage page = (TextPage) PersistenceService.getService().make((TextPage.Descriptor) descriptor);
            Trend.Descriptor[] trends = page.getDescriptor().getTrends();
            open(page, trends.length == 0 ? "Alerts" : trends[0].getDisplayPath());
            lastTextPage = page;
            // The restored page becomes the target for adding alerts and fetches its data at once.
            page.refresh();
        } else if (descriptor instanceof TrendPlotter.Descriptor) {
            TrendPlotter.Descriptor d = (TrendPlotter.Descriptor) descriptor;
            // A descriptor with null trends gets the title "Trending"; otherwise the first trend's
            // title is used.
            openPlotter(d.getTrends() == null ? "Trending" : d.getTrends()[0].getTitle()).restore(d);
        }
    }

    private boolean isOpen(Component page) {
        // Open only when the panel manager reports Panel.OPEN as Boolean.TRUE; a null or any other
        // value counts as closed.
        return page != null && Boolean.TRUE.equals(getConsole().getPanelManager().get(page, Panel.OPEN));
    }

    private void open(Component page, String title) {
        Map<Panel, Object> state = new EnumMap<>(Panel.class);
        state.put(Panel.TYPE, PanelType.DATA);
        state.put(Panel.TITLE, title);
        getConsole().getPanelManager().open(page, state);
    }

    /** Fetches the trends' data for their time windows, in the background. */
    public void refresh(List<Trend> trends) {
        LsstRestService rest = getConsole().getConsoleLookup().lookup(LsstRestService.class);
        for (Trend trend : trends) {
            // Lets the trend's plotter react before the fetch starts.
            trend.onRefreshRequest();
            // The edges are computed once now, so a relative window fixes its range when the
            // request is made: the last hour at now = 7,200,000 ms gives [3,600,000, 7,200,000].
            // The same array is later passed to setData with the result.
            long now = System.currentTimeMillis();
            long[] range = {trend.getTimeWindow().getLowerEdge(now), trend.getTimeWindow().getUpperEdge(now)};
            // One SwingWorker per trend: the REST call runs on a background thread, and done runs
            // on the event thread to hand over the result.
            new SwingWorker<TrendData, Object>() {
                @Override
                protected TrendData doInBackground() {
                    return rest.getData(trend.getChannel().getPath(), range[0], range[1], BINS);
                }

                @Override
                protected void done() {
                    try {
                        trend.setData(get(), range);
                    } catch (Exception x) {
                        getConsole().error("Unable to fetch trending data for " + trend.getChannel().getPath(), x);
                        trend.setData(null, range);
                    }
                }
            }.execute();
        }
    }

    public PlotFactory getPlotFactory() {
        // Looked up on every call rather than cached.
        return getConsole().getConsoleLookup().lookup(PlotFactory.class);
    }

    public TrendingPreferences getPreferences() {
        return preferences;
    }

    public TrendingSourcesManager getSourcesManager() {
        return sourcesManager;
    }

    public TimeWindowSelector getTimeWindowSelector() {
        return timeWindowSelector;
    }
}
