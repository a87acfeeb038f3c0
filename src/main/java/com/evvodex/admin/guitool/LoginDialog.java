/*
 * Collects a server address, port, user name, password and a secure flag, and on OK opens a JMS
 * queue connection through ConnectionFactoryImpl. Invalid input or a failed connection shows an
 * error and keeps the dialog open. Success sets connected and hides the dialog, while closing or
 * Cancel only hide it and leave connected false. Callers read isConnected and getConnection once
 * the dialog is hidden; with a modal dialog, setVisible(true) returns only at that point.
 */
package com.evvodex.admin.guitool;

import I18N.I18NTools;

import com.evvodex.jms.ConnectionFactoryImpl;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog{
	/**
	 * Reset to false at the start of each connection attempt and set to true only after
	 * createQueueConnection returns.
	 */
	boolean connected;
	/**
	 * Keeps the last successful connection. A later failed attempt does not clear it, so check
	 * isConnected before using it.
	 */
	QueueConnection connection;

	public LoginDialog(Frame owner, boolean modal){
    	super(owner,modal);
    	
    	initComponents();		
    	
    	connected=false;
    	
    }	
    
    private void initComponents(){
    
       // Closing the window hides the dialog rather than disposing of it, so the dialog and its
       // field values can be shown again.
       addWindowListener(new WindowAdapter() {
           public void windowClosing(WindowEvent e){
               setVisible(false);
           }
       });
       
       pack();             
               
       getContentPane().setLayout(new GridBagLayout());
       
       // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the checkbox ends its row, and
       // the 90-pixel left inset indents it.
       getContentPane().add(secureCheckBox,  new GridBagConstraints(0, 4, 0, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 90, 0, 0), 0, 0));       
       // The button panel spans both columns below the checkbox row.
       getContentPane().add(buttonPanel,  new GridBagConstraints(0, 5, 2, 2, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));       
       // Fields take 0.9 of the spare width against 0.1 for the labels.
       getContentPane().add(passwordField, new GridBagConstraints(1, 3, 1, 1, 0.9, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 10), 0, 0));       
       getContentPane().add(passwordLabel, new GridBagConstraints(0, 3, 1, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 3, 0), 0, 0));       
       getContentPane().add(userField, new GridBagConstraints(1, 2, 1, 1, 0.9, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 10), 0, 0));       
       getContentPane().add(userLabel, new GridBagConstraints(0, 2, 1, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 3, 0), 0, 0));       
       getContentPane().add(portField, new GridBagConstraints(1, 1, 1, 1, 0.9, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 10), 0, 0));       
       getContentPane().add(portLabel, new GridBagConstraints(0, 1, 1, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 3, 0), 0, 0));       
       getContentPane().add(ipField, new GridBagConstraints(1, 0, 1, 1, 0.9, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 10), 0, 0));       
       getContentPane().add(ipLabel, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 3, 0), 0, 0));
       setResizable(false);       
       setSize(new Dimension(300, 220)); 
       setTitle(I18NTools.getString("com.evvodex", "I18N.14"));                                        
       ipLabel.setText(I18NTools.getString("com.evvodex", "I18N.141") + "IP");                                                      
       ipField.setText("");        
       ipField.setToolTipText("server ip");                                       
       portLabel.setText(I18NTools.getString("com.evvodex", "I18N.142"));              
       portField.setText("");
       portField.setToolTipText("server port");                                  
       userLabel.setText(I18NTools.getString("com.evvodex", "I18N.143"));           
       userField.setToolTipText("admin name");                                                                        
       passwordLabel.setText(I18NTools.getString("com.evvodex", "I18N.144"));             
       passwordField.setToolTipText("admin password");                 
       okButton.setText(I18NTools.getString("com.evvodex", "I18N.145"));        
       buttonPanel.add(okButton);
       buttonPanel.add(cancelButton);                                                      
       cancelButton.setText(I18NTools.getString("com.evvodex", "I18N.146"));           
       okButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               connect();
           }
       });               
       cancelButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               setVisible(false);
           }
       });              
       secureCheckBox.setText(I18NTools.getString("com.evvodex", "I18N.147"));               
    }
    
    
    /**
     * Validates the input, then connects. Each failure path returns before connected becomes true,
     * so the dialog stays visible for another try.
     */
    public void connect(){    	
    	// Only an empty address is rejected here; whitespace or malformed addresses are passed on
    	// to the factory.
    	if(ipField.getText()==null||"".equals(ipField.getText())){
    		DialogUtils.showError(this, I18NTools.getString("com.evvodex", "I18N.148"), I18NTools.getString("com.evvodex", "I18N.149"));
    		return;
    	}
    	
    	int port=0;    	
    	try{    		
    		// An empty or non-numeric port throws NumberFormatException and shows the second
    		// error. Numbers outside the valid port range are not rejected here.
    		port=Integer.parseInt(portField.getText());    		
    	}
    	catch(NumberFormatException ex){
    		DialogUtils.showError(this, I18NTools.getString("com.evvodex", "I18N.148"), I18NTools.getString("com.evvodex", "I18N.1491"));   
    		return;
    	}
    	
    	// Ticking the checkbox selects the "jmps" type instead of "jmp".
    	String type="jmp";
    	if(secureCheckBox.isSelected())
    		type="jmps";
    	
    	// An empty user name or password is passed on as null rather than as an empty string.
    	String userName=userField.getText().equals("")?null:userField.getText();    	  
    	String password=passwordField.getText().equals("")?null:passwordField.getText();
    	
    	connected=false;
    	try{
			// A JMSException here shows its text and returns, leaving connected false and the
			// dialog open.
			connection=new ConnectionFactoryImpl(type,ipField.getText(),port,10000L).createQueueConnection(userName,password);			
    	}
    	catch(JMSException ex){
    		DialogUtils.showError(this, I18NTools.getString("com.evvodex", "I18N.1492"),ex.toString());
			return;
    	}
    	
    	connected=true;    	
    	setVisible(false);
    }
    
	public boolean isConnected(){
		return connected;
	}
	
	public QueueConnection getConnection(){
		return connection;
	}

    
    private JLabel ipLabel=new JLabel();
    private JTextField ipField=new JTextField();
    private JLabel portLabel=new JLabel();
    private JTextField portField=new JTextField();
    private JLabel userLabel=new JLabel();
    private JTextField userField=new JTextField();
    private JLabel passwordLabel=new JLabel();
    private JTextField passwordField =new JPasswordField();
    private JPanel buttonPanel=new JPanel();
    private JButton okButton=new JButton();
    private JButton cancelButton=new JButton();
    private JCheckBox secureCheckBox=new JCheckBox();
}
