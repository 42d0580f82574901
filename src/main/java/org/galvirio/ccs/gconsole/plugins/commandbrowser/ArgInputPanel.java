/*
 * Builds a form for the command chosen in a JList: a header with its name and description, then a
 * label and a text field per argument. Every edit re-checks all the fields and passes the
 * resulting command text, or null, to the AgentPanel through argumentsChanged. setValues fills the
 * fields from a parsed command, and getCommandWithArguments(true) gives the text to send. fields
 * and arguments are rebuilt together by build and stay index-aligned.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.galvirio.ccs.command.DictionaryArgument;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.gconsole.agent.command.CommandUtil;
import org.galvirio.ccs.services.AgentCommandDictionaryService;

/**
 * One field per argument of the command selected in the list. Each value is checked with
 * CommandUtil.normalize; a missing or invalid value is marked and leaves no command to send.
 */
class ArgInputPanel extends JPanel implements ListSelectionListener {

    /**
     * Background of a field whose value fails the check.
     */
    private static final Color INVALID = new Color(255, 215, 215);
    private final AgentPanel agentPanel;
    private final List<JTextField> fields = new ArrayList<>();
    private DictionaryCommand command;
    /**
     * Parallel to fields: arguments[i] describes fields.get(i).
     */
    private DictionaryArgument[] arguments = new DictionaryArgument[0];

    ArgInputPanel(AgentPanel agentPanel) {
        super(new GridBagLayout());
        this.agentPanel = agentPanel;
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Starts with the "Select a command." prompt and no fields.
        build(null);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ignores the intermediate events sent while the selection is still adjusting.
        if (!e.getValueIsAdjusting()) {
            Object selected = ((JList<?>) e.getSource()).getSelectedValue();
            DictionaryCommand c = selected instanceof DictionaryCommand ? (DictionaryCommand) selected : null;
            // Skips the rebuild when the newly selected command has the same name as the one
            // shown, so typed values survive. A null selection always rebuilds to the prompt.
            if (c == null || command == null || !c.getCommandName().equals(command.getCommandName())) {
                build(c);
            }
        }
    }

    private void build(DictionaryCommand c) {
        removeAll();
        fields.clear();
        command = c;
        arguments = c == null ? new DictionaryArgument[0] : CommandUtil.getArguments(c);
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(2, 2, 2, 2);
        // The HTML body is fixed at 180px wide, so a long description wraps instead of widening
        // the panel.
        add(new JLabel(c == null ? "Select a command." : "<html><body style='width:180px'><b>" + c.getCommandName() + "</b> " + c.getDescription() + "</body></html>"), g);
        g.gridwidth = 1;
        for (DictionaryArgument a : arguments) {
            g.gridx = 0;
            g.fill = GridBagConstraints.NONE;
            g.weightx = 0;
            add(new JLabel(a.getName() + " (" + a.getSimpleType() + (a.isVararg() ? "..." : "") + "):"), g);
            JTextField field = new JTextField(12);
            // When the argument has allowed values, the tooltip lists them in place of the
            // description.
            field.setToolTipText(a.getAllowedValues() == null ? a.getDescription() : "One of " + a.getAllowedValues());
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    changed();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    changed();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    changed();
                }
            });
            fields.add(field);
            g.gridx = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.weightx = 1;
            add(field, g);
        }
        // A final empty cell takes all spare height, keeping the rows at the top.
        g.weighty = 1;
        add(new JLabel(), g);
        revalidate();
        repaint();
        // Reports at once, so the AgentPanel learns of the new command before any typing. A
        // command with a non-vararg argument reports null here, because its field is still blank.
        changed();
    }

    private void changed() {
        // false: the checked text is reported without the withLock option.
        agentPanel.argumentsChanged(getCommandWithArguments(false));
    }

    /** Puts the parsed command's arguments into the fields; the last field takes all that remain. */
    void setValues(CommandUtil.ParsedCommand parsed) {
        List<String> values = parsed.getCommand().getArguments();
        for (int i = 0; i < fields.size(); i++) {
            String text = "";
            // Only a trailing vararg collects the rest. With values [a, b, c] and fields x and
            // y..., x gets "a" and y gets combineArguments of [b, c]. Math.min keeps subList in
            // range when fewer values were parsed, which gives an empty vararg.
            if (i == fields.size() - 1 && arguments[i].isVararg()) {
                text = CommandUtil.combineArguments(values.subList(Math.min(i, values.size()), values.size()));
            } else if (i < values.size()) {
                // A missing value leaves the field empty.
                text = values.get(i);
            }
            // Each setText fires the document listener, so changed runs again for each field.
            fields.get(i).setText(text);
        }
    }

    /**
     * The command name and its arguments as text to send, or null while no command is selected or
     * a value is missing or invalid.
     *
     * @param send true when the text is to be sent: with Auto-lock on, a command that supports the
     * withLock option is given it
     */
    String getCommandWithArguments(boolean send) {
        if (command == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        String varargs = "";
        boolean valid = true;
        for (int i = 0; i < fields.size(); i++) {
            JTextField field = fields.get(i);
            String text = field.getText();
            String value = CommandUtil.normalize(text, arguments[i]);
            // A vararg may be blank, but every other argument needs text, and normalize must
            // return a value. A blank non-vararg field is marked even if normalize accepts it.
            boolean ok = value != null && (arguments[i].isVararg() || !text.isBlank());
            field.setBackground(ok ? UIManager.getColor("TextField.background") : INVALID);
            // Every field is checked and colored before the method gives up, so all the faulty
            // fields are marked at once.
            valid &= ok;
            if (ok && arguments[i].isVararg()) {
                // The vararg value is held apart and appended after the fixed values.
                varargs = value;
            } else if (ok) {
                values.add(value);
            }
        }
        if (!valid) {
            return null;
        }
        StringBuilder sb = new StringBuilder(command.getCommandName());
        String option = AgentCommandDictionaryService.withLockOption.getName();
        // The option is added only when sending, with the panel's withLock setting on and the
        // command listing that option.
        if (send && agentPanel.descriptor.isWithLock()
                && command.getSupportedOptions().stream().anyMatch(o -> o.getName().equals(option))) {
            sb.append(" --").append(option);
        }
        String fixed = CommandUtil.combineArguments(values);
        // Empty parts add no space, so a command with no arguments gives just its name.
        if (!fixed.isEmpty()) {
            sb.append(' ').append(fixed);
        }
        if (!varargs.isEmpty()) {
            sb.append(' ').append(varargs);
        }
        return sb.toString();
    }
}
