/*
 * Stand-in for the host's console plugin: a read-only styled text console that streams write to.
 */
package org.freehep.jas.plugin.console;

import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;

public class Console extends JTextPane {

    public Console() {
        setEditable(false);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
    }

    /** A stream writing to this console in the given style; null for the default style. */
    public ConsoleOutputStream getOutputStream(AttributeSet style) {
        return new ConsoleOutputStream(this, style);
    }
}
