/*
 * Checks the alert filter editor, all on the event thread. A fresh filter yields a descriptor with
 * no filters and no latest severity. One "Add" yields two filters. get throws
 * IllegalStateException once one row's three severity boxes are all unchecked.
 */
package org.galvirio.ccs.gconsole.plugins.alert;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.gconsole.TestConsole;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class AlertFilterEditorTest {

    @Test
    public void getBuildsPagesAndRefusesRejectingEverySeverity() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AlertFilterEditor editor = (AlertFilterEditor) new AlertFilter().getEditor();
            JComponent panel = editor.getPanel();
            AlertFilter.Descriptor one = ((AlertFilter) editor.get()).getDescriptor();
            assertNull(one.getFilters());
            assertNull(one.getLatestSeverity());

            TestConsole.find(panel, JButton.class, b -> b.getText().equals("Add")).doClick();
            // Two filters after a single Add, although get reported none before it.
            assertEquals(2, ((AlertFilter) editor.get()).getDescriptor().getFilters().length);

            // Unchecking every box of one row (the last three are latest severity) is refused.
            java.util.List<JCheckBox> boxes = new java.util.ArrayList<>();
            // The predicate collects every severity box and returns false, so the search walks the
            // whole tree and keeps the boxes in tree order.
            TestConsole.find(panel, JCheckBox.class, b -> {
                if (b.getText().matches("NOMINAL|WARNING|ALARM")) {
                    boxes.add(b);
                }
                return false;
            });
            // Boxes 4 to 6 in tree order.
            boxes.subList(3, 6).forEach(b -> b.setSelected(false));
            try {
                editor.get();
                fail("a filter rejecting every latest severity was accepted");
            } catch (IllegalStateException x) {
                // refused as written
            }
        });
    }
}
