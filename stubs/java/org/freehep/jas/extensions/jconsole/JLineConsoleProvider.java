/*
 * Stand-in for the host's jconsole extension: makes JLineConsole pages.
 */
package org.freehep.jas.extensions.jconsole;

public class JLineConsoleProvider {

    public JLineConsole createConsole(String name) {
        return new JLineConsole(name);
    }
}
