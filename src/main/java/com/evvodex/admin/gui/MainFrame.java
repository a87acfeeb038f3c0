/*
 * Builds a Swing admin window whose tabs edit a server's demons, connection factory aliases,
 * queues and topics through an Admin connection. Nothing is editable until connect succeeds: it
 * opens the AdminImpl session, fetches a configuration file path, parses it with
 * ConfigTableProvider, and installs one ArrayTableModel per table. Each create or delete handler
 * validates the form or the table selection, calls the matching Admin method, and changes its
 * table model only after that call returns without an exception. The admin, connected, configPath
 * and model fields are shared by all handlers. disconnect, reached from restart, stop or window
 * closing, closes the session, empties the models, re-arms the connect button and deletes the
 * configuration file.
 */
package com.evvodex.admin.gui;

import com.evvodex.admin.Admin;
import com.evvodex.admin.AdminImpl;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Main window. The models and admin stay null until the first successful connect; connected tells
 * the handlers and the close logic whether a session is live.
 */
public class MainFrame extends JFrame {
  
  /**
   * Table models built by connect from the parsed configuration. disconnect clears them but keeps
   * the same instances, and the next connect replaces them.
   */
  ArrayTableModel demonModel = null;
  ArrayTableModel topicModel = null;
  ArrayTableModel queueModel = null;
  ArrayTableModel connFactoryModel = null;
  /**
   * Session created on each connect attempt; it is closed on any connect failure and in
   * disconnect.
   */
  Admin admin = null;
  /**
   * True only between a successful connect and the next disconnect, and it drives the connect,
   * restart and stop button states.
   */
  boolean connected = false;
  /**
   * Parser for the configuration file at configPath. createQueue reads the default queue cache
   * size from it.
   */
  ConfigTableProvider configuration = null;
  /**
   * Path returned by admin.getConfiguration(). disconnect deletes this file.
   */
  String configPath = null;
  private JTabbedPane mainTabs = new JTabbedPane();
  private JPanel controlPanel = new JPanel();
  private JPanel demonPanel = new JPanel();
  private JPanel connFactoryPanel = new JPanel();
  private JPanel queuePanel = new JPanel();
  private JPanel topicPanel = new JPanel();
  private JPanel serverFormPanel = new JPanel();
  private JPanel controlButtonPanel = new JPanel();
  private JButton connectButton = new JButton();
  private JButton restartButton = new JButton();
  private JButton stopButton = new JButton();
  private JLabel serverIpLabel = new JLabel();
  private JTextField serverIpField = new JTextField();
  private JLabel serverPortLabel = new JLabel();
  private JTextField serverPortField = new JTextField();
  private JLabel userNameLabel = new JLabel();
  private JTextField userNameField = new JTextField();
  private JLabel passwordLabel = new JLabel();
  private JPasswordField passwordField = new JPasswordField();
  private JPanel demonTablePanel = new JPanel();
  private JLabel demonsLabel = new JLabel();
  private JTable demonTable = new JTable();
  private JPanel queueTablePanel = new JPanel();
  private JLabel queuesLabel = new JLabel();
  private JTable queueTable = new JTable();
  private JPanel connFactoryTablePanel = new JPanel();
  private JLabel connFactoriesLabel = new JLabel();
  private JTable connFactoryTable = new JTable();
  private JPanel topicTablePanel = new JPanel();
  private JLabel topicsLabel = new JLabel();
  private JTable topicTable = new JTable();
  private JPanel demonButtonPanel = new JPanel();
  private JPanel queueButtonPanel = new JPanel();
  private JPanel connFactoryButtonPanel = new JPanel();
  private JPanel topicButtonPanel = new JPanel();
  private JPanel demonFormPanel = new JPanel();
  private JPanel queueFormPanel = new JPanel();
  private JPanel connFactoryFormPanel = new JPanel();
  private JPanel topicFormPanel = new JPanel();
  private JButton deleteDemonButton = new JButton();
  private JButton newDemonButton = new JButton();
  private JButton deleteQueueButton = new JButton();
  private JButton newQueueButton = new JButton();
  private JButton deleteConnFactoryButton = new JButton();
  private JButton newConnFactoryButton = new JButton();
  private JButton deleteTopicButton = new JButton();
  private JButton newTopicButton = new JButton();
  private JLabel demonNameLabel = new JLabel();
  private JTextField demonNameField = new JTextField();
  private JLabel demonAddressLabel = new JLabel();
  private JTextField demonAddressField = new JTextField();
  private JLabel demonPortLabel = new JLabel();
  private JTextField demonPortField = new JTextField();
  private JLabel demonSslLabel = new JLabel();
  private JCheckBox demonJmpsCheckBox = new JCheckBox();
  private JLabel queueNameLabel = new JLabel();
  private JTextField queueNameField = new JTextField();
  private JLabel cacheSizeLabel = new JLabel();
  private JTextField cacheSizeField = new JTextField();
  private JLabel maxMessagesLabel = new JLabel();
  private JTextField maxMessagesField = new JTextField();
  private JLabel queueModeLabel = new JLabel();
  private JLabel connFactoryNameLabel = new JLabel();
  private JTextField connFactoryNameField = new JTextField();
  private JLabel demonAliasLabel = new JLabel();
  private JTextField demonAliasField = new JTextField();
  private JLabel topicNameLabel = new JLabel();
  private JTextField topicNameField = new JTextField();
  private JTextField queueModeField = new JTextField();
  private JLabel serverSslLabel = new JLabel();
  private JCheckBox serverJmpsCheckBox = new JCheckBox();
  /**
   * Field initializers run in declaration order before the constructor body. The first icon
   * resolves this class and caches it in the static mainFrameClass, and the next three reuse it.
   * getResource resolves "images/..." relative to the com/evvodex/admin/gui package, so the GIFs
   * must sit beside this class on the classpath.
   */
  private ImageIcon newIcon = new ImageIcon(
      (mainFrameClass == null
          ? mainFrameClass = loadClass("com.evvodex.admin.gui.MainFrame")
          : mainFrameClass).getResource("images/button1.gif"));
  private ImageIcon deleteIcon = new ImageIcon(
      (mainFrameClass == null
          ? mainFrameClass = loadClass("com.evvodex.admin.gui.MainFrame")
          : mainFrameClass).getResource("images/button2.gif"));
  private ImageIcon stopIcon = new ImageIcon(
      (mainFrameClass == null
          ? mainFrameClass = loadClass("com.evvodex.admin.gui.MainFrame")
          : mainFrameClass).getResource("images/button3.gif"));
  private ImageIcon disabledIcon = new ImageIcon(
      (mainFrameClass == null
          ? mainFrameClass = loadClass("com.evvodex.admin.gui.MainFrame")
          : mainFrameClass).getResource("images/button4.gif"));
  /**
   * Static, so it is already initialised to null when the instance field initializers above run.
   * The first icon initializer sees null, loads the class and stores it, and the other three reuse
   * it.
   */
  static Class mainFrameClass;
/**Construct the frame*/
  public MainFrame() {
    // Needed so processWindowEvent below receives window events, including WINDOW_CLOSING, and can
    // shut down the session before exiting.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // A failure while building the components is only printed, so the frame can still be shown
    // partly built.
    try {
      initComponents();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    // Builds the whole component tree, then shows the frame at the 466x346 size set at the end of
    // initComponents.
    new MainFrame().setVisible(true);
  }

//Component initialization
  private void initComponents() throws Exception {
    // Restart and stop act on a live session, so they start disabled; connect enables them and
    // disconnect disables them again.
    restartButton.setEnabled(false);
    stopButton.setEnabled(false);
    topicTablePanel.setLayout(new BorderLayout());
    // Under BorderLayout.NORTH the panel's height comes from its preferred size (185 here, 120 for
    // the other table panels). Layout overwrites the setSize values when it runs.
    topicTablePanel.setPreferredSize(new Dimension(400, 185));
    topicTablePanel.setSize(new Dimension(457, 185));
    topicTablePanel.add(topicsLabel, BorderLayout.NORTH);
    JScrollPane jScrollPane1 = new JScrollPane(topicTable);
    topicTablePanel.add(jScrollPane1, BorderLayout.CENTER);
    topicsLabel.setText("\u5df2\u7ecf\u5b9a\u4e49\u7684Topic");
    topicsLabel.setForeground(new Color(102, 0, 102));
    topicsLabel.setToolTipText("");
    topicsLabel.setHorizontalAlignment(SwingConstants.CENTER);
    topicTable.setBorder(BorderFactory.createEtchedBorder());
    topicTable.setIntercellSpacing(new Dimension(4, 4));
    topicFormPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    // GridLayout(1, 2) with two components fills exactly one row: label on the left, name field on
    // the right.
    topicFormPanel.setLayout(new GridLayout(1, 2));
    topicFormPanel.setMinimumSize(new Dimension(117, 65));
    topicFormPanel.setPreferredSize(new Dimension(117, 68));
    topicFormPanel.setSize(new Dimension(457, 80));
    topicFormPanel.add(topicNameLabel);
    topicFormPanel.add(topicNameField);
    topicNameLabel.setText("Topic\u540d\u79f0*");
    topicNameLabel.setForeground(new Color(102, 0, 102));
    topicNameLabel.setSize(new Dimension(226, 50));
    topicNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
    topicNameField.setText(null);
    deleteTopicButton.setText("\u5220\u9664");
    deleteTopicButton.setIcon(deleteIcon);
    topicButtonPanel.add(newTopicButton);
    topicButtonPanel.add(deleteTopicButton);
    newTopicButton.setText("\u65b0\u5efa");
    newTopicButton.setIcon(newIcon);
    deleteQueueButton.setText("\u5220\u9664");
    deleteQueueButton.setIcon(deleteIcon);
    queueButtonPanel.add(newQueueButton);
    queueButtonPanel.add(deleteQueueButton);
    newQueueButton.setText("\u65b0\u5efa");
    newQueueButton.setIcon(newIcon);
    queueFormPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    // With a non-zero row count, GridLayout derives the columns from the component count: (8 + 4 -
    // 1) / 4 = 2, giving four label/field rows.
    queueFormPanel.setLayout(new GridLayout(4, 2));
    queueFormPanel.add(queueNameLabel);
    queueFormPanel.add(queueNameField);
    queueFormPanel.add(cacheSizeLabel);
    queueFormPanel.add(cacheSizeField);
    queueFormPanel.add(maxMessagesLabel);
    queueFormPanel.add(maxMessagesField);
    queueFormPanel.add(queueModeLabel);
    queueFormPanel.add(queueModeField);
    queueNameLabel.setText("queue\u540d\u79f0*");
    queueNameLabel.setForeground(new Color(102, 0, 102));
    queueNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
    queueNameField.setText(null);
    cacheSizeLabel.setText("\u6700\u5927\u7f13\u5b58(\u6d88\u606f\u4e2a\u6570)");
    cacheSizeLabel.setForeground(new Color(102, 0, 102));
    cacheSizeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    cacheSizeField.setText(null);
    maxMessagesLabel.setText("\u6700\u591a\u5bb9\u7eb3\u6d88\u606f\u6570\u76ee");
    maxMessagesLabel.setForeground(new Color(102, 0, 102));
    maxMessagesLabel.setHorizontalAlignment(SwingConstants.CENTER);
    maxMessagesField.setText(null);
    queueModeLabel.setText("\u961f\u5217\u6a21\u5f0f");
    queueModeLabel.setForeground(new Color(102, 0, 102));
    queueModeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    queueTablePanel.setLayout(new BorderLayout());
    queueTablePanel.setPreferredSize(new Dimension(400, 120));
    queueTablePanel.setSize(new Dimension(457, 140));
    queueTablePanel.add(queuesLabel, BorderLayout.NORTH);
    JScrollPane jScrollPane2 = new JScrollPane(queueTable);
    queueTablePanel.add(jScrollPane2, BorderLayout.CENTER);
    queuesLabel.setText("\u5df2\u7ecf\u5b9a\u4e49\u7684queues");
    queuesLabel.setForeground(new Color(102, 0, 102));
    queuesLabel.setToolTipText("");
    queuesLabel.setHorizontalAlignment(SwingConstants.CENTER);
    queueTable.setBorder(BorderFactory.createEtchedBorder());
    queueTable.setIntercellSpacing(new Dimension(4, 4));
    deleteConnFactoryButton.setText("\u5220\u9664");
    deleteConnFactoryButton.setIcon(deleteIcon);
    connFactoryButtonPanel.add(newConnFactoryButton);
    connFactoryButtonPanel.add(deleteConnFactoryButton);
    newConnFactoryButton.setText("\u65b0\u5efa");
    newConnFactoryButton.setIcon(newIcon);
    connFactoryFormPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    // The same 4-row GridLayout holds only four components here, so the column count is (4 + 3) /
    // 4 = 1. Each label and field gets its own full-width row instead of sharing one.
    connFactoryFormPanel.setLayout(new GridLayout(4, 2));
    connFactoryFormPanel.add(connFactoryNameLabel);
    connFactoryFormPanel.add(connFactoryNameField);
    connFactoryFormPanel.add(demonAliasLabel);
    connFactoryFormPanel.add(demonAliasField);
    connFactoryNameLabel.setText("ConnectionFactory\u540d\u79f0*");
    connFactoryNameLabel.setForeground(new Color(102, 0, 102));
    connFactoryNameField.setText(null);
    demonAliasLabel.setText("\u6620\u5c04\u7684demon\u540d\u79f0*");
    demonAliasLabel.setForeground(new Color(102, 0, 102));
    demonAliasField.setText(null);
    connFactoryTablePanel.setLayout(new BorderLayout());
    connFactoryTablePanel.setPreferredSize(new Dimension(400, 120));
    connFactoryTablePanel.setSize(new Dimension(457, 140));
    connFactoryTablePanel.add(connFactoriesLabel, BorderLayout.NORTH);
    JScrollPane jScrollPane3 = new JScrollPane(connFactoryTable);
    connFactoryTablePanel.add(jScrollPane3, BorderLayout.CENTER);
    connFactoriesLabel.setText("\u5df2\u7ecf\u5b9a\u4e49\u7684ConnectionFactory");
    connFactoriesLabel.setForeground(new Color(102, 0, 102));
    connFactoriesLabel.setToolTipText("");
    connFactoriesLabel.setHorizontalAlignment(SwingConstants.CENTER);
    connFactoryTable.setBorder(BorderFactory.createEtchedBorder());
    connFactoryTable.setIntercellSpacing(new Dimension(4, 4));
    // GridBagConstraints arguments are gridx, gridy, width, height, weightx, weighty, anchor,
    // fill, insets, ipadx, ipady. Labels sit in column 0 and fields in column 1. Only the fields
    // have weightx 1, so they absorb extra width. The label's preferred 30x17 (set below) plus
    // ipad 197x25 gives 227x42, matching the IP field's 4x14 plus 223x28.
    serverFormPanel.setLayout(new GridBagLayout());
    serverFormPanel.add(serverIpLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 197, 25));
    serverFormPanel.add(serverIpField, new GridBagConstraints(1, 0, 1, 1, 1, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 1), 223, 28));
    serverFormPanel.add(serverPortLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 168, 25));
    serverFormPanel.add(serverPortField, new GridBagConstraints(1, 1, 1, 1, 1, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 1), 223, 21));
    serverFormPanel.add(userNameLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 194, 25));
    serverFormPanel.add(userNameField, new GridBagConstraints(1, 2, 1, 1, 1, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 1), 223, 21));
    serverFormPanel.add(passwordLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 205, 25));
    serverFormPanel.add(passwordField, new GridBagConstraints(1, 3, 1, 1, 1, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 1), 223, 21));
    serverFormPanel.add(serverSslLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 2), 150, 25));
    // The checkbox has weightx 0 and fill NONE, so unlike the text fields above it keeps its
    // padded natural size.
    serverFormPanel.add(serverJmpsCheckBox, new GridBagConstraints(1, 4, 1, 1, 0, 0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 1), 158, 17));
    // Tab order follows the add calls: Control, Demon, ConnFactory, Queue, Topic.
    getContentPane().add(mainTabs, BorderLayout.CENTER);
    mainTabs.setBackground(new Color(255, 204, 0));
    mainTabs.add(controlPanel,  "Control");
    mainTabs.add(demonPanel,  "Demon");
    mainTabs.add(connFactoryPanel, "ConnFactory");
    mainTabs.add(queuePanel, "Queue");
    mainTabs.add(topicPanel,  "Topic");
    controlPanel.setLayout(new BorderLayout());
    controlPanel.add(controlButtonPanel, BorderLayout.SOUTH);
    controlPanel.add(serverFormPanel, BorderLayout.CENTER);
    connectButton.setText("\u8fde\u63a5");
    connectButton.setIcon(newIcon);
    connectButton.setDisabledIcon(disabledIcon);
    // The negative ipady values shrink each button below its preferred height. The 73-pixel left
    // inset on connect and right inset on stop center the row.
    controlButtonPanel.setLayout(new GridBagLayout());
    controlButtonPanel.add(connectButton, new GridBagConstraints(0, 0, 1, 1, 0, 0
           ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(16, 73, 5, 6), 0, -5));
    controlButtonPanel.add(restartButton, new GridBagConstraints(1, 0, 1, 1, 0, 0
           ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(19, 0, 8, 7), 0, -3));
    controlButtonPanel.add(stopButton, new GridBagConstraints(2, 0, 1, 1, 0, 0
           ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 0, 12, 73), 0, -4));
    restartButton.setText("\u91cd\u65b0\u542f\u52a8");
    // Restart reuses the delete icon. Each control button swaps to disabledIcon while disabled.
    restartButton.setIcon(deleteIcon);
    restartButton.setDisabledIcon(disabledIcon);
    stopButton.setText("\u505c\u6b62");
    stopButton.setIcon(stopIcon);
    stopButton.setDisabledIcon(disabledIcon);
    serverIpLabel.setText("\u670d\u52a1\u5668IP\u5730\u5740*");
    serverIpLabel.setToolTipText("");
    serverIpLabel.setMinimumSize(new Dimension(30, 17));
    serverIpLabel.setPreferredSize(new Dimension(30, 17));
    serverIpLabel.setHorizontalAlignment(SwingConstants.CENTER);
    serverIpLabel.setForeground(new Color(102, 0, 102));
    serverIpField.setText(null);
    serverIpField.setHorizontalAlignment(SwingConstants.LEFT);
    serverIpField.setToolTipText("IP");
    serverIpField.setMinimumSize(new Dimension(4, 14));
    serverIpField.setPreferredSize(new Dimension(4, 14));
    serverIpField.setSize(new Dimension(227, 14));
    serverPortLabel.setText("\u670d\u52a1\u5668\u7aef\u53e3*");
    serverPortLabel.setHorizontalAlignment(SwingConstants.CENTER);
    serverPortLabel.setForeground(new Color(102, 0, 102));
    serverPortField.setText(null);
    userNameLabel.setText("\u7528\u6237\u540d");
    userNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
    userNameLabel.setForeground(new Color(102, 0, 102));
    userNameField.setText(null);
    passwordLabel.setText("\u53e3\u4ee4");
    passwordLabel.setHorizontalAlignment(SwingConstants.CENTER);
    passwordLabel.setForeground(new Color(102, 0, 102));
    passwordField.setText(null);
    
    this.setTitle("EvvoDex admin Console version 1.3");
    this.setSize(new Dimension(466, 346));
    // Each button forwards its event to the public handler method of the same action, so the
    // handlers can also be invoked directly.
    connectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        connect(e);
      }
    });
    restartButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent event) {
        restartServer(event);
      }
    });
    stopButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event) {
        stopServer(event);
      }
    });
    // Unlike the control tab, every entity tab puts its table at NORTH, its form at CENTER and its
    // new/delete buttons at SOUTH.
    demonPanel.setLayout(new BorderLayout());
    demonPanel.add(demonFormPanel, BorderLayout.CENTER);
    demonPanel.add(demonButtonPanel, BorderLayout.SOUTH);
    demonPanel.add(demonTablePanel, BorderLayout.NORTH);
    demonTablePanel.setLayout(new BorderLayout());
    demonTablePanel.setPreferredSize(new Dimension(400, 120));
    demonTablePanel.setSize(new Dimension(457, 140));
    // Integer.MAX_VALUE in both directions removes any maximum-size cap on the demon table panel.
    demonTablePanel.setMaximumSize(new Dimension(2147483647, 2147483647));
    demonTablePanel.add(demonsLabel, BorderLayout.NORTH);
    JScrollPane scrollPane = new JScrollPane(demonTable);
    demonTablePanel.add(scrollPane, BorderLayout.CENTER);
    demonsLabel.setText("\u5df2\u7ecf\u5b9a\u4e49\u7684Demons");
    demonsLabel.setForeground(new Color(102, 0, 102));
    demonsLabel.setToolTipText("");
    demonsLabel.setHorizontalAlignment(SwingConstants.CENTER);
    demonTable.setBorder(BorderFactory.createEtchedBorder());
    demonTable.setIntercellSpacing(new Dimension(3, 3));
    deleteDemonButton.setText("\u5220\u9664");
    deleteDemonButton.setIcon(deleteIcon);
    demonButtonPanel.add(newDemonButton);
    demonButtonPanel.add(deleteDemonButton);
    newDemonButton.setText("\u65b0\u5efa");
    newDemonButton.setIcon(newIcon);
    demonFormPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    // Four label/component pairs fill the 4x2 grid exactly: name, address, port and the protocol
    // checkbox.
    demonFormPanel.setLayout(new GridLayout(4, 2));
    demonFormPanel.setMaximumSize(new Dimension(500, 120));
    demonFormPanel.add(demonNameLabel);
    demonFormPanel.add(demonNameField);
    demonFormPanel.add(demonAddressLabel);
    demonFormPanel.add(demonAddressField);
    demonFormPanel.add(demonPortLabel);
    demonFormPanel.add(demonPortField);
    demonFormPanel.add(demonSslLabel);
    demonFormPanel.add(demonJmpsCheckBox);
    demonNameLabel.setText("demon\u540d\u79f0*");
    demonNameLabel.setForeground(new Color(102, 0, 102));
    demonNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
    demonNameField.setText(null);
    demonAddressLabel.setText("demon\u7ed1\u5b9a\u5730\u5740*");
    demonAddressLabel.setForeground(new Color(102, 0, 102));
    demonAddressLabel.setHorizontalAlignment(SwingConstants.CENTER);
    demonAddressField.setText(null);
    demonPortLabel.setText("demon\u7aef\u53e3\u53f7*");
    demonPortLabel.setForeground(new Color(102, 0, 102));
    demonPortLabel.setHorizontalAlignment(SwingConstants.CENTER);
    demonPortField.setText(null);
    demonSslLabel.setText("\u4f7f\u7528SSL Socket");
    demonSslLabel.setForeground(new Color(102, 0, 102));
    demonSslLabel.setHorizontalAlignment(SwingConstants.CENTER);
    demonJmpsCheckBox.setText("jmps\u534f\u8bae");
    newDemonButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event) {
        createDemon(event);
      }
  
    });
    deleteDemonButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event) {
        deleteDemon(event);
      }
    });
    connFactoryPanel.setLayout(new BorderLayout());
    connFactoryPanel.add(connFactoryTablePanel, BorderLayout.NORTH);
    connFactoryPanel.add(connFactoryFormPanel, BorderLayout.CENTER);
    connFactoryPanel.add(connFactoryButtonPanel, BorderLayout.SOUTH);
    deleteConnFactoryButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event) {
        deleteConnFactory(event);
      }
    });
    newConnFactoryButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        createConnFactoryAlias(event);
      }
    });
    queuePanel.setLayout(new BorderLayout());
    queuePanel.add(queueTablePanel, BorderLayout.NORTH);
    queuePanel.add(queueFormPanel, BorderLayout.CENTER);
    queuePanel.add(queueButtonPanel, BorderLayout.SOUTH);
    newQueueButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        createQueue(event);
      }  
    });
    deleteQueueButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        deleteQueue(event);
      }
    });
    queueModeField.setText(null);
    topicPanel.setLayout(new BorderLayout());
    topicPanel.add(topicButtonPanel,  BorderLayout.SOUTH);
    topicPanel.add(topicFormPanel, BorderLayout.CENTER);
    topicPanel.add(topicTablePanel,  BorderLayout.NORTH);
    newTopicButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        createTopic(event);
      }
    });
    deleteTopicButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        deleteTopic(event);
      }
    });
    serverSslLabel.setText("\u4f7f\u7528SSL socket");
    serverSslLabel.setHorizontalAlignment(SwingConstants.CENTER);
    serverSslLabel.setForeground(new Color(102, 0, 102));
    serverJmpsCheckBox.setText("jmps\u534f\u8bae");
    serverJmpsCheckBox.setToolTipText("");
    jScrollPane2.setSize(new Dimension(457, 110));
    }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    // The superclass is called first so normal window handling still runs. The exit is added only
    // for WINDOW_CLOSING.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      // Closing while connected runs disconnect so the session is closed and the downloaded
      // configuration file is removed before the JVM exits.
      if (connected && admin != null) {
        disconnect();
      }
      System.exit(0);
    }
  }
  
  public void connect(ActionEvent e) {
    // A second connect is refused rather than replacing a live admin session.
    if (connected) {
      JOptionPane.showMessageDialog(this, "已经连接至服务器!");
      return;
    }
    if (serverIpField.getText() == null || "".equals(serverIpField.getText())) {
      JOptionPane.showMessageDialog(this, "必须输入服务器地址", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    int port;
    try {
      // A blank port field also lands in the catch, because parseInt rejects "". For example "" or
      // "80a" shows the warning, while "8080" gives 8080.
      port = Integer.parseInt(serverPortField.getText());
    }catch(NumberFormatException ex) {
      JOptionPane.showMessageDialog(this, "必须输入合法的端口信息", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    // Blank user name and password become null rather than "" before they are passed to AdminImpl.
    String userName = userNameField.getText().equals("") ? null : userNameField.getText();
    String passwordText = new String(passwordField.getPassword());
    String 	password = passwordText.equals("") ? null : passwordText;
    // The protocol passed here is "jmps" when the server-side SSL checkbox is selected, else "jmp".
    admin = new AdminImpl(serverJmpsCheckBox.isSelected() ? "jmps" : "jmp",
        serverIpField.getText(), port, userName, password);
    try {
      // Connecting and fetching the configuration path share one try, so a failure in either
      // closes the new session and leaves connected false.
      admin.connect();
      configPath = admin.getConfiguration();
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "连接服务器出现异常: " + ex.toString(),
          "连接错误", JOptionPane.ERROR_MESSAGE);
      admin.close();
      return;
    }
    
    try {
      // The configuration is parsed locally from the path the server returned. A parse failure
      // also closes the session, so no half-connected state remains.
      configuration = new ConfigTableProvider(configPath);
    }catch(Exception ex) {
      admin.close();
      JOptionPane.showMessageDialog(this, "分析本地配置出现异常: " + ex.toString(),
          "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // One model per tab, each pairing a row array with its column names. They are installed on the
    // tables before connected is set.
    demonModel = new ArrayTableModel(configuration.getDemonTable(),
        configuration.getDemonColumnNames());
    queueModel = new ArrayTableModel(configuration.getQueueTable(),
        configuration.getQueueColumnNames());
    topicModel = new ArrayTableModel(configuration.getTopicTable(),
        configuration.getTopicColumnNames());
    connFactoryModel = new ArrayTableModel(configuration.getJndiTable(),
        configuration.getJndiColumnNames());
    
    demonTable.setModel(demonModel);
    queueTable.setModel(queueModel);
    topicTable.setModel(topicModel);
    connFactoryTable.setModel(connFactoryModel);
  
    // Flipped only after every step has succeeded. The button states then mirror it: connect off,
    // restart and stop on.
    connected = true;
    connectButton.setEnabled(false);
    restartButton.setEnabled(true);
    stopButton.setEnabled(true);
  }  
  
  public void restartServer(ActionEvent ev) {
    if (connected) {
      try {
        // disconnect runs whether or not the reboot call threw, so the client always drops its
        // session after a restart request.
        admin.reboot();
      }catch(Exception ex) {
        JOptionPane.showMessageDialog(this, "重启服务器出现异常: " +
            ex.toString(), "错误", JOptionPane.ERROR_MESSAGE);
      }
      disconnect();
    }
  }
  
  public void stopServer(ActionEvent ev) {
    if (connected) {
      try {
        // As with restart, the local session is torn down even when the shutdown call reports an
        // error.
        admin.shutdown();
      }catch(Exception ex) {
        JOptionPane.showMessageDialog(this, "停止服务器出现异常: " +
            ex.toString(), "错误", JOptionPane.ERROR_MESSAGE);
      }
      disconnect();
    }
  }
  
  private void disconnect() {
    // Doing nothing when not connected makes a repeated call, for example after stop and then
    // window close, harmless.
    if (connected) {
      admin.close();
      // Models are cleared rather than replaced, so the tables show empty until the next connect
      // installs new models.
      demonModel.clear();
      queueModel.clear();
      topicModel.clear();
      connFactoryModel.clear();
    
      connected = false;  
      connectButton.setEnabled(true);
      restartButton.setEnabled(false);
      stopButton.setEnabled(false);
      
      try {
        // Removes the configuration file fetched at connect. Any failure is ignored so the
        // disconnect still completes.
        new File(configPath).delete();
      } catch(Exception ex){}
    }
    
  }
  
  public void createDemon(ActionEvent e) {
    // Row layout for the demon table: name, address, port text, protocol. The same values go to
    // admin.createDemon in a different argument order.
    String params[] = new String[4];
    
    if (demonNameField.getText() == null || "".equals(demonNameField.getText())) {
      JOptionPane.showMessageDialog(this, "必须输入Demon的名称", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    params[0] = demonNameField.getText();
    
    if (demonAddressField.getText() == null || "".equals(demonAddressField.getText())) {
      JOptionPane.showMessageDialog(this, "必须输入Demon的IP", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    params[1] = demonAddressField.getText();
    
    // The blank check and the numeric parse below give different warnings for a missing port and a
    // non-numeric one.
    if (demonPortField.getText() == null || "".equals(demonPortField.getText())) {
      JOptionPane.showMessageDialog(this, "必须输入Demon的合法端口", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    int port = 0;
    try {
      port = Integer.parseInt(demonPortField.getText());
    }catch(NumberFormatException ex) {
      JOptionPane.showMessageDialog(this, "端口号必须为数字", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    params[2] = demonPortField.getText();
    
    String demonProtocol = "";
    // The checkbox chooses "jmps" when selected and "jmp" otherwise, the same mapping connect uses
    // for the server protocol.
    if (demonJmpsCheckBox.isSelected()) {
      demonProtocol = "jmps";
    } else {
      demonProtocol = "jmp";
    }
    params[3] = demonProtocol;
    
    try {
      // The fifth argument is passed as null.
      admin.createDemon(demonNameField.getText(), port, demonAddressField.getText(), demonProtocol, null);
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "创建demon出现异常: " 
        + ex.toString(), "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // The row is added only after the server call succeeds, so a failed create leaves the table
    // unchanged.
    demonModel.addRow(params);
    JOptionPane.showMessageDialog(this, "新创建的Demon在Server重新启动后才能生效");
  } 
  
  public void deleteDemon(ActionEvent e) {
    int selectedRow = demonTable.getSelectedRow();
   
    // getSelectedRow returns -1 when nothing is selected, and the delete handler then returns
    // without any dialog.
    if (selectedRow == -1) {
      return;
    }
    
    // Column 0 holds the name, which is the key passed to the delete call.
    String name = (String) demonModel.getValueAt(selectedRow, 0);
    try {
      admin.deleteDemon(name);
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "删除demon出现异常: " + ex.toString(),
          "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // As with creation, the row is removed only after the server accepted the delete.
    demonModel.removeRow(selectedRow); 
   
    JOptionPane.showMessageDialog(this, "删除Demon在Server重新启动后才能生效");
  }
  
  public void deleteConnFactory(ActionEvent e) {
    int selectedRow = connFactoryTable.getSelectedRow();
    
    if (selectedRow == -1) {
      return;
    }
    
    // Uses the alias name in column 0 of the selected row as the key to remove.
    String name = (String) connFactoryModel.getValueAt(selectedRow, 0);
    try {
      admin.deleteAliaseForConnectionFactory(name);
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "删除ConnectionFactory出现异常: "
        + ex.toString(), "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    connFactoryModel.removeRow(selectedRow);   
  }
  
  public void createConnFactoryAlias(ActionEvent e) {
    // Row layout for the connection factory table: alias name, then the demon name it maps to.
    String params[] = new String[2];
    
    if (connFactoryNameField.getText()==null || "".equals(connFactoryNameField.getText())) {
      JOptionPane.showMessageDialog(this, "必须输入ConnectionFactory的名称", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    params[0] = connFactoryNameField.getText();
    
    if (demonAliasField.getText() == null || "".equals(demonAliasField.getText())) {
      JOptionPane.showMessageDialog(this, "必须输入映射的demon名称", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    params[1] = demonAliasField.getText();
    
    try {
      // The name is sent first and the demon second. The table row uses the same order.
      admin.createAliaseForConnectionFactory(params[0], params[1]);
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "创建demon出现异常: "
          + ex.toString(), "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    connFactoryModel.addRow(params);
  }
  
  public void createQueue(ActionEvent e) {
    // Row layout: name, cache size, max messages, mode. Blank optional fields are replaced by
    // defaults before the row is stored, so the table shows the values actually sent.
    String params[] = new String[4];
    
    if (queueNameField.getText() == null || "".equals(queueNameField.getText())) {
      JOptionPane.showMessageDialog(this, "必须输入queue的名称", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    params[0] = queueNameField.getText();
    params[1] = cacheSizeField.getText();
    params[2] = maxMessagesField.getText();
    params[3] = queueModeField.getText();
    
    // A blank cache size takes the configuration's queues#default#cachesize value, or 500 if there
    // is no configuration or no such key. For example blank with no configuration gives "500".
    if (params[1] == null || "".equals(params[1])) {
      String tmp = configuration == null ? null
          : configuration.getConfigValue("queues#default#cachesize");
      if (tmp == null) {
        tmp = Integer.toString(500);
      }
      params[1] = tmp;
    } else {
      try {
        // The parse here only validates. The parsed value is discarded and the text is parsed
        // again for the create call.
        Integer.parseInt(params[1]);
      } catch(NumberFormatException ex) {
        JOptionPane.showMessageDialog(this, "最大缓存必须为数字", "警告", 
          JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
  
    // A blank maximum message count becomes "-1", which is then passed to createQueue as -1.
    if (params[2]==null || "".equals(params[2])) {
      params[2] = Integer.toString(-1);
    } else {
      try {
        Integer.parseInt(params[2]);
      }catch(NumberFormatException ex) {
        JOptionPane.showMessageDialog(this, "最大容纳消息数目必须为数字", "警告", 
          JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
    
    // A blank mode defaults to "no_change". Any other text must exactly match one of the three
    // accepted values, case included, so "Persistent" is rejected.
    if (params[3] == null || "".equals(params[3])) {
      params[3] = "no_change";
    } else {
      if (! (params[3].equals("no_change") ||
          params[3].equals("persistent") ||
          params[3].equals("non_persistent"))) {
        
          JOptionPane.showMessageDialog(this, "队列模式只能为no_change,persistent,non_persistent之一",
          "警告", JOptionPane.WARNING_MESSAGE);
          return;
        } 
    }
    
    try {
        // Both numeric fields have been validated or defaulted by this point, so these parseInt
        // calls cannot throw NumberFormatException.
        admin.createQueue(params[0],
          Integer.parseInt(params[1]),
          Integer.parseInt(params[2]),
          params[3]);
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "创建queue出现异常: " + ex.toString(),
          "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    queueModel.addRow(params);    
  }
  
  public void deleteQueue(ActionEvent ev) {
    int selectedRow = queueTable.getSelectedRow();
    
    if (selectedRow == -1) {
      return;
    }
    
    // The queue name in column 0 of the selected row identifies what to delete.
    String name = (String) queueModel.getValueAt(selectedRow, 0);
    try {
      admin.deleteQueue(name);
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "删除ConnectionFactory出现异常: "
        + ex.toString(), "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }

    queueModel.removeRow(selectedRow);
  }
  
  public void createTopic(ActionEvent e) {
    // Topics carry only a name, so each table row has one column.
    String params[] = new String[1];
    
    if (topicNameField.getText() == null || "".equals(topicNameField.getText())) {
      JOptionPane.showMessageDialog(this, "必须输入Topic的名称", "警告",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    params[0] = topicNameField.getText();
    
    try {
      admin.createTopic(params[0]);
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "创建Topic出现异常: " + ex.toString(),
          "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    topicModel.addRow(params);
  }
  
  public void deleteTopic(ActionEvent e) {
    int selectedRow = topicTable.getSelectedRow();
    
    if (selectedRow == -1) {
      return;
    }
    
    // Topic name from column 0 of the selected row. The row is removed only if the delete call
    // succeeds.
    String name = (String) topicModel.getValueAt(selectedRow, 0);
    try {
      admin.deleteTopic(name);
    }catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "删除ConnectionFactory出现异常: "
        + ex.toString(), "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    topicModel.removeRow(selectedRow);
  }
  
  /**
   * Wraps Class.forName so the icon field initializers, which cannot throw checked exceptions, can
   * use it. A missing class is rethrown as the unchecked NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
