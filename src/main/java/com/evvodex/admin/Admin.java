package com.evvodex.admin;

/**
 * 接口定义，执行管理指令
 */
public interface Admin
{
	/**
	 * 与服务器建立连接，真正执行管理动作前必须调用该方法以初始化
	 * @throws AdminException 如果监听类型错误
	 * @throws Exception 其它错误，如连接服务器失败
	 */
	public void connect() throws AdminException, Exception;
	
	/**
	 * 创建守护程序，监听端口和主机由传入参数决定，其它配置项使用默认
	 *
	 * @param name 唯一的守护程序名称
	 * @param host 监听主机
	 * @param port 监听端口
	 * @throws Exception
	 */
	public void createDemon(String name, int port, String host)
		throws Exception;
		
	/**
	 * 创建守护程序，监听端口和协议则由传入参数决定，其它配置项使用默认
	 *
	 * @param name 唯一的守护程序名称
	 * @param host 监听主机
	 * @param port 监听端口
	 * @param socketType 监听协议，jmp监听非安全SOCKET，jmps监听安全SOCKET
	 * @param allowedHosts 允许访问主机
	 * @throws Exception
	 */
	public void createDemon(String name, int port, String host, String socketType, String allowedHosts)
		throws Exception;

	/**
	 * 创建守护程序，详细配置创建的守护监听程序，同createUser一样，如果不指定其中的属性，
	 * 则不写入该属性的配置
	 *
	 * @param name 唯一的守护程序名称
	 * @param host 监听主机
	 * @param port 监听端口
	 * @param socketType 监听协议，jmp监听非安全SOCKET，jmps监听安全SOCKET
	 * @param allowedHosts 允许访问主机
	 * @param serverSendBuffer 服务器SOCKET发送缓存，不大于0表示不指定
	 * @param serverReceiveBuffer 服务器SOCKET接收缓存，不大于0表示不指定
	 * @param channelSendBuffer 通道SOCKET发送缓存，不大于0表示不指定
	 * @param channelReceiveBuffer 通道SOCKET接收缓存，不大于0表示不指定
	 * @throws Exception
	 */
	public void createDemon(String name, int port, String host, String socketType,String allowedHosts,
		int serverSendBuffer, int serverReceiveBuffer, int channelSendBuffer, int channelReceiveBuffer)
		throws Exception;
		
	/**
	 * 删除守护程序，相应的配置也会被移除
	 * @param name
	 * @throws Exception
	 */
	public void deleteDemon(String name) throws Exception;

	/**
	 * 为ConnectionFactory创建别名
	 * @param alias
	 * @param factoryName
	 * @throws Exception
	 */
	public void createAliaseForConnectionFactory(String alias, String factoryName)
		throws Exception;
		
	/**
	 * 删除别名信息
	 * @param alias
	 * @throws Exception
	 */
	public void deleteAliaseForConnectionFactory(String alias)
		throws Exception;
	
	/**
	 * 创建队列，其它配置项使用默认
	 *
	 * @param name 队列名称，例如aQueueName, /boss/queue
	 * @throws Exception
	 */
	public void createQueue(String name) throws Exception;
	
	/**
	 * 创建队列并指定缓存大小和过载处理策略
	 *
	 * @param name 队列名称，例如aQueueName, /boss/queue
	 * @param cacheSize 缓存中的消息数量
	 * @param maxMessages 队列可以容纳的消息数量
	 * @param mode 过载处理策略，为null时不指定
	 * @throws Exception
	 */
	public void createQueue(String name, int cacheSize, int maxMessages, String mode) throws Exception;
	
	/**
	 * 创建队列并指定各类配置参数
	 *
	 * @param name 队列名称，例如aQueueName, /boss/queue
	 * @param cacheSize 缓存中的消息数量
	 * @param expiration 清理间隔
	 * @param maxMessages 队列可以容纳的消息数量
	 * @param mode 过载处理策略，为null时不指定
	 * @param flowControl 流控起始大小
	 * @throws Exception
	 */
	public void createQueue(String name, int cacheSize, long expiration, int maxMessages, String mode, int flowControl) throws Exception;
	
	/**
	 * 删除队列并清除相应的配置
	 * @param name 队列名称
	 * @throws Exception
	 */
	public void deleteQueue(String name) throws Exception;
	
	/**
	 * 创建主题，其它配置项使用默认
	 *
	 * @param name 主题名称，例如aTopicName, /boss/topic, ~GroupName/TopicBaseName
	 * @throws Exception
	 */
	public void createTopic(String name) throws Exception;
		
	/**
	 * 删除主题
	 *
	 * @param name 主题名称
	 */
	public void deleteTopic(String name) throws Exception;
	
	/**
	 * 创建权限组
	 * 
	 * @param name 权限组名称
	 * @throws Exception
	 */
	public void createGroup(String name) throws Exception;
	
	/**
	 * 删除权限组
	 *
	 * @param name 权限组名称
	 */
	public void deleteGroup(String name) throws Exception;
	
	/**
	 * 添加组分配的队列许可
	 * @param group 权限组名称
	 * @param grantedQueue 被授权的队列名称，支持通配符
	 * @throws Exception
	 */
	public void addGrantedQueueForGroup(String group, String grantedQueue) throws Exception;
	
	/**
	 * 添加组分配的队列许可，允许用户分配相应的队列权限
	 * @param group
	 * @param grantedQueue 被授权的队列名称, 支持通配符
	 * @param allowBrowser 是否允许浏览
	 * @param allowSender 是否允许向该队列生产消息
	 * @param allowReceiver 是否允许向该队列消费消息
	 * @throws Exception
	 */
	public void addGrantedQueueForGroup(String group, String grantedQueue,
		boolean allowBrowser, boolean allowSender, boolean allowReceiver) throws Exception;
		
	/**
	 * 删除组分配的队列许可
	 * @param group 权限组名称
	 * @param grantedQueue 队列名称
	 * @throws Exception
	 */
	public void deleteGrantedQueueForGroup(String group, String grantedQueue) throws Exception;
	
	/**
	 * 添加组分配的主题许可，允许用户分配相应的主题权限
	 * @param group
	 * @param grantedTopicBaseName 被授权的主题basename, 支持通配符
	 * @throws Exception
	 */
	public void addGrantedTopicForGroup(String group, String grantedTopicBaseName) throws Exception;
	
	/**
	 * 添加组分配的主题许可，允许用户分配相应的主题权限
	 * @param group 权限组名称
	 * @param grantedTopicBaseName 被授权的主题basename, 支持通配符
	 * @param allowPublisher 是否允许向该主题发布消息
	 * @param allowSubscriber 是否允许订阅该主题
	 * @param allowDurableSubscriber 是否允许订阅该持久主题
	 * @throws Exception
	 */
	public void addGrantedTopicForGroup(String group, String grantedTopicBaseName,
		boolean allowPublisher, boolean allowSubscriber, boolean allowDurableSubscriber)
		throws Exception;
		
	/**
	 * 删除组分配的主题许可
	 * @param group 权限组名称
	 * @param grantedTopicBaseName 被授权的主题basename, 支持通配符
	 * @throws Exception
	 */
	public void deleteGrantedTopicForGroup(String group, String grantedTopicBaseName) throws Exception;
	
	/**
	 * 创建资源分组，用来配置不同用户组的能力，每一个资源分组创建后，可以指定最大Session数量，
	 * 最大临时队列数量，最大消费者数量，最大生产者数量。不受控制的请指定为0，同添加用户一样的，
	 * 不受控制的属性值不会写入配置中，只有配置值大于0才会被写入。
	 * @param name
	 * @throws Exception
	 */
	public void createResourceGroup(String name, int session,
		int tmpQueue, int producer, int consumer) throws Exception;
		
	/**
	 * 删除资源分组
	 * @param name
	 * @throws Exception
	 */
	public void deleteResourceGroup(String name) throws Exception;
	
	/**
	 * 创建连接工厂用户，如果连接工厂需要用户使用特定的用户名/密码登录，则需要在此创建新用户。
	 * 如果password, group, resource和allowHosts中不需要有一个或多个项目，请将相应参数指定为null
	 *
	 * @param name 登录用户名
	 * @param password 登录密码
	 * @param group 用户所属权限组
	 * @param resource 用户所属资源分组
	 * @param allowHosts 允许主机
	 * @throws Exception
	 */
	public void createUser(String name, String password, String group, String resource, String allowHosts)
		throws Exception;
		
	/**
	 * 删除用户配置信息
	 * @param name
	 * @throws Exception
	 */
	public void deleteUser(String name) throws Exception;
	
	/**
	 * 关闭服务器
	 * @throws Exception
	 */
	public void shutdown() throws Exception;
	
	/**
	 * 重启服务器
	 * @throws Exception
	 */
	public void reboot() throws Exception;
	
	/**
	 * 从服务器中取配置的XML，写入本地文件并返回该文件名
	 * @throws Exception
	 */
	public String getConfiguration()
		throws Exception;

	/**
	 * 直接为服务器配置写入一个属性
	 * @param groupId 参数id
	 * @param key 参数名，有组的层级关系，用#号分隔，例如log#level
	 * @param value 参数值
	 * @throws Exception
	 */
	public void setConfigurationProperty(byte groupId, String key, String value)
		throws Exception;
	
	/**
	 * 关闭管理对象，释放其占用的资源
	 *
	 */
	public void close();
}
