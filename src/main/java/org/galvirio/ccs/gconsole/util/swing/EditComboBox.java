package org.galvirio.ccs.gconsole.util.swing;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * An editable combo box whose items the user can rename. Listeners are told when the user renames
 * the shown item (NAME) and when another item is shown (SELECTION).
 */
public class EditComboBox extends JComboBox<String> {

    public enum Type {
        NAME, SELECTION
    }

    public static class Event {

        private final Type type;
        private final String oldName;
        private final String newName;
        private final int newIndex;

        Event(Type type, String oldName, String newName, int newIndex) {
            this.type = type;
            this.oldName = oldName;
            this.newName = newName;
            this.newIndex = newIndex;
        }

        public Type getType() {
            return type;
        }

        /** The name of the item shown before; null if that item was removed. */
        public String getOldName() {
            return oldName;
        }

        public String getNewName() {
            return newName;
        }

        public int getNewIndex() {
            return newIndex;
        }
    }

    public interface Listener {

        void process(Event event);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int index;
    private boolean adjusting;

    public EditComboBox(List<String> items) {
        super(new Vector<>(items));
        setEditable(true);
        index = items.isEmpty() ? -1 : 0;
        addActionListener(e -> {
            if (adjusting) {
                return;
            }
            int i = getSelectedIndex();
            if (i >= 0 && i != index) {
                String old = index >= 0 && index < getItemCount() ? getItemAt(index) : null;
                index = i;
                fire(new Event(Type.SELECTION, old, getItemAt(i), i));
            } else if (i < 0 && index >= 0 && getSelectedItem() != null) {
                String old = getItemAt(index);
                String name = getSelectedItem().toString();
                if (!name.equals(old)) {
                    adjusting = true;
                    insertItemAt(name, index);
                    super.removeItemAt(index + 1);
                    setSelectedIndex(index);
                    adjusting = false;
                    fire(new Event(Type.NAME, old, name, index));
                }
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    private void fire(Event e) {
        listeners.forEach(l -> l.process(e));
    }

    /** The text shown, typed or selected; never null. */
    public String getSelectedItemName() {
        Object o = getEditor().getItem();
        return o == null ? "" : o.toString();
    }

    /**
     * Removing the shown item shows another; listeners are told later, once the caller has
     * updated whatever it keeps beside the items.
     */
    @Override
    public void removeItemAt(int i) {
        adjusting = true;
        super.removeItemAt(i);
        adjusting = false;
        if (i == index) {
            index = getSelectedIndex();
            int shown = index;
            SwingUtilities.invokeLater(() -> fire(new Event(Type.SELECTION, null, shown < 0 ? null : getItemAt(shown), shown)));
        } else if (i < index) {
            index--;
        }
    }
}
