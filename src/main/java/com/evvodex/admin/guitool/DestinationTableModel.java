/*
 * Tracks the children of one named entity as rows and also mirrors each added child into the
 * navigation tree. Each child also gets its own four-column table that listens on that child. The
 * child's tree item is stored as its user data, so childRemoved can find it again and remove both
 * the tree node and its card pages.
 */
package com.evvodex.admin.guitool;

import I18N.I18NTools;

import app.kernel.Entity;

public class DestinationTableModel extends FilteredNodeTableModel {	
	
	DestinationTableModel(String nodePath,CountedName[] rows, PropertyInfo[] columns,NodeBinding[][] cells){
		super(nodePath,rows, columns, cells);					
	}
			
	public void childAdded(Entity node, Entity child) {	
		if(!nodeName.equals(node.getName()))
			return;
		
		super.childAdded(node,child);
		
		// The parent's user data must already be a TreeNodeItem, which NodeItem.beforeAdd sets.
		TreeNodeItem parent=(TreeNodeItem)node.getUserData();
		NodeItem destNode=new NodeItem(parent,child.getDisplayName(),null);		
		parent.addChild(destNode);
		MainFrame.getInstance().addNode(destNode, parent.getTreeNode());
		
		child.setUserData(destNode);
		
		PropertyInfo[] extProps=new PropertyInfo[4];
		// The property name of column 0 is the localized text itself, so property updates match
		// this column only through that string.
		extProps[0]=new PropertyInfo(I18NTools.getString("com.evvodex", "I18N.1579"), I18NTools.getString("com.evvodex", "I18N.1579"), 0);
		extProps[1]=new PropertyInfo("destination", I18NTools.getString("com.evvodex", "I18N.1561"), 1);
		extProps[2]=new PropertyInfo("selector", I18NTools.getString("com.evvodex", "I18N.1562"), 2);
		extProps[3]=new PropertyInfo("type", I18NTools.getString("com.evvodex", "I18N.1563"), 3);
		
		FilteredNodeTableModel table=new FilteredNodeTableModel(child.getName(),null,extProps,null);
		child.addEntityListener(table);
		MainFrame.getInstance().addTable(table, destNode.getPath());		
	}

	public void childRemoved(Entity node, Entity child) {
		if(!nodeName.equals(node.getName()))
			return;
		
		super.childRemoved(node,child);
		
		TreeNodeItem node2=(TreeNodeItem)child.getUserData();
		MainFrame.getInstance().removeNode(node2);
		node2.display();	
	}
}
