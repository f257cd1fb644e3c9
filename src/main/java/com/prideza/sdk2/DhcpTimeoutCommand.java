package com.prideza.sdk2;

/**
 * Sets how long the printer waits for a DHCP answer: operation 'E', then the timeout byte.
 */
public class DhcpTimeoutCommand extends MacCommand {
    public DhcpTimeoutCommand(String mac, byte timeout) {
        super('E', mac, new byte[]{timeout});
    }
}
