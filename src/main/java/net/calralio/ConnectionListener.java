package net.calralio;

import java.util.EventListener;

/**
 * 连接状态监听,事件触发在线连接和下线
 */
public interface ConnectionListener extends EventListener
{
    /**
     * 客户端在线
     */
    public void onOpen();

    /**
     * 客户端下线
     */
    public void onClose();
}
