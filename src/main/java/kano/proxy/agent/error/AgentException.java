/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package kano.proxy.agent.error;

public final class AgentException
extends RuntimeException {
    public AgentException(String message) {
        super(message);
    }
}
