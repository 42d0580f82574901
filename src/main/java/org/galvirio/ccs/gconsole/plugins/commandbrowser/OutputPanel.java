/*
 * Shows a scrolling, read-only log of commands sent from the command browser, each followed by its
 * live status, timing and result. Callers send work through addCommand, which returns a record id,
 * and later pass that id to addAck and addResponse; each Record rewrites its own span of the
 * styled document, using Position markers that follow later edits. A "> " prompt sits at the end
 * of the text only while no command is waiting for a response. Clicking a record or moving with
 * the arrow keys highlights its command line and loads that command back into the Browser. The
 * font size is the only state kept by save and restore.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.freehep.swing.popup.HasPopupItems;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.gconsole.agent.command.CommandCode;
import org.galvirio.ccs.gconsole.agent.command.CommandHandle;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.persist.Savable;

/**
 * Lives on the Swing event thread like any text pane, and the document, records and
 * currentCommands are used without locking, so all public methods are expected to be called on
 * that thread.
 */
public final class OutputPanel extends JTextPane implements Savable, HasPopupItems {


    /**
     * Written at the end of the document whenever nothing is in flight, and also before each
     * command; togglePrompt removes exactly PROMPT.length() characters, so changing this string
     * needs no other edits.
     */
    public static final String PROMPT = "> ";

    /**
     * Looked up once at construction; each Record.add asks it whether to show ack and total timing
     * for that command.
     */
    private final LsstCommandBrowserPlugin plugin
            = Console.getConsole().getSingleton(LsstCommandBrowserPlugin.class);
    private final Browser browser;
    /**
     * Held oldest first, which is the same order as the text; selectRelative relies on that order
     * for Up and Down.
     */
    private final LinkedList<Record> records = new LinkedList<>();
    private final int MAX_RECORDS = 100;
    /**
     * Bumped by every Record constructor, so ids keep rising and are never reused, even after
     * Clear.
     */
    long recordID = 0;
    /**
     * Ids of commands that have been added but not yet answered; the prompt is shown exactly when
     * this set is empty.
     */
    private final Set<Long> currentCommands = new HashSet<>();
    /**
     * Parent style of attPlane, attCom, attTime and attRed, so setting its font size in
     * setFontSize reaches all of them through style resolution.
     */
    private final Style attBase;
    private final Style attPlane;
    private final Style attCom;
    private final Style attTime;
    private final Style attRed;
    private final Action actClear;
    private final Action actFontLarger;
    private final Action actFontSmaller;
    /**
     * An empty anonymous CommandHandle, used only for its shorten method on long error text.
     */
    private final CommandHandle util = new CommandHandle() {
    };
    /**
     * Holds the persisted font size; setFontSize updates it, and restore may replace it with a
     * saved instance.
     */
    private Descriptor descriptor = new Descriptor();
    private final Highlighter.HighlightPainter selectionPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 255, 200));
    /**
     * Handle returned by the highlighter, kept so that the previous selection highlight can be
     * removed before a new one is drawn.
     */
    private Object selectionTag;
    private Record selectedRecord;

    public OutputPanel(Browser browser) {
        this.browser = browser;
        setEditable(false);
        // Style 15 matches the default font size in Descriptor, so an unrestored panel and a fresh
        // descriptor agree.
        setCaretPosition(0);
        StyledDocument doc = getStyledDocument();

        Style def = StyleContext.getDefaultStyleContext().
                getStyle(StyleContext.DEFAULT_STYLE);
        attBase = doc.addStyle("attBase", def);
        StyleConstants.setFontSize(attBase, 15);

        attPlane = doc.addStyle("attPlane", attBase);
        StyleConstants.setFontFamily(attPlane, Font.MONOSPACED);

        attCom = doc.addStyle("attCom", attBase);
        StyleConstants.setFontFamily(attCom, Font.MONOSPACED);
        StyleConstants.setBold(attCom, true);
        StyleConstants.setForeground(attCom, new Color(0, 0, 100));

        attTime = doc.addStyle("attTime", attBase);
        StyleConstants.setForeground(attTime, new Color(110, 110, 110));

        attRed = doc.addStyle("attRed", attBase);
        StyleConstants.setForeground(attRed, Color.red);

        String name = "Clear";
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.ALT_DOWN_MASK);
        actClear = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                StyledDocument doc = getStyledDocument();
                try {
                    // Wipes the whole document, including the prompt and any embedded buttons.
                    // currentCommands is left as it is, so a later ack or response for an earlier
                    // id finds no record and only affects prompt toggling.
                    doc.remove(0, doc.getLength());
                } catch (BadLocationException ex) {
                }
                records.clear();
            }
        };
        actClear.putValue(Action.ACCELERATOR_KEY, ks);
        // Bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Alt+C, Alt+= and Alt+- also work when
        // focus is on a child component inside this pane.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(ks, name);
        getActionMap().put(name, actClear);

        name = "Larger";
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.ALT_DOWN_MASK);
        actFontLarger = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Steps one point at a time from the current base size, for example 15 to 16;
                // Smaller stops at 6, since it only acts when the size is above 6.
                int fs = StyleConstants.getFontSize(attBase);
                setFontSize(fs + 1);
            }
        };
        actFontLarger.putValue(Action.ACCELERATOR_KEY, ks);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(ks, name);
        getActionMap().put(name, actFontLarger);

        name = "Smaller";
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK);
        actFontSmaller = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int fs = StyleConstants.getFontSize(attBase);
                if (fs > 6) {
                    setFontSize(fs - 1);
                }
            }
        };
        actFontSmaller.putValue(Action.ACCELERATOR_KEY, ks);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(ks, name);
        getActionMap().put(name, actFontSmaller);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Requiring no modifier keys means shift-click and ctrl-click keep their usual
                // text-selection behaviour and do not pick a record.
                if (SwingUtilities.isLeftMouseButton(e)
                        && e.getModifiersEx() == 0) {
                    Record record = findRecord(e.getPoint());
                    if (record != null) {
                        onSelection(record);
                    }
                }
            }
        });

        // Up and Down move the record selection, but only while the pane itself has focus, so
        // these keys are not taken from other fields.
        getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPrevious");
        getActionMap().put("selectPrevious", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectRelative(-1);
            }
        });

        getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNext");
        getActionMap().put("selectNext", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectRelative(+1);
            }
        });

        Action deselect = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSelection(null);
            }
        };
        // Both Left and Right clear the selection and remove the highlight without changing the
        // Browser's command.
        getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "deselect");
        getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "deselect");
        getActionMap().put("deselect", deselect);

        // Starts idle, so the prompt is shown before any command has been sent.
        togglePrompt(true);

    }

    /**
     * Appends a new record and returns its id, which the caller must keep and pass to addAck and
     * addResponse. Adding a command clears any selection and scrolls to the end.
     */
    public long addCommand(String command) {
        // The prompt is removed only when this is the first command in flight. With one command
        // already pending there is no prompt at the end, and removing one would delete two
        // characters of that record's text.
        if (currentCommands.isEmpty()) {
            togglePrompt(false);
        }
        Record record = new Record(command);
        record.add();
        records.add(record);
        // Keeps at most MAX_RECORDS entries: adding the 101st drops the oldest record and deletes
        // its text from the top of the document.
        if (records.size() > MAX_RECORDS) {
            Record r = records.pollFirst();
            r.remove();
        }
        currentCommands.add(record.id);
        // Moving the caret to the end makes the pane scroll so the newest line is visible; addAck
        // and addResponse do the same.
        setCaretPosition(getStyledDocument().getLength());
        onSelection(null);
        return record.id;
    }

    public void addAck(long id) {
        // Searches newest first, since acks usually arrive for recent commands; an id that was
        // evicted or cleared is simply ignored.
        Iterator<Record> it = records.descendingIterator();
        while (it.hasNext()) {
            Record r = it.next();
            if (r.id == id) {
                r.addAck();
                break;
            }
        }
        setCaretPosition(getStyledDocument().getLength());
    }

    public void addResponse(long id, CommandCode code, Object response) {
        // Removed before the lookup, so the prompt logic below works even when the record itself
        // is no longer in the list.
        currentCommands.remove(id);
        Iterator<Record> it = records.descendingIterator();
        while (it.hasNext()) {
            Record r = it.next();
            if (r.id == id) {
                r.addResponse(code, response);
                break;
            }
        }
        // With commands 3 and 4 in flight, answering 3 leaves {4}, so no prompt appears; answering
        // 4 empties the set and the prompt returns.
        if (currentCommands.isEmpty()) {
            togglePrompt(true);
        }
        setCaretPosition(getStyledDocument().getLength());
    }

    @Override
    public JPopupMenu modifyPopupMenu(JPopupMenu menu, Component cmpnt, Point point) {
        menu.add(new JMenuItem(actClear));
        JMenu fontMenu = new JMenu("Font size");
        menu.add(fontMenu);
        fontMenu.add(new JMenuItem(actFontLarger));
        fontMenu.add(new JMenuItem(actFontSmaller));
        return menu;
    }

    /**
     * Applies a size to embedded buttons, to the base style and to the descriptor, so the next
     * save records it.
     */
    private void setFontSize(int size) {
        setButtonSize(this, size);
        StyleConstants.setFontSize(attBase, size);
        descriptor.setFontSize(size);
    }

    /**
     * Walks the component tree of this pane. Buttons placed in the document through
     * StyleConstants.setComponent become child components, and this keeps their height equal to
     * the font size.
     */
    private void setButtonSize(Component comp, int size) {
        if (comp instanceof JButton) {
            comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, size));
        } else if (comp instanceof Container) {
            Component[] cc = ((Container) comp).getComponents();
            for (Component c : cc) {
                setButtonSize(c, size);
            }
        }
    }

    /**
     * Removal assumes the prompt is still the last PROMPT.length() characters of the document; a
     * bad offset, as on an empty document, is silently ignored.
     */
    private void togglePrompt(boolean add) {
        StyledDocument doc = getStyledDocument();
        int i = doc.getLength();
        try {
            if (add) {
                doc.insertString(i, PROMPT, attCom);
            } else {
                int length = PROMPT.length();
                doc.remove(i - length, length);
            }
        } catch (BadLocationException ex) {
        }
    }

    private Record findRecord(Point point) {
        // viewToModel2D gives -1 when the point maps to no text position, and that case means no
        // record.
        int pos = viewToModel2D(point);
        if (pos < 0) {
            return null;
        }
        for (Record r : records) {
            if (r.posFirst != null && r.posLast != null) {
                // The range is inclusive at both ends, from the first prompt character to posLast.
                // Records are scanned oldest first, and the first match wins.
                if (pos >= r.posFirst.getOffset() && pos <= r.posLast.getOffset()) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * A null record only clears the highlight; a non-null record is highlighted, and its command
     * text is pushed into the Browser's input.
     */
    private void onSelection(Record record) {
        selectedRecord = record;
        highlightSelection(record);
        if (record != null) {
            browser.setCommand(record.command);
        }
    }

    /**
     * With no selection, either arrow picks the newest record. Otherwise it moves by step, so with
     * 5 records and index 2 selected, Up selects index 1.
     */
    private void selectRelative(int step) {
        if (records.isEmpty()) {
            return;
        }
        if (selectedRecord == null) {
            onSelection(records.getLast());
            return;
        }
        // indexOf returns -1 when the selected record has since been evicted or cleared; the code
        // then falls back to the newest record.
        int index = records.indexOf(selectedRecord);
        if (index < 0) {
            onSelection(records.getLast());
            return;
        }
        int next = index + step;
        // Stops at the first and last record rather than wrapping around.
        if (next >= 0 && next < records.size()) {
            onSelection(records.get(next));
        }
    }

    private void highlightSelection(Record record) {
        Highlighter highlighter = getHighlighter();
        if (selectionTag != null) {
            highlighter.removeHighlight(selectionTag);
            selectionTag = null;
        }
        if (record != null && record.posFirst != null) {
            try {
                StyledDocument doc = getStyledDocument();
                int start = record.posFirst.getOffset();
                // Covers only the command line: from posFirst to the end of its paragraph, minus
                // one to leave out the newline. A line at offset 10 whose paragraph ends at 31 is
                // highlighted from 10 to 30.
                int end = doc.getParagraphElement(start).getEndOffset() - 1;
                if (end < start) {
                    end = start;
                }
                selectionTag = highlighter.addHighlight(start, end, selectionPainter);

                scrollHighlightToVisible(start, end);

            } catch (BadLocationException ex) {
            }
        }
    }

    private void scrollHighlightToVisible(int start, int end) throws BadLocationException {
        // modelToView2D may return null before layout, and then nothing is scrolled.
        Rectangle2D r = modelToView2D(start);
        if (r == null) {
            return;
        }
        Rectangle2D r2 = modelToView2D(end);
        if (r2 != null) {
            r = r.createUnion(r2);
        }
        Rectangle bounds = r.getBounds();
        // Deferred with invokeLater so that scrolling runs after the current event, once highlight
        // and layout changes have settled.
        SwingUtilities.invokeLater(() -> scrollRectToVisible(bounds));
    }

    /**
     * One command entry. It owns the document text from posFirst to posLast and rewrites it in
     * place as the ack and the response arrive.
     */
    public class Record {

        final long id;
        final String command;
        CommandCode code;
        Object response;
        /**
         * Document Position objects, which move with inserts and removals elsewhere in the text;
         * posFirst marks the prompt and posLast the last character of the record.
         */
        Position posFirst;
        Position posLast;
        /**
         * The placeholder currently shown at the end of the command line; its length tells addAck
         * and addResponse how many characters to cut before posLast.
         */
        String timing;
        /**
         * Zero means timing display was off when the command was added, and addAck then does
         * nothing.
         */
        long sendTime;

        Record(String command) {
            id = recordID++;
            this.command = command;
        }

        void add() {
            StyledDocument doc = getStyledDocument();
            int i = doc.getLength();
            try {
                // The timing choice is fixed per command at add time, so toggling the plugin
                // setting never changes records that are already shown.
                if (plugin.isDisplayTiming()) {
                    sendTime = System.currentTimeMillis();
                    timing = " [ack: ... / total: ... ] ms\n";
                    doc.insertString(i, PROMPT + command + "  ", attCom);
                    doc.insertString(doc.getLength(), timing, attTime);
                } else {
                    sendTime = 0;
                    timing = " ...\n";
                    doc.insertString(i, PROMPT + command + "  " + timing, attCom);
                }
                posFirst = doc.createPosition(i);
                // Set after both inserts, at the final newline, so the record's text spans exactly
                // from i to that character.
                posLast = doc.createPosition(doc.getLength() - 1);
            } catch (BadLocationException ex) {
            }
        }

        void remove() {
            // Deletes posFirst through posLast inclusive, hence the +1 in the length; this is used
            // when the oldest record is evicted.
            try {
                int start = posFirst.getOffset();
                int length = posLast.getOffset() - start + 1;
                getStyledDocument().remove(start, length);
            } catch (BadLocationException ex) {
            }
        }

        void collaps() {
            throw new UnsupportedOperationException("Not yet implemented.");
        }

        void expand() {
            throw new UnsupportedOperationException("Not yet implemented.");
        }

        void addAck() {
            if (sendTime > 0) {
                StyledDocument doc = getStyledDocument();
                try {
                    // The timing's newline is the character at posLast, so only the text before
                    // it is cut and replaced, and posLast stays in place as the record's end.
                    int i = posLast.getOffset() - timing.length() + 1;
                    doc.remove(i, timing.length() - 1);
                    long time = System.currentTimeMillis() - sendTime;
                    // With an ack after 42 ms, the text becomes " [ack: 42 / total: ... ] ms" plus
                    // its newline; the total is still pending.
                    timing = timing.replace("ack: ...", "ack: " + Long.toString(time));
                    doc.insertString(posLast.getOffset(), timing.substring(0, timing.length() - 1), attTime);
                } catch (BadLocationException ex) {
                }
            }
        }

        void addResponse(CommandCode code, Object response) {
            this.code = code;
            this.response = response;
            StyledDocument doc = getStyledDocument();
            try {
                // The same cut is done whether or not timing is on, so without timing the " ..."
                // placeholder simply disappears.
                int i = posLast.getOffset() - timing.length();
                doc.remove(i, timing.length());
                if (sendTime > 0) {
                    long time = System.currentTimeMillis() - sendTime;
                    // The replacement also drops the newline: " [ack: 42 / total: 57 ] ms". The
                    // line break now comes from the character at posLast or from showResponse.
                    timing = timing.replace("... ] ms\n", Long.toString(time) + " ] ms");
                    doc.insertString(posLast.getOffset(), timing, attTime);
                }
                showResponse();
            } catch (BadLocationException x) {
                // The failure is reported through the console's error display, not swallowed like
                // the other BadLocationExceptions in this class.
                Console.getConsole().error("Should never happen!", x);
            }
        }

        private void showResponse() throws BadLocationException {
            StyledDocument doc = getStyledDocument();
            int i = posLast.getOffset();
            // A line break is added before the result unless the command succeeded with no value,
            // so a plain success leaves just the command line. i++ then moves the insertion point
            // past that break.
            if (code != CommandCode.SUCCESS || response != null) {
                doc.insertString(i++, "\n", attCom);
            }
            switch (code) {
                case SUCCESS:
                    if (response != null) {
                        Class<?> respClass = response.getClass();
                        // Object arrays go through deepToString; a primitive array makes the cast
                        // throw ClassCastException, which is handled by type, for example an int[]
                        // of 1 and 2 shows as "[1, 2]".
                        if (respClass.isArray()) {
                            try {
                                response = Arrays.deepToString((Object[]) response);
                            } catch (ClassCastException x) {
                                if (respClass == byte[].class) {
                                    response = Arrays.toString((byte[]) response);
                                } else if (respClass == short[].class) {
                                    response = Arrays.toString((short[]) response);
                                } else if (respClass == int[].class) {
                                    response = Arrays.toString((int[]) response);
                                } else if (respClass == long[].class) {
                                    response = Arrays.toString((long[]) response);
                                } else if (respClass == char[].class) {
                                    response = Arrays.toString((char[]) response);
                                } else if (respClass == float[].class) {
                                    response = Arrays.toString((float[]) response);
                                } else if (respClass == double[].class) {
                                    response = Arrays.toString((double[]) response);
                                } else if (respClass == boolean[].class) {
                                    response = Arrays.toString((boolean[]) response);
                                }
                            }
                        } else if (response instanceof java.util.List
                                && response.toString().length() > 40) {
                            StringBuilder sb = new StringBuilder("[\n    ");
                            java.util.List<String> ss = ((java.util.List<?>) response)
                                    .stream()
                                    .map(o -> Objects.toString(o))
                                    .collect(Collectors.toList());
                            sb.append(String.join(",\n    ", ss));
                            sb.append("\n]");
                            response = sb.toString();
                        } else if (response instanceof Map
                                && response.toString().length() > 40) {
                            StringBuilder sb = new StringBuilder("{\n    ");
                            java.util.List<String> ss = ((Map<?, ?>) response)
                                    .entrySet()
                                    .stream()
                                    .map(e -> Objects.toString(e.getKey())
                                    + "=" + Objects.toString(e.getValue()))
                                    .collect(Collectors.toList());
                            sb.append(String.join(",\n    ", ss));
                            sb.append("\n}");
                            response = sb.toString();
                        } else if (response.equals("")) {
                            response = "\"\"";
                        }
                        doc.insertString(i, "" + response, attPlane);
                    }
                    break;

                case SEND_FAIL:
                    // The shortened message goes in red, followed by a small button that opens the
                    // full message and exception in the console's error display.
                    if (response instanceof Exception) {
                        Exception x = (Exception) response;

                        String message = util.shorten(x.getMessage()) + ' ';
                        doc.insertString(i, message, attRed);
                        insertButton(i + message.length(), x.getMessage(), x);
                    } else {
                        doc.insertString(i, "Could not send the command: "
                                + response, attRed);
                    }
                    break;

                case NACK:
                    String message = null;
                    if (response instanceof CommandNack) {
                        CommandNack nack = (CommandNack) response;
                        message = nack.getReason();
                    }
                    // A nack without a CommandNack or without a reason gets a generic text;
                    // otherwise the reason is shown, ending in a period.
                    if (message == null || message.isEmpty()) {
                        doc.insertString(i, "Command rejected.", attRed);
                    } else {
                        String s = util.shorten(message);

                        // The full-message button is added only when util.shorten changed the
                        // reason. "Bad arg" shows as "Command rejected: Bad arg." with no button.
                        boolean needButton = !message.equals(s);
                        s = "Command rejected: " + (s.endsWith(".") ? s : s + '.');
                        doc.insertString(i, s, attRed);
                        if (needButton) {
                            insertFullMessageButton(i + s.length(), message);
                        }
                    }
                    break;

                case TIMEOUT:
                    doc.insertString(i, util.shorten((
                            (TimeoutException) response).getMessage()), attRed);
                    break;

                case CANCEL:
                    doc.insertString(i, "Cancelled.", attRed);
                    break;

                case EXEC_FAIL:
                    if (response instanceof Exception) {
                        Exception x = (Exception) response;
                        String m = util.shorten(x.getMessage()) + ' ';
                        doc.insertString(i, m, attRed);
                        insertButton(i + m.length(), x.getMessage(), x);
                    } else {
                        doc.insertString(i, "Command execution failed.", attRed);
                    }
                    break;

            }
        }

        private void insertButton(int offset, String message, Exception exception)
                throws BadLocationException {
            // The button inherits attBase, so its height is taken from the current base font size
            // when it is created; setButtonSize resizes it later.
            SimpleAttributeSet attButton
                    = new SimpleAttributeSet(attBase);
            StyleConstants.setAlignment(attButton, StyleConstants.ALIGN_CENTER);
            JButton button = new JButton(" ");
            button.setToolTipText("More information ...");
            button.setPreferredSize(new Dimension(button.getPreferredSize().width,
                    StyleConstants.getFontSize(attBase)));
            button.setAlignmentY(0.8f);
            button.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            button.setMargin(new Insets(0, 0, 0, 0));
            button.addActionListener(e -> {
                StringBuilder sb = new StringBuilder("Command:\n");
                sb.append(command).append('\n');
                sb.append("failed during execution.\n\n");
                if (message != null) {
                    sb.append(message);
                }
                Console.getConsole().error(sb.toString(), exception);
            });
            // The component attribute makes the single inserted space render as this button inside
            // the text flow.
            StyleConstants.setComponent(attButton, button);
            StyledDocument doc = getStyledDocument();
            doc.insertString(offset, " ", attButton);
        }

        private void insertFullMessageButton(int offset, String message)
                throws BadLocationException {
            SimpleAttributeSet attButton
                    = new SimpleAttributeSet(attBase);
            StyleConstants.setAlignment(attButton, StyleConstants.ALIGN_CENTER);
            JButton button = new JButton(" ");
            button.setToolTipText("Full message ...");
            button.setPreferredSize(new Dimension(button.getPreferredSize().width,
                    StyleConstants.getFontSize(attBase)));
            button.setAlignmentY(0.8f);
            button.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            button.setMargin(new Insets(0, 0, 0, 0));
            button.addActionListener(e -> {
                // Returning the preferred size as the minimum keeps the 70 by 20 area from being
                // squeezed by the dialog layout.
                JTextArea a = new JTextArea(message) {
                    @Override
                    public Dimension getMinimumSize() {
                        return getPreferredSize();
                    }
                };
                a.setColumns(70);
                a.setRows(20);
                a.setEditable(false);
                a.setFocusable(false);
                a.setLineWrap(true);
                a.setWrapStyleWord(true);
                JOptionPane.showMessageDialog(button, new JScrollPane(a));
            });
            StyleConstants.setComponent(attButton, button);
            StyledDocument doc = getStyledDocument();
            doc.insertString(offset, " ", attButton);
        }

    }

    @Override
    public void restore(Serializable descriptor) {
        if (descriptor instanceof Descriptor) {
            this.descriptor = (Descriptor) descriptor;
        } else if (descriptor == null) {
            this.descriptor = new Descriptor();
        }
        setFontSize(this.descriptor.getFontSize());
    }

    @Override
    public Descriptor save() {
        return descriptor.clone();
    }

    /**
     * Persisted panel settings; at present only the font size, defaulting to 15 to match attBase.
     */
    public static class Descriptor implements Serializable, Cloneable {

        private int fontSize = 15;

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        @Override
        public Descriptor clone() {
            try {
                return (Descriptor) super.clone();
            } catch (CloneNotSupportedException x) {
                // should never happen
                throw new RuntimeException();
            }
        }

    }

}
