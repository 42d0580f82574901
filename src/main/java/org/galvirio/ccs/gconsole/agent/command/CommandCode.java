package org.galvirio.ccs.gconsole.agent.command;

/**
 * How a command sent through a CommandSender ended.
 */
public enum CommandCode {
    /** Executed; the result is the command's return value. */
    SUCCESS,
    /** Could not be sent; the result is the exception. */
    SEND_FAIL,
    /** Refused by the agent; the result is the CommandNack. */
    NACK,
    /** No result in time; the result is a TimeoutException. */
    TIMEOUT,
    /** Cancelled before it ended. */
    CANCEL,
    /** Failed while executing; the result is the exception. */
    EXEC_FAIL
}
