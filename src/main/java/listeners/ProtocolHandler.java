package listeners;

import errors.ConnectionException;

import connection.Connection2;

/**
 * 协议的接口
 */
public interface ProtocolHandler
{
    /**
     * 初始化方法，实例化连接
     * @param connection
     * @throws ConnectionException
     */
    public void initialize(Connection2 connection) throws ConnectionException;

    /**
     * 释放当前连接相关的资源
     * @param connection
     */
    public void release(Connection2 connection);
}
