/*
 * A Swing table model kept in step with an entity tree: each child entity becomes a row keyed by a
 * CountedName, each PropertyInfo a column, and each cell a NodeBinding holding a value. childAdded
 * and childRemoved grow and shrink the parallel rows and cells arrays. visit writes property
 * values into cells and fires cell updates. Row and column lookups return the stored count and
 * number rather than the scan position, so those values must match the array positions.
 */
package com.evvodex.admin.guitool;

import java.util.Iterator;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import app.kernel.Attribute2;
import app.kernel.Entity;
import app.kernel.EntityListener;
import app.kernel.NodeVisitor;

public class NodeTableModel extends AbstractTableModel implements EntityListener, NodeVisitor{
	protected NodeBinding[][] cells=null;
	protected PropertyInfo[] columns=null;
	protected CountedName[] rows=null;

	public NodeTableModel(CountedName[] rows, PropertyInfo[] columns,NodeBinding[][] cells){
		this.rows=rows;
		this.columns=columns;
		this.cells=cells;
	}
	
	public int getColumnCount(){
		return columns.length;
	}

	public Object getValueAt(int row, int column){
		return cells[row][column].getValue();
	}

	/**
	 * Reports zero rows before the first addRow, while cells or rows are still null.
	 */
	public int getRowCount() {
		if(cells==null||(rows==null)||rows.length==0)
			return 0;
		return rows.length;
	}
    
    public String getColumnName(int column) {
        return columns[column].getDisplayName();        
    }


	// Rows after a removed one move up by one position.
	private void reindexRows(int start) {
		for(int i=start;i<rows.length;i++)
			rows[i].decrementCount();
	}
	
	void removeRow(int idx){
		int curLength=rows.length;
		
		// Builds arrays one element shorter, copying everything except idx; the three branches
		// differ only in which copies are empty. Removing idx 1 from rows a, b, c keeps a then c.
		NodeBinding[][] newCells=new NodeBinding[curLength-1][];
		if(idx==0){
			System.arraycopy(cells,1,newCells,0,curLength-1);
		}
		else if(idx==curLength-1){
			System.arraycopy(cells,0,newCells,0,curLength-1);
		}
		else{
			System.arraycopy(cells,0,newCells,0,idx);
			System.arraycopy(cells,idx+1,newCells,idx,curLength-idx-1);
		}
		cells=newCells;
				
		CountedName[] newRows=new CountedName[curLength-1];
		if(idx==0){
			System.arraycopy(rows,1,newRows,0,curLength-1);
		}
		else if(idx==curLength-1){
			System.arraycopy(rows,0,newRows,0,curLength-1);
		}
		else{
			System.arraycopy(rows,0,newRows,0,idx);
			System.arraycopy(rows,idx+1,newRows,idx,curLength-idx-1);
		}
		rows=newRows;
		
		
		// In that example c had count 2 and now gets 1, so each row's count again equals its
		// index.
		reindexRows(idx);
		
		this.fireTableRowsDeleted(idx,idx);
	}
	
	void addRow(NodeBinding[] row) {			
		int idx=0;
		if(rows==null){
			// The first row creates both arrays. Later rows are copied into arrays one element
			// longer and appended at the end, so idx equals the new row's position.
			cells=new NodeBinding[1][columns.length];
			cells[0]=row;		
			
			rows=new CountedName[1];
			rows[0]=row[0].getCountedName();
		}
		else{
			idx=rows.length;
			NodeBinding[][] newCells=new NodeBinding[idx+1][];
			System.arraycopy(cells,0,newCells,0,idx);					
			newCells[idx]=row;
			cells=newCells;
			
			CountedName[] newRows=new CountedName[idx+1];
			System.arraycopy(rows,0,newRows,0,idx);
			newRows[idx]=row[0].getCountedName();
			rows=newRows;
		
		}	
		
		this.fireTableRowsInserted(idx,idx);
	}
	
	public void clear(){
		cells=null;
		columns=null;
		rows=null;
	}

	/**
	 * When b is true, passes every property of node to this visitor through accept and adds this
	 * model as a listener on every descendant entity, recursing depth first. When b is false, it
	 * undoes both. The node passed in is not itself given the listener.
	 */
	public void updateTree(boolean b, Entity node){
		Map properties=node.getProperties();
		if(properties.size()>0){
			for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Attribute2 prop = (Attribute2) entry.getValue();
				if(b)
					prop.accept(this);
				else
					prop.unaccept(this);
			}
		}
		
		Map children=node.getChildren();
		if(children.size()>0){
			for (Iterator it = children.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Entity entity = (Entity) entry.getValue();
				if(b)
					entity.addEntityListener(this);
				else
					entity.removeEntityListener(this);
				
				updateTree(b, entity);
			}
		}		

	}
	

	public void childAdded(Entity node, Entity child) {
		NodeBinding[] rowEntry=new NodeBinding[columns.length];
		
		CountedName rowKey=null;
		// The row's count is the current row total, which is its index once added. Column 0 holds
		// the child's name, and the other cells start as null until visit fills them.
		if(rows==null) rowKey=new CountedName(child.getName(),0);
		else rowKey=new CountedName(child.getName(),rows.length);
		
		rowEntry[0]=new NodeBinding(rowKey,columns[0],child.getName());
		for(int i=1;i<columns.length;i++){
			rowEntry[i]=new NodeBinding(rowKey,columns[i],null);			
		}							
			
		addRow(rowEntry);
	}

	public void childRemoved(Entity node, Entity child) {
		// Child names are the row keys; a name that is not found is ignored.
		int idx=rowIndex(child.getName());
		if(idx!=-1){
			removeRow(idx);
		}
	}
	
	public void visit(Attribute2 prop) {
		int columnIndex=columnIndex(prop.getName());
		int rowIndex=rowIndex(prop.getEntity().getName());		
		
		// Properties whose name matches no column, or whose entity has no row, are ignored.
		if(columnIndex!=-1&&rowIndex!=-1){
			
			cells[rowIndex][columnIndex].setValue(prop.getValue());
			fireTableCellUpdated(rowIndex,columnIndex);	
		}		
	}
	
	private int columnIndex(String str){
		int i=0;
		for(;i<columns.length;i++){
			if(columns[i].getPropertyName().equals(str))
				break;
		}		
		
		if(i<columns.length)
			return columns[i].getNumber();
		else
			return -1;
	}
	
	/**
	 * The first row with a matching name wins, so duplicate names resolve to the earliest row.
	 */
	private int rowIndex(String str){
		if(rows==null)
			return -1;
		
		int i=0;
		for(;i<rows.length;i++){
			if(rows[i].getName().equals(str))
				break;
		}		
		
		if(i<rows.length)
			return rows[i].getCount();
		else
			return -1;
		
	}
}
