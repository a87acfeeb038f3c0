/*
 * Event raised by a routing BaseSubsystem that carries a text message, the type the connection
 * state callbacks receive.
 */
package net.zaltato;

import java.util.EventObject;

import routing.BaseSubsystem;

/**
 * 消息事件
 */
public class ConnectionMessageEvent extends EventObject
{
    String message;   //消息

    public ConnectionMessageEvent(BaseSubsystem source, String message)
    {
        super(source);

        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
