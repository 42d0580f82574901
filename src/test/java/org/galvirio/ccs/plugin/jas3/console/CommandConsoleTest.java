/*
 * Checks that CommandConsole stops when reading its input fails. A freehep Console whose input
 * stream throws IOException on every read is run, and the error's message must then appear in the
 * console's text. The 30-second timeout fails the test if runConsole never returns.
 */
package org.galvirio.ccs.plugin.jas3.console;

import java.io.IOException;
import java.io.InputStream;

import org.freehep.jas.plugin.console.Console;
import org.galvirio.ccs.gconsole.TestConsole;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class CommandConsoleTest {

    @Test(timeout = 30000)
    public void readErrorEndsTheConsole() throws Exception {
        // Called only to start the shared test console before CommandConsole is created.
        TestConsole.get();
        Console failing = new Console() {
            @Override
            public synchronized InputStream getInputStream(String prompt) {
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("input lost");
                    }
                };
            }
        };
        new CommandConsole(failing).runConsole();
        assertTrue(TestConsole.waitFor(5, () -> TestConsole.text(failing).contains("input lost")));
    }
}
