package org.galvirio.ccs.gconsole.services.persist;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.galvirio.ccs.gconsole.annotations.services.persist.Create;
import org.galvirio.ccs.gconsole.annotations.services.persist.Par;
import org.galvirio.ccs.gconsole.base.Console;

/**
 * Makes Persistable objects: through registered @Create factories, offered by their paths, or from
 * descriptors, which the user may save under a name in the console's settings folder and open
 * again (paths "Saved/name").
 */
public class PersistenceService {

    public static final String SAVED = "Saved/";
    private static PersistenceService service;
    private final Map<String, Map<String, Method>> factories = new TreeMap<>();

    public static synchronized PersistenceService getService() {
        if (service == null) {
            service = new PersistenceService();
        }
        return service;
    }

    /** Registers the static @Create methods of the classes. */
    public synchronized void registerFactories(Class<?>... types) {
        for (Class<?> type : types) {
            for (Method m : type.getMethods()) {
                Create c = m.getAnnotation(Create.class);
                if (c != null && Modifier.isStatic(m.getModifiers())) {
                    factories.computeIfAbsent(c.category(), k -> new TreeMap<>()).put(c.path(), m);
                }
            }
        }
    }

    /** The paths of the factories and of the saved items of a category. */
    public List<String> getPaths(String category) {
        List<String> out;
        synchronized (this) {
            out = new ArrayList<>(factories.getOrDefault(category, Map.of()).keySet());
        }
        Path dir = folder(category);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".ser")).sorted()
                        .forEach(f -> out.add(SAVED + f.substring(0, f.length() - 4)));
            } catch (IOException x) {
                // an unreadable folder offers no saved items
            }
        }
        return out;
    }

    private static Path folder(String category) {
        return Console.getSettingsFolder().resolve("persist").resolve(category);
    }

    /**
     * Makes an object from its descriptor: the Persistable class that declares the descriptor's
     * class is created from it, through a constructor that takes it or through restore.
     *
     * @throws IllegalArgumentException if that fails
     */
    public Persistable make(Persistable.Descriptor descriptor) {
        Class<?> type = descriptor.getClass().getEnclosingClass();
        try {
            try {
                return (Persistable) type.getConstructor(descriptor.getClass()).newInstance(descriptor);
            } catch (NoSuchMethodException x) {
                // made empty, then restored
            }
            Persistable p = (Persistable) type.getDeclaredConstructor().newInstance();
            p.restore(descriptor);
            return p;
        } catch (ReflectiveOperationException | RuntimeException x) {
            throw new IllegalArgumentException("Cannot make an object from " + descriptor, x);
        }
    }

    /**
     * Lets the user pick a factory or a saved item of the category, then makes it.
     *
     * @param descriptor the current choice, preselected if it was saved; may be null
     * @throws CancellationException if the user cancels
     */
    public Persistable make(Persistable.Descriptor descriptor, String title, Component parent, String category) {
        JList<String> list = new JList<>(getPaths(category).toArray(String[]::new));
        if (descriptor != null && descriptor.getPath() != null) {
            list.setSelectedValue(SAVED + descriptor.getPath(), true);
        }
        int ok = JOptionPane.showConfirmDialog(parent, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (ok != JOptionPane.OK_OPTION || list.getSelectedValue() == null) {
            throw new CancellationException();
        }
        return make(category, list.getSelectedValue(), parent);
    }

    /**
     * Makes the item at a path: loads a saved one, or calls a factory, asking the user for its
     * parameters first.
     *
     * @throws CancellationException if the user cancels
     * @throws IllegalArgumentException if the item cannot be made
     */
    public Persistable make(String category, String path, Component parent) {
        if (path.startsWith(SAVED)) {
            try (InputStream in = Files.newInputStream(folder(category).resolve(path.substring(SAVED.length()) + ".ser"));
                    ObjectInputStream oin = new ObjectInputStream(in)) {
                return make((Persistable.Descriptor) oin.readObject());
            } catch (IOException | ClassNotFoundException x) {
                throw new IllegalArgumentException("Cannot read " + path, x);
            }
        }
        Method m;
        synchronized (this) {
            m = factories.getOrDefault(category, Map.of()).get(path);
        }
        if (m == null) {
            throw new IllegalArgumentException("No factory " + path);
        }
        Parameter[] pars = m.getParameters();
        String[] values = new String[pars.length];
        if (pars.length > 0) {
            JPanel form = new JPanel(new GridLayout(0, 1, 2, 2));
            Create c = m.getAnnotation(Create.class);
            form.add(new JLabel("<html><b>" + c.name() + "</b>: " + c.description()));
            JTextField[] fields = new JTextField[pars.length];
            for (int i = 0; i < pars.length; i++) {
                Par par = pars[i].getAnnotation(Par.class);
                fields[i] = new JTextField(par == null ? Par.NULL : par.def(), 30);
                JPanel row = new JPanel(new BorderLayout(5, 0));
                row.add(new JLabel(par == null ? pars[i].getName() : par.desc()), BorderLayout.NORTH);
                row.add(fields[i], BorderLayout.CENTER);
                form.add(row);
            }
            int ok = JOptionPane.showConfirmDialog(parent, form, path, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (ok != JOptionPane.OK_OPTION) {
                throw new CancellationException();
            }
            for (int i = 0; i < pars.length; i++) {
                values[i] = fields[i].getText().strip();
            }
        }
        return create(m, values);
    }

    /** Calls a factory with its parameters given as text; "_null_" is null. */
    static Persistable create(Method m, String[] values) {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String v = values[i];
            if (types[i] == boolean.class) {
                args[i] = Boolean.parseBoolean(v);
            } else if (types[i] == int.class) {
                args[i] = Integer.parseInt(v);
            } else if (types[i] == double.class) {
                args[i] = Double.parseDouble(v);
            } else {
                args[i] = Par.NULL.equals(v) ? null : v;
            }
        }
        try {
            return (Persistable) m.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException x) {
            throw new IllegalArgumentException("Cannot create " + m.getName(), x);
        }
    }

    /** Stores the descriptor at its path; nothing happens if it has none. */
    public void save(Persistable.Descriptor descriptor) {
        if (descriptor.getPath() == null) {
            return;
        }
        Path file = folder(descriptor.getCategory()).resolve(descriptor.getPath() + ".ser");
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream oout = new ObjectOutputStream(out)) {
                oout.writeObject(descriptor);
            }
        } catch (IOException x) {
            Console.getConsole().error("Unable to save " + descriptor.getPath(), x);
        }
    }

    /** Asks the user for a name, and stores the descriptor under it. */
    public void saveAs(Persistable.Descriptor descriptor, String title, Component parent) {
        String name = JOptionPane.showInputDialog(parent, "Name:", descriptor.getName());
        if (name != null && !name.isBlank()) {
            descriptor.setPath(name.strip().replaceAll("[/\\\\:]", "_"));
            save(descriptor);
        }
    }
}
