/*
 * Backs a Swing table with a row array and a column-name array supplied by the caller. Rows are
 * kept by reference, so changes to the caller's arrays show in the table. Each change to the rows
 * fires the matching table event so that attached views refresh.
 */
package com.evvodex.admin.gui;

import javax.swing.table.AbstractTableModel;

public class ArrayTableModel extends AbstractTableModel {

  protected Object[][] data = null;
  protected String[] columnNames = null;
  
  public ArrayTableModel(Object[][] data, String[] names) {
    this.data=data;
    this.columnNames=names;
  }

  public int getColumnCount() {
    return columnNames.length;
  }
  public Object getValueAt(int row, int col) {
    return data[row][col];
  }
  public int getRowCount() {
    // Null data counts as zero rows, which is also the state after clear.
    if(data==null) return 0;
    else return data.length;
  }
  public String getColumnName(int column) { 
    return columnNames[column]; 
  }
  
  /**
   * delete a row
   */
  void removeRow(int index) {
    // The index must be in 0..length-1. For example, removing index 2 from five rows copies rows
    // 0–1 unchanged and shifts rows 3–4 down to 2–3, leaving four rows.
    Object[][] newData=new Object[data.length-1][];    
    if(index==0) {
      System.arraycopy(data,1,newData,0,data.length-1);
    }
    else if(index==data.length-1) {
      System.arraycopy(data,0,newData,0,data.length-1);
    }
    else {
      System.arraycopy(data,0,newData,0,index);   
      System.arraycopy(data,index+1,newData,index,data.length-index-1);
    }
    data=newData;
    fireTableRowsDeleted(index,index);
  }
  /**
   * add a row
   */
  void addRow(Object[] row) {
    // Each call copies all row references into an array one longer. The new row goes last, and its
    // index (the old length) is reported to listeners.
    Object[][] newData=new Object[data.length+1][];
    System.arraycopy(data,0,newData,0,data.length);
    newData[data.length]=row;
    data=newData;
    fireTableRowsInserted(data.length-1,data.length-1);
    
  }
  
  /**
   * releases the data and the column names
   */
  public void clear() {
    data=null;
    columnNames=null;
  }
  
}
