package com.prideza.sdk2;

/**
 * Restarts the printer so new settings take effect: operation 'R', no payload.
 */
public class RebootCommand extends MacCommand {
    public RebootCommand(String mac) {
        super('R', mac, new byte[0]);
    }
}
