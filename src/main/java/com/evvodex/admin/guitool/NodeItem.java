/*
 * A tree item with a name, an optional icon, a parent link and an ordered list of children. It
 * serves both as a navigation tree entry and as an entity's user data. Its path, built from the
 * parent chain, is the key under which its card page is removed.
 */
package com.evvodex.admin.guitool;

import app.kernel.Entity;

import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class NodeItem implements TreeItem {	
	DefaultMutableTreeNode treeNode=null;
	TreeNodeItem parent;
	ArrayList children;
	String name;
	ImageIcon icon;
	
	NodeItem(TreeNodeItem parent,String name,ImageIcon icon){
		this.parent=parent;
		this.name=name;
		this.icon=icon;
		children=new ArrayList();
	}
	
	public void setTreeNode(DefaultMutableTreeNode node){
		treeNode=node;		
	}
	
	public DefaultMutableTreeNode getTreeNode(){
		return treeNode;
	}
	
	public void setParent(TreeNodeItem node){
		parent=node;
	}
	
	public TreeNodeItem getParent(){	
		return parent;
	}
	
	public void addChild(TreeNodeItem treenode){
		children.add(treenode);
	}
	
	/**
	 * Returns null rather than an empty array when there are no children; otherwise returns a new
	 * array in insertion order.
	 */
	public TreeNodeItem[] getChildren(){
		if(children.size()==0)
			return null;
		
		TreeNodeItem[] temp=new TreeNodeItem[children.size()];
		for(int i=0;i<children.size();i++){
			temp[i]=(TreeNodeItem)children.get(i);
		}
		
		return temp;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Walks up the parents to the root, then joins the names root first, each followed by a slash:
	 * root "a" with child "b" gives "a/b/".
	 */
	public String getPath() {
		ArrayList tempName=new ArrayList();
		TreeNodeItem temp=this;
		while(temp!=null){
			tempName.add(temp.getName());
			temp=temp.getParent();
		}
		
		StringBuffer sb=new StringBuffer();
	    for(int i=tempName.size()-1; i>=0; i--){
	        sb.append((String)tempName.get(i));
	        sb.append("/");
	    }	    
	    
	    return sb.toString();	  
	}
	
	
	public void setName(String str){
		name=str;
	}
	
	public ImageIcon getIcon(){
		return icon;
	}
	
	public void setIcon(ImageIcon icon){
		this.icon=icon;
	}
	
	public String toString(){
		return name;
	}

	/**
	 * Stores this item as the parent entity's user data, which the table models' childAdded later
	 * casts back to TreeNodeItem.
	 */
	public void beforeAdd(Entity parent, Entity child) {
		parent.setUserData(this);
	}

	// Removes the card of this item and, recursively, those of its children.
	public void display() {
		MainFrame.getInstance().removeCard(getPath());
		
		for(int i=0;i<children.size();i++){
			((TreeNodeItem)children.get(i)).display();
		}
	}
	
}
