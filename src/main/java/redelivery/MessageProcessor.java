package redelivery;

import javax.jms.Message;

/**
 * 消息处理接口.
 */
public interface MessageProcessor
{

	/**
	 * 处理消息.
	 * @param message javax.jms.Message
	 * @param arg additional argument
	 * @return 处理后的消息
	 */
	Message process(Message message,Object arg);
}
