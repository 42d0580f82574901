/*
 * Stand-in for the host's console plugin: a styled text console that streams write to. Once an
 * input stream is asked for, the user types after the prompt and Enter sends the line to it.
 */
package org.freehep.jas.plugin.console;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class Console extends JTextPane {

    public Console() {
        setEditable(false);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
    }

    private PipedOutputStream typed;
    private String prompt;
    private int inputStart;

    /**
     * The lines the user types; each is asked for with the prompt. The stream ends when the console
     * is closed.
     */
    public synchronized InputStream getInputStream(String prompt) {
        this.prompt = prompt;
        typed = new PipedOutputStream();
        PipedInputStream in;
        try {
            in = new PipedInputStream(typed);
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
        setEditable(true);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                    sendLine();
                }
            }
        });
        SwingUtilities.invokeLater(this::showPrompt);
        return in;
    }

    private void showPrompt() {
        Document doc = getDocument();
        try {
            doc.insertString(doc.getLength(), prompt, null);
        } catch (BadLocationException x) {
            throw new IllegalStateException(x);
        }
        inputStart = doc.getLength();
        setCaretPosition(inputStart);
    }

    private void sendLine() {
        Document doc = getDocument();
        try {
            String line = doc.getText(inputStart, doc.getLength() - inputStart);
            doc.insertString(doc.getLength(), "\n", null);
            typed.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            typed.flush();
        } catch (BadLocationException | IOException x) {
            return;
        }
        showPrompt();
    }

    /** Ends the input stream; the console no longer takes input. */
    public synchronized void close() {
        setEditable(false);
        try {
            if (typed != null) {
                typed.close();
            }
        } catch (IOException x) {
            // already closed
        }
    }

    /** A stream writing to this console in the given style; null for the default style. */
    public ConsoleOutputStream getOutputStream(AttributeSet style) {
        return new ConsoleOutputStream(this, style);
    }
}
