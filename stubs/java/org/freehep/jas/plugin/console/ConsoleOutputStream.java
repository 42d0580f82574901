/*
 * Stand-in for the host's console plugin: a stream whose text is appended to a Console in one
 * style, on the Swing thread, a line at a time.
 */
package org.freehep.jas.plugin.console;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class ConsoleOutputStream extends OutputStream {

    private final Console console;
    private final AttributeSet style;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    ConsoleOutputStream(Console console, AttributeSet style) {
        this.console = console;
        this.style = style;
    }

    @Override
    public synchronized void write(int b) {
        buffer.write(b);
        if (b == '\n') {
            flush();
        }
    }

    @Override
    public synchronized void flush() {
        String text = buffer.toString(StandardCharsets.UTF_8);
        buffer.reset();
        if (!text.isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                Document doc = console.getDocument();
                try {
                    doc.insertString(doc.getLength(), text, style);
                } catch (BadLocationException x) {
                    throw new IllegalStateException(x);
                }
            });
        }
    }
}
