package org.galvirio.ccs.gconsole.services.persist;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * An object that can be saved as a descriptor and made again from it.
 */
public interface Persistable {

    /** The live descriptor of this object. */
    Descriptor getDescriptor();

    /** A copy of the descriptor, to store. */
    default Descriptor save() {
        return getDescriptor().clone();
    }

    /** Applies a stored descriptor. */
    default void restore(Descriptor descriptor) {
    }

    /** An editor of this object, or null if it has none. */
    default Editor getEditor() {
        return null;
    }

    /**
     * Settings of a persistable object: its category (the kind of object), name and, once saved,
     * path.
     */
    class Descriptor implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;
        private String category;
        private String name;
        private String path;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public Descriptor clone() {
            try {
                return (Descriptor) super.clone();
            } catch (CloneNotSupportedException x) {
                throw new AssertionError(x);
            }
        }
    }

    /**
     * A panel that edits a persistable object.
     */
    interface Editor {

        JComponent getPanel();

        /**
         * A new object as edited.
         *
         * @throws IllegalStateException if what was entered is not valid
         */
        Persistable get() throws IllegalStateException;
    }
}
