/*
 * Tests the trending plugin: plots of recorded channel data fetched through LsstRestService,
 * restoring a saved plot descriptor, alert channels shown as text, TimeWindow arithmetic and
 * parsing, and TrendPlotter's automatic value range. show opens a channel over HOUR on the Swing
 * thread, either in a new page or added to the current one, according to the add flag. HOUR is the
 * second preset time window and also the selector's fallback for an unknown name. Tests that need
 * recorded data or alerts first poll the REST service until the test console's agents have
 * produced them.
 */
package org.galvirio.ccs.gconsole.plugins.trending;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.freehep.jas.plugin.plotter.DefaultPage;
import org.freehep.jas.plugin.plotter.JAS3Plot;
import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.plugins.trending.timeselection.TimeWindow;
import org.galvirio.ccs.gconsole.plugins.trending.timeselection.TimeWindowSelector;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.galvirio.ccs.gconsole.services.rest.LsstRestService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TrendingTest {

    private static final TimeWindow HOUR = TimeWindowSelector.PRESETS.get(1);

    private static LsstTrendingPlugin plugin() throws Exception {
        return TestConsole.get().getSingleton(LsstTrendingPlugin.class);
    }

    private static Component show(String path, boolean add) throws Exception {
        LsstTrendingPlugin plugin = plugin();
        AtomicReference<Component> page = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> page.set(plugin.show(new TrendingChannel(path, path), HOUR, add)));
        return page.get();
    }

    @Test
    public void dataChannelPlotsRecordedValues() throws Exception {
        LsstRestService rest = TestConsole.get().getConsoleLookup().lookup(LsstRestService.class);
        // Waits until at least two points of power/main/load are recorded, so the plot has a
        // series to draw.
        assertTrue(TestConsole.waitFor(10, () -> rest.getData("power/main/load", 0, Long.MAX_VALUE, 10).getTime().length > 1));
        DefaultPage page = (DefaultPage) show("power/main/load", false);
        TrendPlotter plotter = (TrendPlotter) page.currentRegion().currentPlot();
        // The trend's data arrives asynchronously, so both a non-null value and at least two time
        // points are awaited.
        assertTrue(TestConsole.waitFor(10, () -> plotter.getTrends().get(0).getData() != null
                && plotter.getTrends().get(0).getData().getTime().length > 1));
        JAS3Plot plot = TestConsole.find(page, JAS3Plot.class, p -> true);
        assertEquals("power/main/load", plot.getTitle());
        assertEquals(1, plot.getNumberOfDataSources());
    }

    @Test
    public void restoredPlotKeepsItsValueRange() throws Exception {
        LsstTrendingPlugin plugin = plugin();
        LsstRestService rest = TestConsole.get().getConsoleLookup().lookup(LsstRestService.class);
        assertTrue(TestConsole.waitFor(10, () -> rest.getChannels().contains("power/main/load")));
        // A descriptor as persistence would hold it: one trend over HOUR in compressed form, with
        // a user-set vertical range of -5 to 5.
        TrendPlotter.TrendDescriptor trend = new TrendPlotter.TrendDescriptor();
        trend.setPath("power/main/load");
        trend.setTimeWindow(HOUR.toCompressedString());
        TrendPlotter.Descriptor saved = new TrendPlotter.Descriptor();
        saved.setTrends(new TrendPlotter.TrendDescriptor[]{trend});
        saved.setCustomRangeV(true);
        saved.setRangeV(new double[]{-5, 5});
        SwingUtilities.invokeAndWait(() -> {
            plugin.restorePage(saved);
            List<Component> pages = Console.getConsole().getPanelManager().getPanels();
            // restorePage adds a page, so the last panel is taken as the restored one. Its y axis
            // must show the saved range, and save() must still report the range as custom.
            TrendPlotter plotter = (TrendPlotter) ((DefaultPage) pages.get(pages.size() - 1)).currentRegion().currentPlot();
            assertTrue(plotter.save().isCustomRangeV());
            JAS3Plot plot = TestConsole.find(plotter.viewable(), JAS3Plot.class, p -> true);
            assertEquals(-5, plot.getYAxis().getMin(), 1e-9);
            assertEquals(5, plot.getYAxis().getMax(), 1e-9);
        });
    }

    @Test
    public void alertChannelsListEventsMergedByTime() throws Exception {
        CommandSender sender = TestConsole.get().getSingleton(CommandService.class).getSender();
        for (String args : new String[]{"Trend/A WARNING first", "Trend/B ALARM second", "Trend/A ALARM third"}) {
            // Raises three alerts on thermal, two on Trend/A and one on Trend/B. The short sleeps
            // give them distinct times in raise order.
            sender.send("thermal", "raiseAlert", "--withLock " + args);
            Thread.sleep(50);
        }
        LsstRestService rest = TestConsole.get().getConsoleLookup().lookup(LsstRestService.class);
        // Alerts are queried by agent plus alert id, and two entries means both Trend/A alerts are
        // recorded.
        assertTrue(TestConsole.waitFor(10, () -> rest.getAlerts(0, Long.MAX_VALUE, "thermal/Trend/A").size() == 2));
        Component page = show("thermal/alerts/Trend/A", false);
        // Trend/B is added to Trend/A's page, so one text pane there holds events from both
        // channels.
        show("thermal/alerts/Trend/B", true);
        assertTrue(TestConsole.waitFor(10, () -> {
            JTextPane m = TestConsole.find(page, JTextPane.class, p -> TestConsole.text(p).contains("second"));
            return m != null;
        }));
        String text = TestConsole.text(TestConsole.find(page, JTextPane.class, p -> TestConsole.text(p).contains("second")));
        // first, second and third appear in raise order although they come from two channels,
        // which shows the events are merged by time.
        assertTrue(text, text.indexOf("first") < text.indexOf("second") && text.indexOf("second") < text.indexOf("third"));
        assertTrue(text.contains("ALARM"));
    }

    @Test
    public void timeWindowsAreRelativeOrFixedAndRoundTrip() {
        // A relative window stores offsets from now. With now at 1,000,000 ms the lower edge is
        // 1,000,000 - 3,600,000 = -2,600,000 and the upper edge is now.
        TimeWindow relative = new TimeWindow("Last hour", -3600_000, 0, true);
        assertEquals(1000_000 - 3600_000, relative.getLowerEdge(1000_000));
        assertEquals(1000_000, relative.getUpperEdge(1000_000));
        TimeWindow fixed = new TimeWindow("Day", 5, 10, false);
        // A fixed window returns its stored edges whatever now is.
        assertEquals(5, fixed.getLowerEdge(1000_000));
        // The compressed string parses back to a window with the same times, and that window
        // differs from the fixed one.
        TimeWindow back = TimeWindow.parseCompressedString(relative.toCompressedString());
        assertTrue(back.equalsTime(relative));
        assertFalse(back.equalsTime(fixed));
        try {
            // A string that does not parse as a time window must raise IllegalArgumentException.
            TimeWindow.parseCompressedString("Last hour|1|2|X");
            fail();
        } catch (IllegalArgumentException x) {
            // not a time window
        }
        assertEquals(HOUR, new TimeWindowSelector().getTimeWindow("garbage"));
    }

    /**
     * data gives one point per value, one second apart, starting at 1,000,000 ms, with two empty
     * maps.
     */
    private static TrendData data(double... values) {
        long[] t = new long[values.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = 1000_000 + i * 1000;
        }
        return new TrendData(t, values, Map.of(), Map.of());
    }

    @Test
    public void valueRangeIsPaddedUnlessTheUserSetsIt() throws Exception {
        LsstTrendingPlugin plugin = plugin();
        SwingUtilities.invokeAndWait(() -> {
            TrendPlotter plotter = new TrendPlotter(plugin);
            JAS3Plot plot = TestConsole.find(plotter.viewable(), JAS3Plot.class, p -> true);
            Trend trend = new Trend(new TrendingChannel("a/x", "a/x"));
            plotter.plot(trend, 0);
            trend.setData(data(10, 20, 15), new long[]{1000_000, 1002_000});
            // The values 10 to 20 span 10, and the axis is padded by 5% of the span, 0.5, on each
            // side, giving 9.5 to 20.5. The x axis starts at 1000, the first time of 1,000,000 ms
            // divided by 1000.
            assertEquals(9.5, plot.getYAxis().getMin(), 1e-9);
            assertEquals(20.5, plot.getYAxis().getMax(), 1e-9);
            assertEquals(1000., plot.getXAxis().getMin(), 1e-9);

            trend.setData(data(-4, -4), new long[]{1000_000, 1001_000});
            // A flat series at -4 has no span, so each side is padded by the value's magnitude, 4,
            // giving -8 to 0.
            assertEquals(-8, plot.getYAxis().getMin(), 1e-9);
            assertEquals(0, plot.getYAxis().getMax(), 1e-9);

            // A range the user set survives new data and overlays.
            plot.getYAxis().setRange(-100, 100);
            Trend other = new Trend(new TrendingChannel("a/y", "a/y"));
            // The overlay at index 1 comes after the first trend in getTrends, and it must not
            // reset the user's range.
            plotter.plot(other, 1);
            other.setData(data(1, 2), new long[]{1000_000, 1001_000});
            assertEquals(-100, plot.getYAxis().getMin(), 1e-9);
            assertEquals(List.of(trend, other), plotter.getTrends());
        });
    }
}
