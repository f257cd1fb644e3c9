package com.prideza.sdk2;

/**
 * Sets the printer's IP: operation 'A', then the IP as ASCII text.
 */
public class SetIpCommand extends MacCommand {
    public SetIpCommand(String mac, String ip) {
        super('A', mac, ipText(ip));
    }
}
