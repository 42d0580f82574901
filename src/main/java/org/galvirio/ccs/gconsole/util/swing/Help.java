package org.galvirio.ccs.gconsole.util.swing;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Help texts shown on demand.
 */
public class Help {

    /** A small "?" label that shows the HTML text in a dialog when clicked. */
    public static JLabel getShowLabel(String title, String html) {
        JLabel label = new JLabel("<html><u>?</u></html>");
        label.setToolTipText(title);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JOptionPane.showMessageDialog(label, new JLabel("<html><body style='width:400px'>" + html),
                        title, JOptionPane.INFORMATION_MESSAGE);
            }
        });
        return label;
    }
}
