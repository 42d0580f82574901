/*
 * Prints filtered messages to a console, choosing an output stream by the message color and
 * beeping for the ATTENTION flag. One default writer handles uncolored text. A colored writer is
 * created on the first use of each color over a console stream styled with that foreground, and it
 * stays cached until reset clears the cache. All writers auto-flush, so each line reaches the
 * console as soon as it is printed.
 */
package org.galvirio.ccs.gconsole.plugins.tracer;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.freehep.jas.plugin.console.Console;
import org.galvirio.ccs.gconsole.plugins.tracer.FilteredMessage.Flag;

/**
 * Handles the actual writing of messages to the console.
 */
public class TracerWriter {

    private Console console;
    private PrintWriter defaultWriter;
    /**
     * Created lazily and keyed by color; reset sets it back to null.
     */
    private Map<Color, PrintWriter> writers;

    TracerWriter(Console console) {
        this.console = console;
        defaultWriter = new PrintWriter(console.getOutputStream(null), true);
    }

    /**
     * Overloads are chosen by static type, so a FilteredMessage passed as Object prints its
     * toString through the default writer, with no color or beep.
     */
    public void println(Object object) {
        defaultWriter.println(object);
    }

    public void println(FilteredMessage filteredMessage) {
        String text = filteredMessage.getText();
        // Without formatted text, the message's toString is printed.
        if (text == null) {
            text = filteredMessage.getMessage().toString();
        }
        Color color = filteredMessage.getColor();
        if (color == null) {
            defaultWriter.println(text);
        } else {
            if (writers == null) {
                writers = new HashMap<>(4);
            }
            PrintWriter writer = writers.get(color);
            // A new styled stream is opened only on a cache miss, so each color normally gets one
            // writer.
            if (writer == null) {
                SimpleAttributeSet style = new SimpleAttributeSet();
                StyleConstants.setForeground(style, color);
                writer = new PrintWriter(console.getOutputStream(style), true);
                writers.putIfAbsent(color, writer);
            }
            writer.println(text);
        }
        EnumSet<Flag> flags = filteredMessage.getFlags();
        if (flags != null) {
            flags.forEach(flag -> {
                switch (flag) {
                    case ATTENTION:
                        console.getToolkit().beep();
                        break;
                    default:
                }
            });
        }
    }

    public void reset() {
        writers = null;
        DefaultCaret caret = (DefaultCaret) console.getCaret();
        // With this policy the caret moves only for document updates made on the event dispatch
        // thread.
        caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
    }
}
