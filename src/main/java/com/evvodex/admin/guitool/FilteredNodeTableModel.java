/*
 * A NodeTableModel that ignores child events from any entity whose getName() differs from the
 * string passed as nodePath. Events from other entities therefore leave its rows untouched.
 */
package com.evvodex.admin.guitool;

import app.kernel.Entity;

public class FilteredNodeTableModel extends NodeTableModel {
	String nodeName;
	
	FilteredNodeTableModel(String nodePath,CountedName[] rows, PropertyInfo[] columns,NodeBinding[][] cells){
		super(rows, columns, cells);
		nodeName=nodePath;	
	}
		

	public void childAdded(Entity node, Entity child) {
		if(!nodeName.equals(node.getName()))
			return;
		
		super.childAdded(node,child);
	}

	public void childRemoved(Entity node, Entity child) {
		if(!nodeName.equals(node.getName()))
			return;
		
		super.childRemoved(node,child);
	}

}
