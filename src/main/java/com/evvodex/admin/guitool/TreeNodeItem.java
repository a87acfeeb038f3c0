/*
 * The contract for navigation tree entries: parent and child links, the backing Swing tree node, a
 * name and path, an icon, and a display action.
 */
package com.evvodex.admin.guitool;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public interface TreeNodeItem {
	public void setTreeNode(DefaultMutableTreeNode node);
	public DefaultMutableTreeNode getTreeNode();
	public void setParent(TreeNodeItem node);
	public TreeNodeItem getParent();	
	
	public void addChild(TreeNodeItem node);
	public TreeNodeItem[] getChildren();
	
	public String getName();
	public String getPath();
	public ImageIcon getIcon();
	public void display();
}
