/*
 * Shows a small dialog with an Ok button under four stacked text labels, whose text is copied from
 * fields once while the dialog is built. The constructor turns on window events and lays out the
 * panels. Both the Ok button, through actionPerformed, and the window's close box, through
 * processWindowEvent, end in close, which disposes the dialog.
 */
package com.evvodex.admin.gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog implements ActionListener {
  private JPanel mainPanel=new JPanel();
  private JPanel contentPanel=new JPanel();
  private JPanel buttonPanel=new JPanel();
  private JPanel westPanel=new JPanel();
  private JPanel infoPanel=new JPanel();
  private JButton okButton=new JButton();
  /**
   * This label gets no text or icon in initUi, so it adds nothing to westPanel apart from the
   * space inside its 10-pixel empty border.
   */
  private JLabel westLabel=new JLabel();
  private JLabel productNameLabel=new JLabel();
  private JLabel versionLabel=new JLabel();
  private JLabel copyrightLabel=new JLabel();
  private JLabel buildDateLabel=new JLabel();
  private BorderLayout mainLayout=new BorderLayout();
  private BorderLayout contentLayout=new BorderLayout();
  private FlowLayout flowLayout=new FlowLayout();
  private GridLayout gridLayout=new GridLayout();
  
  //display message
  private String productName="";
  /**
   * These values reach the labels only in initUi, so changing them after construction does not
   * change what the dialog shows.
   */
  private String version="1.0";
  private String copyright="";
  private String buildDate="";

  public AboutDialog(Frame parent) {
    super(parent);
    // This is needed so that processWindowEvent receives window events even though no
    // WindowListener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    
    try {
      initUi();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private void initUi() throws Exception {
    this.setTitle("About");
    mainPanel.setLayout(mainLayout);
    contentPanel.setLayout(contentLayout);
    buttonPanel.setLayout(flowLayout);
    westPanel.setLayout(flowLayout);
    westPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    // Four rows by one column gives one row for each of the four info labels added below.
    gridLayout.setRows(4);
    gridLayout.setColumns(1);
    
    productNameLabel.setText(productName);
    versionLabel.setText(version);
    copyrightLabel.setText(copyright);
    buildDateLabel.setText(buildDate);
    
    infoPanel.setLayout(gridLayout);
    // The 60-pixel left inset keeps the text away from the west panel.
    infoPanel.setBorder(BorderFactory.createEmptyBorder(10,60,10,10));
    
    okButton.setText("Ok");
    okButton.addActionListener(this);
    westPanel.add(westLabel,null);
    contentPanel.add(westPanel,BorderLayout.WEST);
    this.getContentPane().add(mainPanel,null);
    infoPanel.add(productNameLabel,null);
    infoPanel.add(versionLabel,null);
    infoPanel.add(copyrightLabel,null);
    infoPanel.add(buildDateLabel,null);
    contentPanel.add(infoPanel,BorderLayout.CENTER);
    buttonPanel.add(okButton,null);
    mainPanel.add(buttonPanel,BorderLayout.SOUTH);
    // The content goes at the top and the buttons at the bottom, leaving the centre of mainPanel
    // empty.
    mainPanel.add(contentPanel,BorderLayout.NORTH);
    this.setResizable(true);
  }

  protected void processWindowEvent(WindowEvent e) {
    // The dialog is disposed first, and the event is still passed on so the superclass's own
    // handling runs.
    if (e.getID()==WindowEvent.WINDOW_CLOSING)
      close();
    super.processWindowEvent(e);
  }
  
  void close()
  {
    this.dispose();
  }

  public void actionPerformed(ActionEvent e) {
    // The source check means that only the Ok button closes the dialog through this listener.
    if (e.getSource()==okButton)
      close();
  }

  
  
}
