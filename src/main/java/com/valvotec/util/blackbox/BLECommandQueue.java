/*
 * Plain holder for one sent command: its text, the message type of the reply it expects, the time
 * it was sent and a resend count. It has no logic; until they are set, the fields are null and the
 * count is zero.
 */
package com.valvotec.util.blackbox;

import org.joda.time.DateTime;

/**
 * A command sent to the ULBotech box and waiting for its reply: the command text, the reply type
 * it expects, when it was (re)sent and how often it was resent.
 */
public class BLECommandQueue {
    private String command;
    private String messageType;
    /**
     * Null until setTime is called.
     */
    private DateTime time;
    private int count;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public DateTime getTime() {
        return time;
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
