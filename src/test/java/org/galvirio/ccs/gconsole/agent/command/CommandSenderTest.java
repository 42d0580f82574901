/*
 * Checks that one command sender reports each outcome through its handle. Five commands go out
 * back to back, each expected to end with a different code. The handle puts every code and result
 * into a queue, and the test drains that queue into a map keyed by code, then checks the type or
 * value stored under each code.
 */
package org.galvirio.ccs.gconsole.agent.command;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommandSenderTest {

    @Test
    public void outcomesByCode() throws Exception {
        CommandSender sender = TestConsole.get().getSingleton(CommandService.class).getSender();
        LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        // The handle is called as results come in. The blocking queue passes them to the test
        // thread, which waits on poll instead of sleeping.
        sender.setCommandHandle(new CommandHandle() {
            @Override
            public void onResult(CommandCode code, Object result, CommandTask source) {
                results.add(new Object[]{code, result});
            }
        });
        // A 2 s sleep can only succeed under this 1 s limit if the ack's longer request replaces
        // it, and the SUCCESS assertion depends on that.
        sender.setTimeout(Duration.ofSeconds(1));
        // The sleep command's ack asks for 5 s: 2 s of work ends well, 7 s times out.
        sender.send("thermal", "sleep", "2");
        sender.send("thermal", "sleep", "7");
        // Going by the assertions: a sum with a non-numeric argument is refused with a NACK, fail
        // ends in EXEC_FAIL, and an unknown target fails to send.
        sender.send("thermal", "sum", "x");
        sender.send("thermal", "fail", "broken");
        sender.send("nosuch", "getState", "");
        Map<CommandCode, Object> byCode = new EnumMap<>(CommandCode.class);
        // Each poll waits up to 8 s, long enough for the 7 s sleep to hit its 5 s limit. A null
        // poll fails the test at r[0], and two results with the same code would overwrite each
        // other in the map.
        for (int i = 0; i < 5; i++) {
            Object[] r = results.poll(8, TimeUnit.SECONDS);
            byCode.put((CommandCode) r[0], r[1]);
        }
        assertEquals("Slept 2 s", byCode.get(CommandCode.SUCCESS));
        assertTrue(byCode.get(CommandCode.TIMEOUT) instanceof TimeoutException);
        assertTrue(byCode.get(CommandCode.NACK) instanceof CommandNack);
        assertTrue(byCode.get(CommandCode.EXEC_FAIL) instanceof IllegalStateException);
        assertTrue(byCode.get(CommandCode.SEND_FAIL) instanceof IllegalArgumentException);
    }
}
