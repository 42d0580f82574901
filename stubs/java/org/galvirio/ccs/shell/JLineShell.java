/*
 * Stand-in for the agents' framework: a read-execute loop over a jline2 ConsoleReader. Each line
 * goes to a handler that writes its outcome; "exit" or the end of input ends the loop.
 */
package org.galvirio.ccs.shell;

import java.io.IOException;
import java.io.PrintWriter;

import jline.console.ConsoleReader;

public class JLineShell {

    public interface LineHandler {

        void execute(String line, PrintWriter out) throws Exception;
    }

    private final ConsoleReader reader;
    private final String prompt;
    private final LineHandler handler;

    public JLineShell(ConsoleReader reader, String prompt, LineHandler handler) {
        this.reader = reader;
        this.prompt = prompt;
        this.handler = handler;
    }

    public void run() throws IOException {
        PrintWriter out = new PrintWriter(reader.getOutput(), true);
        String line;
        while ((line = reader.readLine(prompt)) != null) {
            line = line.trim();
            if (line.equals("exit")) {
                break;
            }
            if (line.isEmpty()) {
                continue;
            }
            try {
                handler.execute(line, out);
            } catch (Exception x) {
                out.println("Error: " + (x.getMessage() == null ? x : x.getMessage()));
            }
            out.flush();
        }
    }
}
