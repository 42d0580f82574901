/*
 * A read-only editor pane; its constructor only turns editing off.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import javax.swing.JEditorPane;

public class resConsolePane extends JEditorPane {
    public resConsolePane() {
        super();
        setEditable(false);
    }
}
