/*
 * Callback run on each timer tick; AbstractConnector reconnects from it.
 */
package net.zenbevex;

import java.util.EventListener;

/**
 * 定时事件监听,到时间时触发，事件
 */
public interface TimerListener extends EventListener
{
    public void onTimer(TimerEvent evt);
}
