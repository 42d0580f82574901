/*
 * Stand-in for the host's jconsole extension: a Swing text console. What the user types in the
 * input line (Enter sends it) feeds a real jline2 ConsoleReader, and what is written to the reader
 * shows in the text area.
 */
package org.freehep.jas.extensions.jconsole;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;

public class JLineConsole extends JPanel {

    private final JTextArea text = new JTextArea();
    private final JTextField input = new JTextField();
    private final PipedOutputStream typed = new PipedOutputStream();
    private ConsoleReader reader;

    public JLineConsole(String name) {
        super(new BorderLayout());
        setName(name);
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        input.setFont(text.getFont());
        input.addActionListener(e -> {
            String line = input.getText();
            input.setText("");
            append(line + "\n");
            try {
                typed.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                typed.flush();
            } catch (IOException x) {
                append("Console input closed\n");
            }
        });
        add(new JScrollPane(text), BorderLayout.CENTER);
        add(input, BorderLayout.SOUTH);
    }

    private void append(String s) {
        SwingUtilities.invokeLater(() -> {
            text.append(s);
            text.setCaretPosition(text.getDocument().getLength());
        });
    }

    public synchronized ConsoleReader getConsoleReader() throws IOException {
        if (reader == null) {
            OutputStream out = new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    append(new String(b, off, len, StandardCharsets.UTF_8));
                }
            };
            reader = new ConsoleReader(new PipedInputStream(typed), out, new UnsupportedTerminal());
        }
        return reader;
    }
}
