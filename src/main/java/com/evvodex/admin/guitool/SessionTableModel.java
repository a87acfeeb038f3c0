/*
 * Tracks the children of one named entity as rows and, like DestinationTableModel, mirrors each
 * new child into the navigation tree and registers a table for it. Here the child's table has
 * three columns and is itself a DestinationTableModel. Grandchildren therefore get tree nodes and
 * tables of their own too.
 */
package com.evvodex.admin.guitool;

import I18N.I18NTools;

import app.kernel.Entity;

public class SessionTableModel extends FilteredNodeTableModel {	
	
	SessionTableModel(String nodePath,CountedName[] rows, PropertyInfo[] columns,NodeBinding[][] cells){
		super(nodePath,rows, columns, cells);					
	}
	
	public void childAdded(Entity node, Entity child) {
		if(!nodeName.equals(node.getName()))
			return;
		
		super.childAdded(node, child);
		
		TreeNodeItem parent=(TreeNodeItem)node.getUserData();
		NodeItem destNode=new NodeItem(parent,child.getDisplayName(),null);		
		parent.addChild(destNode);
		MainFrame.getInstance().addNode(destNode,parent.getTreeNode());
		
		child.setUserData(destNode);
				
		PropertyInfo[] extProps=new PropertyInfo[3];
		extProps[0]=new PropertyInfo(I18NTools.getString("com.evvodex", "I18N.1576"),I18NTools.getString("com.evvodex", "I18N.1576"), 0);
		extProps[1]=new PropertyInfo("transacted", I18NTools.getString("com.evvodex", "I18N.1577"), 1);
		extProps[2]=new PropertyInfo("ack_mode", I18NTools.getString("com.evvodex", "I18N.1578"), 2);
			
		DestinationTableModel table=new DestinationTableModel(child.getName(),null,extProps,null);
		child.addEntityListener(table);
		MainFrame.getInstance().addTable(table, destNode.getPath());		
	}

	public void childRemoved(Entity node, Entity child) {
		if(!nodeName.equals(node.getName()))
			return;
		
		super.childRemoved(node, child);
		
		// The child's user data, set in childAdded, locates its tree item. Removing the tree node
		// and then clearing the cards covers all of its descendants.
		TreeNodeItem node2=(TreeNodeItem)child.getUserData();
		MainFrame.getInstance().removeNode(node2);
		node2.display();		
	}
}
