/*
 * Registers dynamic MBeans on its own MBean server and mirrors each one as a node in the XML tree
 * file at XML_TREE_PATH. register adds the bean under ServerMonitor:name=<name>, records it in
 * registeredNames, then adds a tree node under a parent chosen by kind. unregister reverses both
 * steps, and setBeanAttribute forwards attribute writes to registered beans. Checked failures are
 * printed rather than thrown. Each tree change loads the file, edits one node and saves it while
 * holding the manager's lock, so two changes cannot interleave their load and save.
 */
package com.evvodex.jmx;

import mx4j.AbstractDynamicMBean;

import app.tools.FileUtils;

import java.io.File;
import java.util.HashMap;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanManager{
	
	private static final String XML_TREE_PATH = "xsl/tree/xmltree.xml";
	
	private static final String TEMPLATE_PATH = "xsl/tree/xmltree_template.xml";
	
	/**
	 * Name to ObjectName of beans this manager registered, guarded by this; a name is added only
	 * after the server accepts the bean.
	 */
	HashMap registeredNames = new HashMap();
	
	private MBeanServer server = MBeanServerFactory.createMBeanServer();
	
	
	/**
	 * A failed copy is only printed, leaving whatever tree file already exists.
	 */
	public MBeanManager(){
		File template = new File(TEMPLATE_PATH);
		File target = new File(XML_TREE_PATH);
		
		//目标文件恢复到模板状态。
		try{
			FileUtils.copyFile(template, target);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public MBeanServer getServer(){
		return server;
	}
	
	/**
	 * A name already present is ignored; if it is still absent after registerBean, registration
	 * failed and the tree is left untouched.
	 */
	public void register(String name,AbstractDynamicMBean mbean,int kind){
		synchronized(this){
			if(registeredNames.containsKey(name))
				return;
			registerBean(name,mbean);
			if(!registeredNames.containsKey(name))
				return;
		}
		try{
			setRefreshInterval(name,kind);
		}catch(Exception e){
			e.printStackTrace();
		}
		

	}
	
	/**
	 * Maps kind to a parent id, with "10" for any other value. Example: PARENT_300 gives "300", so
	 * addChild numbers the node 301, or one past its highest sibling.
	 */
	private synchronized void setRefreshInterval(String name,int kind) throws Exception{
		JDomTree t = new JDomTree(XML_TREE_PATH);
		
		String pid = "10";
		
		switch(kind){
			case MBeanKindEnum.PARENT_30:
				pid= "30";
				break;
			case MBeanKindEnum.PARENT_50:
				pid = "50";
				break;
			case MBeanKindEnum.PARENT_300:
				pid = "300";
				break;
			case MBeanKindEnum.PARENT_550:
				pid = "550";
				break;
			case MBeanKindEnum.PARENT_650:
				pid = "650";
				break;
			case MBeanKindEnum.PARENT_680:
				pid = "680";
				break;
			default:
				break;
		}
		
		t.addChild(name,pid);
		t.save(XML_TREE_PATH);

	}
	
	private synchronized void registerBean(String name,AbstractDynamicMBean mbean){
		if(registeredNames.containsKey(name))
			return;
		
		ObjectName objectName = null;
		try {
			objectName = new ObjectName((new StringBuffer()).append("ServerMonitor:").append("name=").append(name).toString());

			// Registering before put means a rejected bean never enters registeredNames.
			server.registerMBean(mbean, objectName);
			
			registeredNames.put(name,objectName);
		} catch (InstanceAlreadyExistsException e) {
			e.printStackTrace();
		} catch (MBeanRegistrationException e) {
			e.printStackTrace();
		} catch (NotCompliantMBeanException e) {
			e.printStackTrace();
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The tree node is removed even when the name was not registered or unregistering failed.
	 */
	public void unregister(String name){
		unregisterBean(name);
		try{
			removeFromTree(name);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	private synchronized void removeFromTree(String name) throws Exception{
		JDomTree jtree = new JDomTree(XML_TREE_PATH);
		jtree.removeNode(name);
		jtree.save(XML_TREE_PATH);
	}
	
	private synchronized void unregisterBean(String name){
		if(!registeredNames.containsKey(name))
			return;
		
		ObjectName objectName = null;
		try {
			objectName = new ObjectName((new StringBuffer()).append("ServerMonitor:").append("name=").append(name).toString());

			server.unregisterMBean(objectName);
			
			// Reached only when the server unregistered the bean; on any caught exception the
			// entry stays.
			registeredNames.remove(name);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (InstanceNotFoundException e) {
			e.printStackTrace();
		} catch (MBeanRegistrationException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Membership is checked under the lock, but the server call runs outside it. The attribute
	 * should be one the bean declares writable, such as LeftMessage; failures are printed.
	 */
	public void setBeanAttribute(String name,String attribute,Object obj){

		synchronized(this){
			if(!registeredNames.containsKey(name))
				return;
		}
		
		ObjectName objectName = null;
		try {
			objectName = new ObjectName((new StringBuffer()).append("ServerMonitor:").append("name=").append(name).toString());
			Attribute attr = new Attribute(attribute,obj);
			server.setAttribute(objectName, attr);
		} catch (MBeanRegistrationException e) {
			e.printStackTrace();
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (ReflectionException e) {
			e.printStackTrace();
		} catch (InstanceNotFoundException e) {
			e.printStackTrace();
		} catch (MBeanException e) {
			e.printStackTrace();
		} catch (AttributeNotFoundException e) {
			e.printStackTrace();
		} catch (InvalidAttributeValueException e) {
			e.printStackTrace();
		}

	}
}
