/*
 * Receives connection info events: one callback for new info and one for updates.
 */
package net.zaltato;

import java.util.EventListener;

/**
 * 连接状态
 */
public interface ConnectionInfoListener extends EventListener
{
    public void onInfo(ConnectionInfoEvent evt);

    public void onInfoUpdated(ConnectionInfoEvent evt);
}
