package com.prideza.sdk2;

/**
 * Turns the printer's DHCP on or off: operation 'D', then one byte, 1 or 0.
 */
public class DhcpEnableCommand extends MacCommand {
    public DhcpEnableCommand(String mac, boolean enable) {
        super('D', mac, new byte[]{(byte) (enable ? 1 : 0)});
    }
}
