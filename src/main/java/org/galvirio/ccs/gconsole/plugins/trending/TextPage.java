/*
 * Shows the recorded history of one or more alert channels as styled text: a header pane lists
 * each channel with a checkbox and its description, and a scrolling main pane lists timestamped
 * alert events. Channels are fetched off the event thread by SwingWorkers through fetchData, which
 * asks the REST service for the alert's description and for its events inside the page's time
 * window. Results land in the data list, which stays index-aligned with the descriptor's trends.
 * reprintHead and reprintMain rebuild both documents whenever channels, filter, enable flags, date
 * format or ordering change, and DataIteratorN merges several channels by timestamp. The nested
 * Descriptor holds every persisted setting, and save returns a clone of it with the panel layout
 * attached.
 */
package org.galvirio.ccs.gconsole.plugins.trending;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.Const;
import org.galvirio.ccs.gconsole.base.panel.DataPage;
import org.galvirio.ccs.gconsole.plugins.alert.LsstAlertPlugin;
import org.galvirio.ccs.gconsole.plugins.trending.timeselection.TimeWindow;
import org.galvirio.ccs.gconsole.services.persist.DataPanelDescriptor;
import org.galvirio.ccs.gconsole.services.persist.Persistable;
import org.galvirio.ccs.gconsole.services.rest.LsstRestService;
import org.galvirio.ccs.localdb.statusdb.server.AlertEvent;
import org.galvirio.ccs.localdb.statusdb.server.AlertInfo;

/**
 * Relies on data and descriptor.getTrends() having the same length and order, because reprintHead
 * reads data.get(i) for trend i and the enable flags are looked up by the same index.
 */
public class TextPage extends JPanel  implements Persistable, DataPage {

    /**
     * Returned by Descriptor.getCategory no matter what setCategory receives.
     */
    public final static String CATEGORY = "TextPage";

    /**
     * The descriptor is safe to get a clone from. There is no internal state
     * that will not be overwritten before saving.
     */
    private final Descriptor descriptor;

    /**
     * Cap on events kept per channel; fetchData keeps only the newest LIMIT events, so 12,500
     * events are cut to the sub-list from index 2,500 to 12,500.
     */
    private static final int LIMIT = 10 * 1000;

    /**
     * Eight channel colors, picked by channel index modulo eight, so the ninth channel (index 8)
     * reuses the first color.
     */
    private static final Color[] RAINBOW = List.of(
            new Color(0, 0, 150),
            new Color(0, 150, 0),
            new Color(170, 0, 0),
            Color.MAGENTA,
            new Color(100, 100, 100),
            new Color(200, 140, 0),
            new Color(0, 150, 150),
            new Color(205, 125, 125)).toArray(new Color[0]);

    private final LsstTrendingPlugin plugin;
    private final LsstRestService restService;

    /**
     * One Dataset per trend, in descriptor order; it is only modified in SwingWorker.done(), which
     * runs on the event thread.
     */
    private final ArrayList<Dataset> data = new ArrayList<>(1);

    private final JTextPane headPanel;
    private final DefaultStyledDocument headDoc;

    private final JTextPane mainPanel;
    private final DefaultStyledDocument mainDoc;

    private final JCheckBox filterBox;
    private final JCheckBox searchBox;

    private final JTextField filterField;
    private final JTextField searchField;

    private final JButton searchNext;

    private final JButton searchPrev;

    private final Action clearAction;
    private final Action refreshAction;

    public TextPage(Descriptor desc) {
        plugin = Console.getConsole().getSingleton(LsstTrendingPlugin.class);
        restService = plugin.getConsole().getConsoleLookup().lookup(LsstRestService.class);

        // Working on a clone means edits made through this page never reach the descriptor object
        // the caller passed in.
        descriptor = desc.clone();

        setLayout(new BorderLayout());

        headPanel = new JTextPane();
        headDoc = (DefaultStyledDocument) headPanel.getStyledDocument();
        // description panel stays at the top (where we put it).
        headPanel.setEditable(false);
        headPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        try {
            // NEVER_UPDATE keeps the caret, and so the scroll position, from following text
            // inserted by the reprint methods; carets that are not DefaultCaret are left as they
            // are.
            DefaultCaret caret = (DefaultCaret) headPanel.getCaret();
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        } catch (ClassCastException e) {
        }
        headPanel.setText(""); //initialise style
        add(headPanel, BorderLayout.NORTH);

        mainPanel = new JTextPane();
        mainDoc = (DefaultStyledDocument) mainPanel.getStyledDocument();
        mainPanel.setEditable(false);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        try {
            DefaultCaret caret = (DefaultCaret) mainPanel.getCaret();
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        } catch (ClassCastException e) {
        }
        mainPanel.setText(""); //initialise style
        add(new JScrollPane(mainPanel), BorderLayout.CENTER);

        Box buttonPanel = Box.createHorizontalBox();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        filterBox = new JCheckBox("Filter: ");
        filterBox.setSelected(descriptor.isFilter());
        buttonPanel.add(filterBox);
        filterField = new JTextField(descriptor.getFilterString());
        filterField.setEnabled(descriptor.isFilter());
        filterField.setToolTipText("Regular expression for filtering data records.");
        // Enter stores the new pattern and reprints; reprintMain compiles the field's current
        // text, not the stored string.
        filterField.addActionListener(e -> {
            descriptor.setFilterString(filterField.getText());
            reprintMain();
        });
        buttonPanel.add(filterField);
        // Toggling stores both the flag and the text, but skips the reprint when the pattern is
        // blank, since an empty regex matches every line and the output would not change.
        filterBox.addActionListener(e -> {
            boolean filterOn = filterBox.isSelected();
            filterField.setEnabled(filterOn);
            descriptor.setFilter(filterOn);
            String filterString = filterField.getText();
            descriptor.setFilterString(filterString);
            if (!filterString.isBlank()) {
                reprintMain();
            }
        });

        buttonPanel.add(Box.createRigidArea(Const.HDIM2));

        searchBox = new JCheckBox("Search: ");
        searchBox.setSelected(descriptor.isSearch());
        searchBox.setEnabled(false);
        buttonPanel.add(searchBox);
        searchField = new JTextField(descriptor.getSearchString());
        searchField.setEnabled(descriptor.isSearch());
        buttonPanel.add(searchField);
        searchNext = new JButton(new ImageIcon(Console.class.getResource("down_16.png"), "Next"));
        searchNext.setToolTipText("Next");
        searchNext.setEnabled(descriptor.isSearch());
        buttonPanel.add(searchNext);
        searchPrev = new JButton(new ImageIcon(Console.class.getResource("up_16.png"), "Previous"));
        searchPrev.setToolTipText("Previous");
        searchPrev.setEnabled(descriptor.isSearch());
        buttonPanel.add(searchPrev);
        // The search controls are enabled only when the box is checked and the field holds
        // non-blank text.
        searchBox.addActionListener(e -> {
            boolean enable = searchBox.isSelected() && !searchField.getText().isBlank();
            searchField.setEnabled(enable);
            searchNext.setEnabled(enable);
            searchPrev.setEnabled(enable);
        });

        buttonPanel.add(Box.createRigidArea(Const.HDIM2));
        JButton settingsButton = new JButton(new ImageIcon(Console.class.getResource("settings_16.png"),
                "Properties..."));
        settingsButton.setToolTipText("Properties...");
        settingsButton.addActionListener(e -> displayPropertiesDialog());
        buttonPanel.add(settingsButton);
        buttonPanel.add(Box.createHorizontalGlue());
        add(buttonPanel, BorderLayout.SOUTH);

        // Both actions start disabled and become enabled after the first channel is added
        // successfully; clear disables them again.
        clearAction = new AbstractAction("Clear") {
            @Override
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        };
        clearAction.putValue(Action.SHORT_DESCRIPTION, "Remove all channels from this page.");
        clearAction.setEnabled(false);

        refreshAction = new AbstractAction("Refresh") {
            @Override
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        };
        refreshAction.putValue(Action.SHORT_DESCRIPTION, "Refresh all channels. Do not change time window.");
        refreshAction.setEnabled(false);
    }

    /**
     * A null format makes formatTime fall back to Const.DEFAULT_DT_FORMAT.
     */
    public void setDateTimeFormat(DateTimeFormatter format) {
        descriptor.setDateTimeFormat(format);
        reprintMain();
    }

    /**
     * Returns null when no window has been stored; fetchData calls methods on the result, so a
     * window must be set before any channel is fetched.
     */
    public TimeWindow getTimeWindow() {
        String s = descriptor.getTimeWindow();
        return s == null ? null : TimeWindow.parseCompressedString(s);
    }

    /**
     * The old window is read before being overwritten so it can be compared: data is refetched
     * when the window is cleared or its time differs by equalsTime, and an equal window keeps the
     * current data.
     */
    public void setTimeWindow(TimeWindow timeWindow) {
        TimeWindow tw = getTimeWindow();
        descriptor.setTimeWindow(timeWindow == null ? null : timeWindow.toCompressedString());
        if (timeWindow == null || !timeWindow.equalsTime(tw)) {
            refresh();
        }
    }

    /**
     * Fetches in the background and appends the channel to both data and the descriptor only on
     * success, so a failed fetch reports an error and leaves the page unchanged. There is no
     * duplicate check here; contains answers whether a channel is already present.
     */
    public void add(Trend.Descriptor channel) {

        new SwingWorker<Dataset, Object>() {

            @Override
            protected Dataset doInBackground() throws Exception {
                return fetchData(channel);
            }

            @Override
            protected void done() {
                try {
                    var out = get();
                    // Appending to data and to the descriptor in the same event-thread callback
                    // keeps their indices aligned.
                    data.add(out);
                    descriptor.add(channel);
                    reprintHead();
                    reprintMain();
                    clearAction.setEnabled(true);
                    refreshAction.setEnabled(true);
                } catch (InterruptedException | ExecutionException | RuntimeException x) {
                    Console.getConsole().error("Unable to fetch trending data for "
                            + channel.getDisplayPath(), x);
                }
            }
        }.execute();
    }

    /**
     * Null trends and null enable flags leave the descriptor with no channels and the default
     * all-enabled state.
     */
    public void clear() {
        descriptor.setTrends(null);
        descriptor.setTrendEnabled(null);
        data.clear();
        headPanel.setText("");
        mainPanel.setText("");
        clearAction.setEnabled(false);
        refreshAction.setEnabled(false);
    }

    public void refresh() {
        // getTrends returns a copy, so this snapshot stays fixed and serves both for fetching and
        // for spotting later changes.
        Trend.Descriptor[] trends = getDescriptor().getTrends();

        new SwingWorker<Dataset[], Object>() {
            @Override
            protected Dataset[] doInBackground() throws Exception {
                Dataset[] out = new Dataset[trends.length];
                for (int i = 0; i < trends.length; i++) {
                    Trend.Descriptor trend = trends[i];
                    // A failing channel becomes an error Dataset (header message, no items)
                    // instead of aborting the loop, so the result array still has one entry per
                    // trend index.
                    try {
                        out[i] = fetchData(trend);
                    } catch (RuntimeException x) {
                        out[i] = new Dataset(trend, x);
                    }
                }
                return out;
            }

            @Override
            protected void done() {
                try {
                    Trend.Descriptor[] currentTrends = descriptor.getTrends();
                    // deepEquals compares the arrays element by element; if a channel was added or
                    // the page cleared during the fetch, the results no longer match the trend
                    // indices and are dropped.
                    if (!Objects.deepEquals(trends, currentTrends)) {
                        return; // The descriptor changed while the data were being
                        // collected. Discard the old data.
                    }
                    var out = get();
                    data.clear();
                    headPanel.setText("");
                    mainPanel.setText("");
                    data.addAll(Arrays.asList(out));
                    reprintHead();
                    reprintMain();
                } catch (ExecutionException | InterruptedException | CancellationException x) {
                    Console.getConsole().error("Failed to refresh trending text page", x);
                }
            }
        }
        .execute();
    }

    /**
     * Compares with equals; an empty page returns false because getTrends then yields an empty
     * array.
     */
    public boolean contains(Trend.Descriptor channel) {
        for (Trend.Descriptor t : descriptor.getTrends()) {
            if (t.equals(channel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each insert goes to position 0, so the final order from the top is Refresh, Clear, Page
     * properties..., then the menu's own entries.
     */
    @Override
    public JPopupMenu modifyPopup(JPopupMenu menu, Component component, Point point) {
        menu.insert(new AbstractAction("Page properties...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                displayPropertiesDialog();
            }
        }, 0);
        menu.insert(clearAction, 0);
        menu.insert(refreshAction, 0);

        return menu;
    }

    /**
     * Settings are written only when OK is pressed; both panes are rebuilt because ordering
     * affects how the main pane is printed.
     */
    private void displayPropertiesDialog() {
        SettingsPanel sp = new SettingsPanel();
        int out = JOptionPane.showConfirmDialog(this, sp, "Trending Text Page Properties",
                JOptionPane.OK_CANCEL_OPTION);
        if (out == JOptionPane.OK_OPTION) {
            sp.save();
            reprintHead();
            reprintMain();
        }
    }

    /**
     * Rebuilds the header: for each trend, a checkbox embedded through the component attribute of
     * the inserted text, followed by that dataset's header line. Colors are used only when there
     * is more than one trend, matching DataIteratorN; a single channel gets the default color. A
     * BadLocationException replaces the whole pane with its message.
     */
    private void reprintHead() {
        headPanel.setText("");
        int n = descriptor.getTrends().length;
        try {
            for (int i = 0; i < n; i++) {
                Trend.Descriptor trend = descriptor.getTrends()[i];
                JCheckBox cb = new JCheckBox(trend.getDisplayPath());
                Color color;
                if (n > 1) {
                    color = RAINBOW[i % RAINBOW.length];
                    cb.setForeground(color);
                } else {
                    color = null;
                }
                cb.setSelected(descriptor.isTrendEnabled(i));
                // Each checkbox writes its enable flag by index, so the order here must match data
                // and descriptor.
                cb.addActionListener(new DataSetEnabler(i, cb));
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setComponent(attrs, cb);
                headDoc.insertString(headDoc.getLength(), System.lineSeparator(), attrs);
                printHeadItem(data.get(i).header, color);
            }
        } catch (BadLocationException x) {
            headPanel.setText(x.toString());
        }
    }

    /**
     * Rebuilds the main pane from data, honoring the filter checkbox and the per-channel enable
     * flags.
     */
    private void reprintMain() {
        mainPanel.setText("");
        if (data.isEmpty()) {
            return;
        }
        Predicate<String> filter = null;
        if (filterBox.isSelected()) {
            try {
                // An invalid regex leaves filter null, so every line is shown rather than an
                // error.
                filter = Pattern.compile(filterField.getText()).asPredicate();
            } catch (PatternSyntaxException x) {
            }
        }
        // DataIterator1 handles a single enabled channel in black; every other case uses
        // DataIteratorN. For example, a single channel that is unchecked goes to DataIteratorN,
        // which skips it, so the pane stays empty.
        DataIterator it = data.size() == 1 && descriptor.isTrendEnabled(0) ? new DataIterator1() : new DataIteratorN();
        while (it.hasNext()) {
            Item item = it.next();
            // The filter is matched against toString(item), the plain text of the line: formatted
            // time, then the text pieces joined by spaces.
            if (filter != null && !filter.test(toString(item))) {
                continue;
            }
            printMainItem(item, it.getColor());
        }
    }

    /**
     * Runs on a worker thread; all failures come out as RuntimeExceptions. The path must have the
     * form agent/alerts/alertId. For "camera/alerts/Temp/High" the agent is "camera" and the alert
     * ID is "Temp/High", since everything after the second slash is kept.
     */
    private Dataset fetchData(Trend.Descriptor channel) {
        String path = channel.getPath();
        int firstSlash = path.indexOf("/");
        int secondSlash = path.indexOf("/", firstSlash + 1);
        // Requires both slashes and the text between them, slashes included, to equal "/alerts/";
        // "camera/alerts" has no second slash and is rejected.
        if (!(firstSlash >= 0 && secondSlash >= 0 && path.substring(firstSlash, secondSlash + 1).equals("/alerts/"))) {
            throw new IllegalArgumentException("Cannot handle path " + path);
        }
        String agent = path.substring(0, firstSlash);
        String alertID = path.substring(secondSlash + 1);
        TimeWindow timeWindow = getTimeWindow();
        long now = System.currentTimeMillis();
        // Both edges are computed from one "now", so the window is consistent even if the clock
        // moves between the calls.
        long begin = timeWindow.getLowerEdge(now);
        long end = timeWindow.getUpperEdge(now);
        AlertInfo.AlertInfoList alertList = restService.getAlertList(agent, begin);
        if (alertList == null) {
            throw new RuntimeException("REST server is not available.");
        }
        // An alert ID missing from the list makes orElseThrow throw NoSuchElementException, which
        // refresh turns into an error Dataset and add reports as a failed fetch.
        AlertInfo info = alertList.list.stream()
                .filter(a -> a.getAlertId().equals(alertID))
                .findAny()
                .orElseThrow();
        // Header layout: labels at indexes 0 and 2 carry no style, subsystem and ID are bold, and
        // the description uses the header's default style. Header styles come from headDoc because
        // printHeadItem inserts them there.
        Item header = new Item();
        header.text = new String[5];
        header.att = new Style[5];
        header.text[0] = "Sebsystem: ";
        header.text[1] = info.getSubsystemName();
        header.att[1] = getStyle(headDoc, StyleConstants.Bold);
        header.text[2] = "Alert ID: ";
        header.text[3] = info.getAlertId() + ". ";
        header.att[3] = getStyle(headDoc, StyleConstants.Bold);
        header.text[4] = info.getAlertDescription();
        header.att[4] = getStyle(headDoc);
        List<AlertEvent> alertEvents = restService.getAlerts(begin, end, agent + "/" + alertID);
        // Keeps the tail of the list, the newest events assuming the service returns them oldest
        // first.
        if (alertEvents.size() > LIMIT) {
            alertEvents = alertEvents.subList(alertEvents.size() - LIMIT, alertEvents.size());
        }
        List<Item> items = new ArrayList<>(alertEvents.size());
        // Each event becomes one line: alert ID, severity colored by LsstAlertPlugin.COLOR, and
        // cause. The time is kept separately and printed first by printMainItem.
        for (AlertEvent e : alertEvents) {
            Item item = new Item();
            item.time = e.getTime();
            item.text = new String[3];
            item.att = new Style[3];
            item.text[0] = info.getAlertId();
            item.text[1] = e.getSeverity().toString();
            item.att[1] = getStyle(mainDoc, LsstAlertPlugin.COLOR.get(e.getSeverity()));
            item.text[2] = e.getCause();
            items.add(item);
        }
        return new Dataset(channel, header, items);
    }

    /**
     * Uses the descriptor's format if one is set, else the console default.
     */
    private String formatTime(long millis) {
        return (descriptor.dateTimeFormat == null ? Const.DEFAULT_DT_FORMAT : descriptor.dateTimeFormat)
                .format(Instant.ofEpochMilli(millis));
    }

    /**
     * Appends one line: the time in the channel's color, then each text piece followed by a space
     * in its own style, then a line separator in the default style. Insertion positions are always
     * the current length, so location errors are ignored.
     */
    private void printMainItem(Item item, Color color) {
        try {
            mainDoc.insertString(mainDoc.getLength(), formatTime(item.time) + " ", getStyle(mainDoc, color));
            for (int i = 0; i < item.text.length; i++) {
                mainDoc.insertString(mainDoc.getLength(), item.text[i] + " ", item.att[i]);
            }
            mainDoc.insertString(mainDoc.getLength(), System.lineSeparator(), getStyle(mainDoc));
        } catch (BadLocationException e) {
        }
    }

    /**
     * Same layout as printMainItem but without the time, written to the header document.
     */
    private void printHeadItem(Item item, Color color) {
        try {
            for (int i = 0; i < item.text.length; i++) {
                headDoc.insertString(headDoc.getLength(), item.text[i] + " ", item.att[i]);
            }
            headDoc.insertString(headDoc.getLength(), System.lineSeparator(), getStyle(headDoc));
        } catch (BadLocationException e) {
        }
    }

    /**
     * Returns a style that is cached in the document by a name built from the attributes:
     * "default" for none, the attribute's toString for one, and the toStrings joined by "+" for
     * several. With no attributes this is the document's built-in default style.
     */
    private Style getStyle(StyledDocument doc, Object... att) {
        String name;
        switch (att.length) {
            case 0:
                name = "default";
                break;
            case 1:
                name = att[0].toString();
                break;
            default:
                name = String.join("+", Arrays.stream(att).map(a -> a.toString()).toList());
        }
        Style out = doc.getStyle(name);
        // The first request creates the style as a child of the default style and applies the
        // attributes; later requests with the same name reuse it unchanged, so two attribute sets
        // with the same name would share one style.
        if (out == null) {
            out = doc.addStyle(name, doc.getStyle("default"));
            for (Object a : att) {
                if (a instanceof Color color) {
                    StyleConstants.setForeground(out, color);
                } else if (a instanceof StyleConstants key) {
                    out.addAttribute(key, true);
                } else if (a instanceof List<?> pair && pair.size() == 2) {
                    Iterator<?> it = pair.iterator();
                    out.addAttribute(it.next(), it.next());
                } // else silently ignore
            }
        }
        return out;
    }

    /**
     * Plain text of a line for filtering; null text elements appear as "null", because String.join
     * prints them that way.
     */
    private String toString(Item item) {
        StringBuilder sb = new StringBuilder(formatTime(item.time));
        if (item.text != null) {
            sb.append(" ").append(String.join(" ", item.text));
        }
        return sb.toString();
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Returns a clone so the snapshot does not change with later edits, and records the current
     * panel layout in it.
     */
    @Override
    public Descriptor save() {
        Descriptor desc = getDescriptor().clone();
        DataPanelDescriptor pd = DataPanelDescriptor.get(this);
        desc.setPanel(pd);
        return desc;
    }

    @Override
    public void restore(Persistable.Descriptor d) {
        if (d instanceof Descriptor descriptor) {
        }
    }

    /**
     * Persisted page state. Empty trend arrays and all-true enable arrays are stored as null, and
     * the array getters return copies, so callers cannot change the stored arrays.
     */
    public static class Descriptor extends Persistable.Descriptor {

        private String timeWindow;
        private Trend.Descriptor[] trends;
        // if null, all channels are enabled
        private boolean[] trendEnabled;
        // if null, DEFAULT_DT_FORMAT is used.
        private DateTimeFormatter dateTimeFormat;
        private boolean filter;
        private String filterString;
        private boolean search;
        private String searchString;
        private boolean latestOnTop;
        private DataPanelDescriptor panel;

        public Descriptor() {
        }

        @Override
        public String getCategory() {
            return CATEGORY;
        }

        @Override
        public void setCategory(String category) {
            // ignore the input and maintain the static value
        }

        public String getTimeWindow() {
            return timeWindow;
        }

        public void setTimeWindow(String timeWindow) {
            this.timeWindow = timeWindow;
        }

        /**
         * Never returns null; an empty page gives an empty array.
         */
        public Trend.Descriptor[] getTrends() {
            return trends == null ? new Trend.Descriptor[0] : Arrays.copyOf(trends, trends.length);
        }

        public void setTrends(Trend.Descriptor[] trends) {
            // An empty array is normalized to null, the same as no trends.
            this.trends = trends == null || trends.length == 0 ? null : Arrays.copyOf(trends, trends.length);
        }

        /**
         * With no stored flags every trend counts as enabled, so three trends give {true, true,
         * true}.
         */
        public boolean[] getTrendEnabled() {
            if (trendEnabled == null) {
                boolean[] out = new boolean[trends == null ? 0 : trends.length];
                Arrays.fill(out, true);
                return out;
            } else {
                return Arrays.copyOf(trendEnabled, trendEnabled.length);
            }
        }

        /**
         * Only arrays with at least one false are stored: {true, false} is copied, while {true,
         * true} is stored as null. The length is not checked against the trends.
         */
        public void setTrendEnabled(boolean[] trendEnabled) {
            if (trendEnabled == null || trendEnabled.length == 0) {
                this.trendEnabled = null;
            } else {
                for (boolean b : trendEnabled) {
                    if (!b) {
                        this.trendEnabled = Arrays.copyOf(trendEnabled, trendEnabled.length);
                        return;
                    }
                }
                this.trendEnabled = null; // all true
            }
        }

        /**
         * With null flags, any index answers true, even one past the end.
         */
        public boolean isTrendEnabled(int index) {
            return trendEnabled == null ? true : trendEnabled[index];
        }

        /**
         * Disabling from the all-enabled state builds the full array, for example index 1 of three
         * trends gives {true, false, true}. Re-enabling index 1 restores all true, and the array
         * goes back to null. Disabling from the null state needs trends to be set.
         */
        public void setTrendEnabled(int index, boolean b) {
            if (trendEnabled == null) {
                if (!b) {
                    // Ignore setting true to a trend because that is already true
                    trendEnabled = new boolean[trends.length];
                    for (int i = 0; i < trends.length; i++) {
                        trendEnabled[i] = i != index;
                    }
                }
            } else {
                trendEnabled[index] = b;
                if (b) {
                    // The array may become unnecessary
                    for (int i = 0; i < trendEnabled.length; i++) {
                        if (!trendEnabled[i]) {
                            return;
                        }
                    }
                    trendEnabled = null;
                }
            }
        }

        public DateTimeFormatter getDateTimeFormat() {
            return dateTimeFormat;
        }

        public void setDateTimeFormat(DateTimeFormatter dateTimeFormat) {
            this.dateTimeFormat = dateTimeFormat;
        }

        public DataPanelDescriptor getPanel() {
            return panel;
        }

        public void setPanel(DataPanelDescriptor panel) {
            this.panel = panel;
        }

        public String getSearchString() {
            return searchString == null ? "" : searchString;
        }

        public void setSearchString(String searchString) {
            this.searchString = (searchString == null || searchString.isBlank() ? null : searchString);
        }

        public boolean isSearch() {
            return search;
        }

        public void setSearch(boolean search) {
            this.search = search;
        }

        public String getFilterString() {
            return filterString == null ? "" : filterString;
        }

        public void setFilterString(String filterString) {
            this.filterString = (filterString == null || filterString.isBlank() ? null : filterString);
        }

        public boolean isFilter() {
            return filter;
        }

        public void setFilter(boolean filter) {
            this.filter = filter;
        }

        public boolean isLatestOnTop() {
            return latestOnTop;
        }

        public void setLatestOnTop(boolean latestOnTop) {
            this.latestOnTop = latestOnTop;
        }

        /**
         * Appends a trend and grows the enable flags in step when they exist, with the new trend
         * enabled; null flags stay null, which already means enabled.
         */
        void add(Trend.Descriptor trend) {
            if (trends == null) {
                trends = new Trend.Descriptor[]{trend};
            } else {
                int n = trends.length;
                trends = Arrays.copyOf(trends, n + 1);
                trends[n] = trend;
                if (trendEnabled != null) {
                    trendEnabled = Arrays.copyOf(trendEnabled, n + 1);
                    trendEnabled[n] = true;
                }
            }
        }

        /**
         * Copies the arrays and clones the panel, so the clone can be edited without touching this
         * descriptor; Trend.Descriptor elements and the formatter are shared.
         */
        @Override
        public Descriptor clone() {
            Descriptor clone = (Descriptor) super.clone();
            if (trends != null) {
                int n = trends.length;
                clone.trends = Arrays.copyOf(trends, n);
                if (trendEnabled != null) {
                    // The flags are copied to the trends' length.
                    clone.trendEnabled = Arrays.copyOf(trendEnabled, n);
                }
            }
            if (panel != null) {
                clone.panel = panel.clone();
            }
            return clone;
        }
    }

    /**
     * One printable line. text and att are parallel arrays, since the print methods style text[i]
     * with att[i], so att must be at least as long as text. time is printed only in the main pane.
     */
    private static class Item {

        long time;
        // elements can be null
        String[] text;
        // elements can be null
        Style[] att;

        Item() {
        }

        Item(long time, String[] text, Style[] att) {
            this.time = time;
            this.text = text;
            this.att = att;
        }

        /**
         * These constructors stamp the item with the current time.
         */
        Item(String[] text, Style[] att) {
            this(System.currentTimeMillis(), text, att);
        }

        Item(String text, Style att) {
            this(System.currentTimeMillis(), new String[]{text}, new Style[]{att});
        }
    }

    /**
     * A dataset is all data for a single Trend.
     */
    private class Dataset implements Iterable<Item> {

        /**
         * header is printed in the head pane; items are printed in time order in the main pane.
         */
        final Trend.Descriptor trend;
        Item header;
        List<Item> items;

        Dataset(Trend.Descriptor trend, Item header, List<Item> items) {
            this.trend = trend;
            this.header = header;
            this.items = items;
        }

        /**
         * Error dataset: the header shows the channel path and the exception text in red, and it
         * has no items, so it adds nothing to the main pane.
         */
        Dataset(Trend.Descriptor trend, Exception x) {
            this.trend = trend;
            this.header = new Item(new String[]{trend.getDisplayPath(), x.toString()},
                    new Style[]{getStyle(headDoc), getStyle(headDoc, Color.RED)});
            this.items = new ArrayList<>();
        }

        /**
         * The direction is read when the iterator is created, so reprintMain picks up a changed
         * setting because it builds new iterators each time. Newest-first wraps an iterator placed
         * at the end of the list and swaps next with previous; index queries and changes through
         * the iterator are not supported.
         */
        @Override
        public ListIterator<Item> iterator() {
            return descriptor.isLatestOnTop() ? new ListIterator<>() {
                ListIterator<Item> delegate = items.listIterator(items.size());

                @Override
                public boolean hasNext() {
                    return delegate.hasPrevious();
                }

                @Override
                public Item next() {
                    return delegate.previous();
                }

                @Override
                public boolean hasPrevious() {
                    return delegate.hasNext();
                }

                @Override
                public Item previous() {
                    return delegate.next();
                }

                @Override
                public int nextIndex() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public int previousIndex() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void set(Item e) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void add(Item e) {
                    throw new UnsupportedOperationException();
                }

            } : items.listIterator();
        }
    }

    /**
     * getIndex is the dataset index of the item last returned, and getColor is the color its time
     * is printed in.
     */
    private interface DataIterator extends Iterator<Item> {

        int getIndex();

        Color getColor();
    }

    /**
     * Walks the single dataset in the direction its iterator gives, printing every time in black.
     */
    private class DataIterator1 implements DataIterator {

        private final ListIterator<Item> it;

        DataIterator1() {
            it = data.get(0).iterator();
        }

        @Override
        public int getIndex() {
            return 0;
        }

        @Override
        public Color getColor() {
            return Color.BLACK;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Item next() {
            return it.next();
        }
    }

    /**
     * Merges the enabled datasets by timestamp. head maps the time of each source's next item to
     * the sources waiting at that time; taking the first key always yields the earliest line, or
     * the latest in newest-first mode. With times {1,5} and {3}, the lines come out 1, 3, 5.
     */
    private class DataIteratorN implements DataIterator {

        private boolean empty;
        private int index = -1;
        /**
         * The key order must match the direction of the dataset iterators, otherwise the merge
         * would not be sorted.
         */
        private final TreeMap<Long, LinkedList<DSIterator>> head = descriptor.isLatestOnTop() ? new TreeMap<>(Comparator.reverseOrder()) : new TreeMap<>();

        DataIteratorN() {
            for (int i = 0; i < data.size(); i++) {
                // Reads the raw flag array, where null means every dataset is enabled; datasets
                // that are disabled or have no items are never added.
                if (descriptor.trendEnabled == null || descriptor.trendEnabled[i]) {
                    ListIterator<Item> it = data.get(i).iterator();
                    if (it.hasNext()) {
                        DSIterator dsi = new DSIterator(it, i);
                        add(dsi);
                    }
                }
            }
            empty = head.isEmpty();
        }

        @Override
        public boolean hasNext() {
            return !empty;
        }

        @Override
        public Item next() {
            if (empty) {
                throw new NoSuchElementException();
            }
            // Ties are served in queue order; on the first round lower channel indexes were queued
            // first, so at equal times they print first. The list goes back into the map only
            // while sources remain at that time.
            var e = head.pollFirstEntry();
            LinkedList<DSIterator> list = e.getValue();
            DSIterator it = list.poll();
            if (!list.isEmpty()) {
                head.put(e.getKey(), list);
            }
            Item out = it.next();
            // A source with more items is filed again under its next item's time; when it runs
            // out, the merge ends only if no other source remains.
            if (it.hasNext()) {
                add(it);
            } else {
                empty = head.isEmpty();
            }
            // Remembered so getColor can color the line by its source channel.
            index = it.getIndex();
            return out;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public Color getColor() {
            return RAINBOW[getIndex() % RAINBOW.length];
        }

        /**
         * Reads the next item's time by stepping forward and back, leaving the position unchanged;
         * this also works for newest-first iterators, whose previous moves the wrapped iterator
         * forward.
         */
        private void add(DSIterator it) {
            long time = it.next().time;
            it.previous();
            head.computeIfAbsent(time, t -> new LinkedList<>()).add(it);
        }

        /**
         * Pairs a dataset iterator with its dataset index so merged items can be traced back to
         * their channel.
         */
        private static class DSIterator {

            private final ListIterator<Item> it;
            private final int index;

            DSIterator(ListIterator<Item> it, int index) {
                this.it = it;
                this.index = index;
            }

            Item next() {
                return it.next();
            }

            Item previous() {
                return it.previous();
            }

            boolean hasNext() {
                return it.hasNext();
            }

            int getIndex() {
                return index;
            }
        }
    }

    /**
     * Writes the checkbox state to the descriptor's flag at the same index and rebuilds only the
     * main pane; the header checkbox already shows the new state.
     */
    private class DataSetEnabler implements ActionListener {

        final int index;
        final JCheckBox checkBox;

        DataSetEnabler(int index, JCheckBox checkBox) {
            this.index = index;
            this.checkBox = checkBox;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getDescriptor().setTrendEnabled(index, checkBox.isSelected());
            reprintMain();
        }
    }

    /**
     * Edits only the newest-first ordering option.
     */
    private class SettingsPanel extends JPanel {

        private final JCheckBox latestOnTopBox;

        SettingsPanel() {
            setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            Box root = Box.createVerticalBox();
            add(root);
            latestOnTopBox = new JCheckBox("Display records in reverse chronological order.");
            latestOnTopBox.setSelected(TextPage.this.descriptor.isLatestOnTop());
            root.add(latestOnTopBox);
            root.add(Box.createVerticalGlue());
        }

        /**
         * Called only after OK, so Cancel leaves the descriptor unchanged.
         */
        void save() {
            TextPage.this.descriptor.setLatestOnTop(latestOnTopBox.isSelected());
        }
    }

}
