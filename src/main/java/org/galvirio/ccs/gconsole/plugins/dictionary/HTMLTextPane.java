package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.io.IOException;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A read-only pane of HTML lines, each appended at the end.
 */
public class HTMLTextPane extends JTextPane {

    public HTMLTextPane() {
        setEditable(false);
        setContentType("text/html");
    }

    /** Appends a line of HTML; may be called from any thread. */
    public void insertHTML(String html) {
        SwingUtilities.invokeLater(() -> {
            HTMLDocument doc = (HTMLDocument) getDocument();
            try {
                ((HTMLEditorKit) getEditorKit()).insertHTML(doc, doc.getLength(), "<div>" + html + "</div>", 0, 0, null);
            } catch (BadLocationException | IOException x) {
                throw new IllegalStateException(x);
            }
        });
    }
}
