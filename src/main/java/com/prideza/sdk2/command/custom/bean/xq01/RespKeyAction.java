package com.prideza.sdk2.command.custom.bean.xq01;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reply to XQ01Cmd's KEYWHAT query: the numbers in the reply text, in the order
 * XQ01Cmd.addSetKeyCmd sets them (key, action type, state, time); a missing number is -1.
 */
public class RespKeyAction {
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final int[] values = {-1, -1, -1, -1};

    public RespKeyAction(byte[] data) {
        if (data != null) {
            Matcher m = NUMBER.matcher(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < values.length && m.find(); i++) {
                try {
                    values[i] = Integer.parseInt(m.group());
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
    }

    public int getKey() {
        return values[0];
    }

    public int getType() {
        return values[1];
    }

    public int getState() {
        return values[2];
    }

    public int getTime() {
        return values[3];
    }

    @Override
    public String toString() {
        return "RespKeyAction{key=" + getKey() + ", type=" + getType() + ", state=" + getState() + ", time=" + getTime() + "}";
    }
}
