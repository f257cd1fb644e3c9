package com.prideza.sdk2;

/**
 * Sets the printer's gateway: operation 'C', then the gateway as ASCII text. ('B', the netmask, is
 * SearchCommand.)
 */
public class SetGatewayCommand extends MacCommand {
    public SetGatewayCommand(String mac, String gateway) {
        super('C', mac, ipText(gateway));
    }
}
