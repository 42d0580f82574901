package org.galvirio.ccs.gconsole.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that lays its components out left to right, wrapping onto new rows when its width runs
 * out, and asks for the height the rows need.
 */
public class WrapPanel extends JPanel {

    public WrapPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    }

    /** A new width may need another number of rows. */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        boolean resized = width != getWidth();
        super.setBounds(x, y, width, height);
        if (resized) {
            SwingUtilities.invokeLater(this::revalidate);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        int width = getWidth() > 0 ? getWidth() : Integer.MAX_VALUE;
        Insets in = getInsets();
        int max = width - in.left - in.right;
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (Component c : getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = c.getPreferredSize();
            if (x > 0 && x + d.width > max) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += d.width;
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, d.height);
        }
        return new Dimension(widest + in.left + in.right, height + rowHeight + in.top + in.bottom);
    }
}
