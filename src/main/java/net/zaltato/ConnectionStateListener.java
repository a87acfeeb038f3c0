package net.zaltato;

import java.util.EventListener;

/**
 * 客服端连接状态监听
 */
public interface ConnectionStateListener extends EventListener
{
    /**
     * 上线事件
     * @param evt 消息
     */
    public void onConnected(ConnectionMessageEvent evt);

    /**
     * 下线事件
     * @param evt  消息
     */
    public void onDisconnected(ConnectionMessageEvent evt);

    /**
     * 接收消息事件
     * @param evt
     */
    public void onReceived(ConnectionMessageEvent evt);

    /**
     * 断开事件
     * @param evt
     */
    public void onClosed(ConnectionMessageEvent evt);
}
