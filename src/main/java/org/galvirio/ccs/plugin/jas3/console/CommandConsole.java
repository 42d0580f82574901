package org.galvirio.ccs.plugin.jas3.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.freehep.jas.plugin.console.Console;
import org.freehep.jas.plugin.console.ConsoleOutputStream;
import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.subsystems.console.BaseConsole;

/**
 * Create an interactive console via jas3.
 * <p/>
 * @see org.galvirio.ccs.subsystems.console.BaseConsole
 */
class CommandConsole extends BaseConsole {

    private BufferedReader rdr;
    private PrintWriter pw;
    private final Console console;

    /**
     * Create a console that reads from and writes to the given jas3 console.
     */
    CommandConsole(Console console) {
        rdr = new BufferedReader(new InputStreamReader(console.getInputStream("console>")));
        ConsoleOutputStream out = console.getOutputStream(null);
        // Auto-flush is on, so each println reaches the console at once rather than waiting in the
        // buffer.
        pw = new PrintWriter(out, true);
        this.console = console;
    }

    /**
     * Run the console.
     * <p/>
     * Loop reading commands from the console until the input ends or fails. The line
     * "quit" or "exit" closes the console; other non-empty lines are executed.
     */
    void runConsole() throws HardwareException {
        pw.println("Console ready, locking key = "
                + getMessagingFactory().getToken());
        String line;
        while (true) {
            try {
                line = rdr.readLine();
                // A null line means the input has ended; it and a read error leave the loop, so
                // shutdown always runs after it.
                if (line == null) {
                    break;
                }
                line = line.trim();
                if ("quit".equals(line) || "exit".equals(line)) {
                    // keep reading until closing the console ends the input
                    console.close();
                    continue;
                }
                // Lines are trimmed first, so lines of only whitespace are skipped too.
                if (!"".equals(line)) {
                    execute(line);
                }
            } catch (IOException e) {
                // A read error is printed and ends the loop, as the end of the input does.
                pw.println(e);
                break;
            }
        }
        shutdown();
    }

    @Override
    protected void message(String message, boolean isError) {
        // Errors are printed the same way as other messages.
        pw.println(message);
    }

    @Override
    protected void messageFromBus(String message) {
        pw.println(message);
    }

}
