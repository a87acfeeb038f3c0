package net.zaltato;

/**
 * 连接默认适配器，状态触发时实现触发事件
 */
public class ConnectionStateAdapter implements ConnectionStateListener
{
    /**
     * 默认触发的事件,
     * @param evt 事件类型
     */
    public void onConnected(ConnectionMessageEvent evt)
    {
    }

    /**
     * 默认下线事件
     * @param evt
     */
    public void onDisconnected(ConnectionMessageEvent evt)
    {
    }

    /**
     * 默认接收事件
     * @param evt
     */
    public void onReceived(ConnectionMessageEvent evt)
    {
    }

    /**
     * 默认客户端连接断开时触发
     * @param evt
     */
    public void onClosed(ConnectionMessageEvent evt)
    {
    }
}
