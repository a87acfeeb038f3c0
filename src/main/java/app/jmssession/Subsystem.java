/*
 * Starts the JMS connection service: for every listener name configured under server#demons it
 * builds a TCP endpoint, registers it with the network subsystem, records its settings in the
 * admin entity tree and binds a client connection factory for it in naming. Each incoming
 * connection passes through ConnectionAcceptor, which enforces the connection limit, adds a client
 * entity, attaches a ConnectionService and tracks the connection until release. A client id
 * already present in the shared set is rejected. start must run before the acceptor is used, since
 * it creates the entity tree and limits the acceptor reads; stop releases the endpoints, removes
 * all tracked connections and clears the rest.
 */
package app.jmssession;

import I18N.I18NTools;

import connection.Connection2;
import connection.ConnectionManager;

import app.endpoint.TcpEndpointConfig;
import app.kernel.Attribute2;
import app.kernel.Entity;
import app.kernel.RootHolder;
import app.core.ConnectionInfo;
import app.queue.QueueSubsystem;
import app.threadpool.PoolManager;
import auth.ConnectionCounter;
import errors.ConnectionException;
import listeners.ProtocolHandler;

import com.evvodex.BaseService;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.jms.ConnectionFactoryImpl;
import com.evvodex.naming.NamingSubsystem;
import com.evvodex.net.AbstractNetworkSubsystem;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.InvalidClientIDException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Subsystem
	extends BaseService
{
	static Logger log = Logger.getLogger("service.Subsystem");
	
	/**
	 * The same factory names and socket types also appear as literals in createListener, so a
	 * change has to be made in both places.
	 */
	final String normalSocketFactoryName="com.evvodex.net.sf.NormalSocketFactory";
	final String jsseSocketFactoryName="com.evvodex.net.sf.JSSESocketFactory";
	final String plainSocketType="jmp";
	final String secureSocketType="jmps";
	Configuration configuration=null;
	PoolManager threadPool=null;
	AbstractNetworkSubsystem network=null;
	QueueSubsystem queue=null;
	NamingSubsystem naming=null;
	ConnectionCounter connectionCounter=null;
	/**
	 * addClientId also synchronizes on the service, so its contains-then-add check is atomic:
	 * adding "c1" twice makes the second call throw InvalidClientIDException. A null id throws
	 * NullPointerException, since a TreeSet with natural ordering rejects null.
	 */
	Set clientIds=Collections.synchronizedSet(new TreeSet());
	ConnectionAcceptor connectionListener=null;
	/**
	 * -1 means no limit; initLimits normalizes the configured value and
	 * ConnectionAcceptor.initialize may lower it.
	 */
	int maxConnections=-1;
	/**
	 * Connections accepted by ConnectionAcceptor; its size is what the limit is checked against.
	 */
	Set connections=Collections.synchronizedSet(new HashSet());
	/**
	 * Maps each listener name to its TcpEndpointConfig; filled by createListeners and emptied by
	 * stop.
	 */
	Hashtable demons=new Hashtable(1);
	Entity serviceEntity;
	
	ConnectionCounter getConnectionCounter(){
		return connectionCounter;
	}
	
	synchronized void addClientId(String clientId)
		throws InvalidClientIDException{
		if(!clientIds.contains(clientId))
			clientIds.add(clientId);
		else
			throw new InvalidClientIDException("Another user has use this clientId: '"+clientId);
	}
	
	synchronized void removeClientId(String clientId){
		clientIds.remove(clientId);
	}
	
	//allowedhost
	private void addAllowedHosts(String name,TcpEndpointConfig listener){
		// For a listener named "main" the key is "server#demons#main#allowedhosts", read as a
		// comma-separated list; a missing key adds no hosts.
		String key="server#demons#"+name+"#allowedhosts";
		String[] addrs=configuration.getStrings(key,null,",");
		if(addrs!=null&&addrs.length>0){
			for(int i=0;i<addrs.length;i++){
				listener.addAllowedHost(addrs[i]);
			}
		}
	}
	
	private TcpEndpointConfig createListener(String name,Entity parent)
		throws ServiceException{
		//port
		String portName="server#demons#"+name+"#port";
		int port=configuration.getInt(portName,-1);
		// A port is required: a missing value comes back as -1 and stops start with a
		// ServiceException.
		if(port==-1)
			throw new ServiceException(" Listener port is not set or is a invalid value!");
		//socket type
		String sockettypeName="server#demons#"+name+"#sockettype";
		String defaultValue="com.evvodex.net.sf.NormalSocketFactory";
		// Only a sockettype of "jmps", in any letter case, selects the JSSE factory; a missing or
		// any other value keeps the normal one.
		if(configuration.getString(sockettypeName,plainSocketType).equalsIgnoreCase("jmps"))
			defaultValue="com.evvodex.net.sf.JSSESocketFactory";
		//ping interval
		String intervalName="server#demons#"+name+"#pinginterval";
		// Defaults to 60*1000, that is 60000, when no ping interval is configured.
		long period=configuration.getLong(intervalName,(long)60*1000);
		//InetAddress
		InetAddress addr=null;
		try{
			String bindingAddrName="server#demons#"+name+"#bindaddress";
			String bindingAddr=configuration.getString(bindingAddrName,null);
			// A configured bind address is resolved by name, otherwise the local host is used; a
			// resolution failure becomes a ServiceException carrying its message.
			if(bindingAddr!=null){
				addr=InetAddress.getByName(bindingAddr);
			}else{
				addr=InetAddress.getLocalHost();
				}
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}
		//Socket buffer
		String receiveBufferKey="server#demons#"+name+"#socketbuffer#server#receivebuffer";
		// Both server-side buffer sizes default to -1 when unset and are passed unchanged to the
		// endpoint and to the admin attributes.
		int serverReceiveBufferSize=configuration.getInt(receiveBufferKey,-1);
		String sendBufferKey="server#demons#"+name+"#socketbuffer#server#sendbuffer";
		int serverSendBufferSize=configuration.getInt(sendBufferKey,-1);
		
		//create listener config
		TcpEndpointConfig listener=new TcpEndpointConfig(addr,port,this,period,defaultValue,connectionListener);
		listener.setLabel(name);
		listener.setSendBufferSize(serverSendBufferSize);
		listener.setReceiveBufferSize(serverReceiveBufferSize);
		// Allowed hosts are set before processRequest, so the endpoint is complete when the network
		// subsystem receives it.
		addAllowedHosts(name,listener);
		//add to network subsystem
		try{
			// Registration comes before the admin entity is built, so a failure here leaves no
			// entity for this listener.
			network.processRequest(listener);
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}
		
		//add deamon entity
		Entity demonEntity=new Entity(name,name);
		parent.addChild(demonEntity);
		// From here on errors are printed and ignored; the listener is already registered and is
		// returned either way.
		try{
			Attribute2 binding_address=new Attribute2("binding_address");
			demonEntity.addProperty(binding_address.getName(),binding_address);
			binding_address.setType(String.class);
			binding_address.setDisplayName(I18NTools.getString("com.evvodex","I18N.1571"));
			// InetAddress.toString gives the host name and the literal address separated by a
			// slash.
			binding_address.setValue(addr.toString());
			Attribute2 demon_port=new Attribute2("port");
			demonEntity.addProperty(demon_port.getName(),demon_port);
			demon_port.setType(Integer.class);
			demon_port.setDisplayName(I18NTools.getString("com.evvodex","I18N.1586"));
			demon_port.setValue(new Integer(port));
			
			Attribute2 serverreceivebuffer_size=new Attribute2("receive_buffer_size");
			demonEntity.addProperty(serverreceivebuffer_size.getName(),serverreceivebuffer_size);
			serverreceivebuffer_size.setType(Integer.class);
			serverreceivebuffer_size.setDisplayName(I18NTools.getString("com.evvodex","I18N.1588"));
			serverreceivebuffer_size.setValue(new Integer(serverReceiveBufferSize));
			
			Attribute2 serversendbuffer_size=new Attribute2("send_buffer_size");
			demonEntity.addProperty(serversendbuffer_size.getName(),serversendbuffer_size);
			serversendbuffer_size.setType(Integer.class);
			serversendbuffer_size.setDisplayName(I18NTools.getString("com.evvodex","I18N.1589"));
			serversendbuffer_size.setValue(new Integer(serverSendBufferSize));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return listener;
	}
	
	private void createListeners()
		throws ServiceException{
		//add deamons entity
		Entity demonsEntity=new Entity("demon_entity",I18NTools.getString("com.evvodex","I18N.183"));
		serviceEntity.addChild(demonsEntity);
		
		// Listeners are created in configuration order; one failing name stops the loop, and
		// listeners already registered stay in demons and in the network subsystem.
		String[] serverNames=configuration.getStringArray("server#demons");
		if(serverNames!=null&&serverNames.length>0){
			for(int i=0;i<serverNames.length;i++){
				TcpEndpointConfig endpoint=createListener(serverNames[i],demonsEntity);
				demons.put(serverNames[i],endpoint); 
			}
		}
	}
	
	private void initLimits()
		throws ServiceException{
		connectionCounter=new ConnectionCounter();
		maxConnections=configuration.getInt("server#default#maxconnections",-1);
		// Values below -1 and zero are treated as unlimited: 0 or -5 become -1, while 100 stays
		// 100.
		if(maxConnections<-1||maxConnections==0)
			maxConnections=-1;
	}
	
	
	protected void start(Configuration props)
		throws ServiceException{
		if(log.isDebugEnabled()) log.debug(I18NTools.getString("com.evvodex","LOG.8"));
		configuration=props;
		
		serviceEntity=new Entity("service_entity",I18NTools.getString("com.evvodex","I18N.166"));
		RootHolder.getInstance().addChild(serviceEntity);
		//add client entity to service entity
		Entity clientEntity=new Entity("client_entity",I18NTools.getString("com.evvodex","I18N.15791"));
		serviceEntity.addChild(clientEntity);
		
		// The acceptor is created before createListeners, because every TcpEndpointConfig receives
		// it in its constructor.
		connectionListener=new ConnectionAcceptor();
		threadPool=(PoolManager)Kernel.getInstance().getService("kernel$threadpool");
		network=(AbstractNetworkSubsystem)Kernel.getInstance().getService("kernel$network");
		queue=(QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
		naming=(NamingSubsystem)Kernel.getInstance().getService("kernel$naming");
		// The services above are looked up first because createListener registers each endpoint
		// with network.
		initLimits();
		createListeners();
		
		// Keys are copied to an array first; Hashtable keeps no fixed order, so factories are
		// bound in no particular order.
		String[] serverNames=(String[])demons.keySet().toArray(new String[]{});
		for(String serverName:serverNames){
			TcpEndpointConfig listener=(TcpEndpointConfig)demons.get(serverName);
			String demonName=serverName;
			String demonHost=null;
			try{
				// An endpoint without an address gives the client factory the local host address
				// instead.
				if(listener.getAddress()==null)
					demonHost=InetAddress.getLocalHost().getHostAddress();
				else
					demonHost=listener.getAddress().getHostAddress();
			}catch(Exception e){
				throw new ServiceException(e.toString());}
			String sockettype=null;
			if(listener.getName()==normalSocketFactoryName)
				sockettype=plainSocketType;
			else
				sockettype=secureSocketType;
			int port=listener.getPort();
			
			// Client-side buffer sizes use keys separate from the server-side ones in
			// createListener and also default to -1.
			String clientReceiveBuffer="server#demons#"+serverName+"#socketbuffer#client#receivebuffer";
			int clientReceiveBufferSize=configuration.getInt(clientReceiveBuffer,-1);
			
			String clientSendBuffer="server#demons#"+serverName+"#socketbuffer#client#sendbuffer";
			int clientSendBufferSize=configuration.getInt(clientSendBuffer,-1);
			
			ConnectionFactoryImpl factory=new ConnectionFactoryImpl(
							sockettype,
							demonHost,
							port,
							listener.getTimeout(),
							clientSendBufferSize,
							clientReceiveBufferSize);
			
			// The factory is bound under the listener name, "@" and the kernel host name, e.g.
			// "main@host1".
			naming.bindObject( demonName+"@"+
				Kernel.getInstance().getHostName(),
				factory);
			}//for
	}
	
	protected void stop() 
		throws ServiceException{
		if(log.isDebugEnabled()) log.debug(I18NTools.getString("com.evvodex","LOG.81"));
		String[] serverNames=(String[])demons.keySet().toArray(new String[]{});
        for (String serverName : serverNames) {
            TcpEndpointConfig endpoint = (TcpEndpointConfig) demons.get(serverName);
            network.releaseRequest(endpoint);
        }
		demons.clear();
		ConnectionManager selector=network.getScheduler();
		// The connection set is copied and cleared before the removals, so the loop works only on
		// the copy.
		Connection2[] con=(Connection2[])connections.toArray(new Connection2[connections.size()]);
		connections.clear();
		for (Connection2 aCon : con) {
            selector.remove(aCon);
        }
		clientIds.clear();
		serviceEntity.clear();
	}
	
	/**
	 * Both methods synchronize on the acceptor, so admitting and releasing connections never run
	 * at the same time.
	 */
	private class ConnectionAcceptor
		implements ProtocolHandler{
			//for limits control
		public synchronized void initialize(Connection2 connection)
			throws ConnectionException{
			// The kernel's connection info is consulted when no limit is set, or when one is set
			// and enforced; disabled info rejects the connection, and its maximum replaces
			// maxConnections when smaller or when the local value is -1. With -1 locally and 50
			// from the info the field becomes 50; with 20 locally it stays 20. The new value stays
			// for later connections.
			if(!Kernel.getInstance().isLimited()||		//no limits is set
				(Kernel.getInstance().isLimited()&&		
				Kernel.getInstance().isEnforced())){	//context: maxconnections is -1 or given by context
				ConnectionInfo info=Kernel.getInstance().getConnectionInfo();
				if(!info.isEnabled())
					throw new ConnectionException(I18NTools.getString("com.evvodex","I18N.182"));
				int count=info.getMaxConnections();
				if(count!=-1){
					if(maxConnections==-1||maxConnections>count)
						maxConnections=count;
					}
				}
			// Only connections already accepted are counted: with a limit of 50 and 50 tracked,
			// the 51st is rejected before any entity is built.
			if(maxConnections!=-1&&connections.size()>=maxConnections){
				if(log.isEnabledFor(Priority.WARN))
					log.warn(I18NTools.getString("com.evvodex","LOG.82"));
				throw new ConnectionException("maxmum connections has been reached");
				}
			//build client entity
			
			Entity connectionEntity=new Entity(connection.toString(),connection.toString());
			serviceEntity.getChild("client_entity").addChild(connectionEntity);
			
			try{
				Attribute2 connectionStarted=new Attribute2("started");
				connectionEntity.addProperty(connectionStarted.getName(),connectionStarted);
				connectionStarted.setType(Boolean.class);
				connectionStarted.setDisplayName(I18NTools.getString("com.evvodex","I18N.1573"));
				connectionStarted.setValue(new Boolean(false));
				
				Attribute2 connectionUser=new Attribute2("user");
				connectionEntity.addProperty(connectionUser.getName(),connectionUser);
				connectionUser.setType(String.class);
				connectionUser.setDisplayName(I18NTools.getString("com.evvodex","I18N.15791"));
				
				Attribute2 connectionSessions=new Attribute2("login_time");
				connectionEntity.addProperty(connectionSessions.getName(),connectionSessions);
				connectionSessions.setType(String.class);
			}catch(Exception e){
				// Attribute errors are only printed, so the connection is still accepted.
				e.printStackTrace();
			}
			//add entity tree
			ConnectionService connectionService=new ConnectionService(connectionEntity,connection);
			connection.setAttachment(connectionService);
			// The connection is tracked only after its ConnectionService is attached.
			connections.add(connection);
			
			}
			
		public synchronized void release(Connection2 connection){
			if(log.isDebugEnabled()) log.debug("Connection listener:connection ("+connection+") disconnected");
			ConnectionService connectionService=(ConnectionService) connection.getAttachment();
			// Nothing is done for a connection without an attached ConnectionService.
			if(connectionService!=null){
				connectionService.close();
				connections.remove(connection);
				//remove from entity
				Entity clientEntity=serviceEntity.getChild("client_entity");
				if(clientEntity!=null)
					clientEntity.removeChild(connection.toString());
				}
		}
		
	}
}
