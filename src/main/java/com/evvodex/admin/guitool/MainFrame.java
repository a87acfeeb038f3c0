/*
 * Builds the monitor's main window: a tree on the left, a card panel on the right, a status label
 * and two menus. Selecting a tree node shows the card registered under that node's path through
 * addCard, or else a built-in card. The empty card is used for the root and one other fixed name,
 * and serverPanel, with reboot and halt buttons, is used for every other node. Connect and
 * disconnect go through a login dialog and the BrokerMonitor singleton, and the enabled state of
 * the disconnect item records whether a connection is open. Other code reaches the window through
 * getInstance to add brokers, nodes and cards.
 */
package com.evvodex.admin.guitool;

import I18N.I18NTools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class MainFrame extends JFrame {


  /**
   * This is set at the end of the constructor, so getInstance returns null until a MainFrame has
   * been fully built.
   */
  static MainFrame instance=null;

  private BorderLayout rootLayout = new BorderLayout();

  JLabel statusLabel = new JLabel(I18NTools.getString("com.evvodex","I18N.16"));
  private JSplitPane splitPane = new JSplitPane();
  //left
  private JScrollPane treeScroll = new JScrollPane();
  private JTree tree;

  //right
  private JPanel cardPanel = new JPanel();

  private JMenuItem connectItem = new JMenuItem();
  /**
   * Its enabled flag is the only record of an open connection. It is set true after a successful
   * connect, set false after a disconnect, and read by exit.
   */
  JMenuItem disconnectItem = new JMenuItem();

  private CardLayout cardLayout;

  /**
   * Maps a card name (a tree node's path) to the component added through addCard. The built-in
   * empty and serverPanel cards are not in this map, which is why selection falls back to them.
   */
  private Map cards = new HashMap();

  public MainFrame() {
    buildUi();
    // pack sizes the window from the preferred sizes set in buildUi, 700 by 500 for the centre
    // panel.
    pack();
    this.instance=this;
  }

  public static void main(String[] args) {
    new MainFrame().setVisible(true);
  }

  public static MainFrame getInstance() {
    return instance;
  }

  private void buildUi() {
    this.getContentPane().setLayout(rootLayout);

    JPanel centerPanel = new JPanel();
    centerPanel.setPreferredSize(new Dimension(700, 500));
    centerPanel.setLayout(new BorderLayout());
    centerPanel.add(splitPane, BorderLayout.CENTER);
    this.getContentPane().add(centerPanel, BorderLayout.CENTER);
    this.setTitle("evvoDex System Monitor");

    this.getContentPane().add(statusLabel, BorderLayout.SOUTH);

    JMenuBar menu = new JMenuBar();
    JMenu fileMenu = new JMenu(I18NTools.getString("com.evvodex","I18N.161"));
    JMenuItem exitItem = new JMenuItem(I18NTools.getString("com.evvodex","I18N.162"));
    exitItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exit();
      }
    });
    JMenu aboutMenu = new JMenu(I18NTools.getString("com.evvodex","I18N.163"));
    JMenuItem aboutItem = new JMenuItem(I18NTools.getString("com.evvodex","I18N.164"));
    aboutItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Centres the dialog over the frame. With the frame at x=100 and 700 wide, and a dialog
        // 300 wide, x = 100 + (700-300)/2 = 300. A dialog larger than a frame near the screen edge
        // would give a negative value, which is clamped to 0.
        AboutDialog a = new AboutDialog(MainFrame.this, true);
        Dimension frameSize = MainFrame.this.getSize();
        Dimension dialogSize = a.getPreferredSize();
        int x = MainFrame.this.getLocation().x + (frameSize.width - dialogSize.width) / 2;
        int y = MainFrame.this.getLocation().y + (frameSize.height - dialogSize.height) / 2;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        a.setLocation(x, y);
        a.setVisible(true);
      }
    });
    aboutMenu.add(aboutItem);

    fileMenu.add(connectItem);
    fileMenu.add(disconnectItem);
    fileMenu.addSeparator();
    fileMenu.add(exitItem);
    menu.add(fileMenu);
    menu.add(aboutMenu);
    this.setJMenuBar(menu);

    //wnd close event
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exit();
      }
    });

    statusLabel.setBorder(BorderFactory.createEtchedBorder());

    // The tree side starts 200 pixels wide, and the scroll pane's minimum width of 100 limits how
    // far left the divider can be dragged.
    splitPane.setDividerLocation(200);
    splitPane.setDividerSize(5);
    splitPane.add(treeScroll, JSplitPane.LEFT);
    splitPane.add(cardPanel, JSplitPane.RIGHT);
    treeScroll.setPreferredSize(new Dimension(40, 20));
    treeScroll.setMinimumSize(new Dimension(100, 22));

    // The selection listener rebuilds the root's name from the same pieces to recognise the root,
    // so both expressions must stay identical.
    TreeNodeItem rootItem = new NodeItem(null, new StringBuffer().append("evvoDex ").append(I18NTools.getString("com.evvodex","I18N.165")).toString(), null);
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootItem);
    // setTreeNode gives each item a link back to its Swing node, which removeNode and removeBroker
    // rely on later.
    rootItem.setTreeNode(rootNode);
    tree = new JTree(rootNode);
    tree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        TreePath path = tree.getSelectionPath();
        //path==null will happen after treenode is removed
        if (path == null) return;
        DefaultMutableTreeNode mNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        TreeNodeItem nodeItem = (TreeNodeItem) mNode.getUserObject();
        String cardName = nodeItem.getPath();
        // No card is registered for this path. The root and the node named by I18N.166 get the
        // logo-only card, and any other node gets the reboot/halt card.
        if (!cards.containsKey(cardName)) {
          if (nodeItem.getName().equals(new StringBuffer().append("evvoDex ").append(I18NTools.getString("com.evvodex","I18N.165")).toString()) || nodeItem.getName().equals(I18NTools.getString("com.evvodex","I18N.166"))) {
            cardName = "empty";
          }
          else {
            cardName = "serverPanel";
          }
        }
        cardLayout.show(cardPanel, cardName);
        cardPanel.validate();
      }
    });

    this.treeScroll.getViewport().add(tree);
    tree.setBounds(new Rectangle(8, 49, 74, 72));

    cardLayout = new CardLayout();
    cardPanel.setLayout(cardLayout);

    //empty panel
    JPanel panel1 = new JPanel();
    panel1.setLayout(new BorderLayout());
    JLabel label1 = new JLabel();
    // The image is looked up as images/LogoBig.jpg relative to MainFrame's package.
    label1.setIcon(new ImageIcon(classForName("com.evvodex.admin.guitool.MainFrame").getResource("images/LogoBig.jpg")));
    panel1.add(label1, BorderLayout.CENTER);
    // This card is added first, so CardLayout shows it before anything is selected.
    cardPanel.add(panel1, "empty");

    //server panel, for reboot-halt
    JPanel panel2 = new JPanel();
    panel2.setLayout(new BorderLayout());
    JLabel label2 = new JLabel();
    label2.setIcon(new ImageIcon(classForName("com.evvodex.admin.guitool.MainFrame").getResource("images/LogoBig.jpg")));
    panel2.add(label2, BorderLayout.CENTER);
    JButton rebootButton = new JButton(I18NTools.getString("com.evvodex","I18N.167"));
    JButton haltButton = new JButton(I18NTools.getString("com.evvodex","I18N.168"));
    //addListener
    rebootButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onReboot(e);
      }
    });
    haltButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onHalt(e);
      }
    });
    JPanel panel2ButtonPanel = new JPanel();
    panel2ButtonPanel.add(rebootButton);
    panel2ButtonPanel.add(haltButton);
    panel2.add(panel2ButtonPanel, BorderLayout.SOUTH);
    // This card is shown for any node without its own card, and its buttons act on whichever node
    // is selected when they are pressed.
    cardPanel.add(panel2, "serverPanel");

    connectItem.setText(I18NTools.getString("com.evvodex","I18N.169"));
    disconnectItem.setText(I18NTools.getString("com.evvodex","I18N.1691"));
    disconnectItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onDisconnect(e);
      }
    });
    // The item starts disabled because no connection exists yet, and onConnect enables it.
    disconnectItem.setEnabled(false);
    connectItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onConnect(e);
      }
    });
  }

  final void exit() {
    // Disconnects only when the disconnect item says a connection is open, then ends the process
    // with status 0.
    if (disconnectItem.isEnabled()) BrokerMonitor.getInstance().disconnect();

    System.exit(0);
  }

  public void onDisconnect(ActionEvent e) {
    BrokerMonitor.getInstance().disconnect();
    // The item is disabled here so that a later exit does not disconnect a second time.
    disconnectItem.setEnabled(false);
    statusLabel.setText(I18NTools.getString("com.evvodex","I18N.1692"));
  }

  public void onConnect(ActionEvent e) {
    LoginDialog dialog = new LoginDialog(this, true);
    Dimension frameSize = this.getSize();
    // Centres by the dialog's current size, using the same arithmetic and clamping as the About
    // dialog.
    Dimension dialogSize = dialog.getSize();
    int x = this.getLocation().x + (frameSize.width - dialogSize.width) / 2;
    int y = this.getLocation().y + (frameSize.height - dialogSize.height) / 2;
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    dialog.setLocation(x, y);
    dialog.setVisible(true);

    // This is read right after setVisible, so it relies on setVisible returning only once the
    // login dialog has closed. Without a connection nothing changes, but the dialog is still
    // disposed.
    if (dialog.isConnected()) {
      BrokerMonitor.getInstance().connect(dialog.getConnection());
      disconnectItem.setEnabled(true);
      statusLabel.setText(I18NTools.getString("com.evvodex","I18N.1693"));
    }
    dialog.dispose();
  }

  public void onReboot(ActionEvent e) {
    // Asks for confirmation first, and a refusal returns before anything else is read.
    if (!DialogUtils.confirm(this, "reboot", I18NTools.getString("com.evvodex","I18N.1694"))) return;

    DefaultMutableTreeNode mNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
    // If nothing is selected, the method returns quietly.
    if (mNode == null) return;
    TreeNodeItem nodeItem = (TreeNodeItem) mNode.getUserObject();
    // The selected node's display name is the name passed to BrokerMonitor.
    String connectName = nodeItem.getName();
    // When not connected, the button does nothing and shows no message.
    if (BrokerMonitor.getInstance().isConnected()) {
      try {
        BrokerMonitor.getInstance().sendStopRequest(connectName);
      }
      catch (JMSException jmse) {
        // On failure the error dialog appends the exception text to a localized message, and
        // nothing further runs.
        DialogUtils.showError(this, I18NTools.getString("com.evvodex","I18N.1695"), new StringBuffer().append(I18NTools.getString("com.evvodex","I18N.1696")).append(jmse.toString()).toString());
        return;
      }
    }

  }

  public void onHalt(ActionEvent e) {
    if (!DialogUtils.confirm(this, "halt", I18NTools.getString("com.evvodex","I18N.1697"))) return;

    DefaultMutableTreeNode mNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
    if (mNode == null) return;
    TreeNodeItem nodeItem = (TreeNodeItem) mNode.getUserObject();
    String connectName = nodeItem.getName();
    if (BrokerMonitor.getInstance().isConnected()) {
      try {
        // Follows the same steps as onReboot, but sends a start request.
        BrokerMonitor.getInstance().sendStartRequest(connectName);
      }
      catch (JMSException jmse) {
        DialogUtils.showError(this, I18NTools.getString("com.evvodex","I18N.1695"), new StringBuffer().append(I18NTools.getString("com.evvodex","I18N.1696")).append(jmse.toString()).toString());
      }
    }

  }

  public void addCard(Component comp, String cardName) {
    cardPanel.add(comp, cardName);
    // Registering the card in the map as well as the panel is what lets tree selection find it by
    // path.
    cards.put(cardName, comp);
  }

  public void removeCard(String cardName) {
    // An unknown name removes nothing.
    Component comp = (Component) cards.remove(cardName);
    if (comp != null) cardPanel.remove(comp);
  }

  public void addTable(NodeTableModel tableModel, String cardName) {
    JTable table = new JTable(tableModel);
    // The table is wrapped in a scroll pane, which supplies its header and scrolling.
    this.addCard(new JScrollPane(table), cardName);
  }

  /**
   * These tree methods are synchronized on the frame, so they never run at the same time as one
   * another.
   */
  public synchronized void addNode(TreeNodeItem node, DefaultMutableTreeNode parentNode) {
    DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
    node.setTreeNode(treeNode);
    // Adding to the node directly fires no model event, so nodeStructureChanged on the parent
    // follows to refresh the tree.
    parentNode.add(treeNode);
    ( (DefaultTreeModel) tree.getModel()).nodeStructureChanged(parentNode);
  }

  public synchronized void removeNode(TreeNodeItem node) {
    // Relies on the link set by setTreeNode when the node was added. removeNodeFromParent fires
    // its own event, which may clear the selection and give the listener a null path.
    DefaultMutableTreeNode treeNode = node.getTreeNode();
    ( (DefaultTreeModel) tree.getModel()).removeNodeFromParent(treeNode);
  }

  /**
   * Builds the Swing nodes depth-first for an item and its children without firing any events, and
   * addBroker fires one nodeStructureChanged on the root afterwards. A null children array ends
   * the recursion for that branch.
   */
  private void addNodeRecursive(TreeNodeItem parent, DefaultMutableTreeNode parentNode) {
    DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(parent);
    parent.setTreeNode(treeNode);
    parentNode.add(treeNode);
    TreeNodeItem[] children = parent.getChildren();
    if (children == null) return;
    for (int i = 0; i < children.length; i++) {
      addNodeRecursive(children[i], treeNode);
    }
  }

  public synchronized void addBroker(BrokerNode broker) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    addNodeRecursive(broker, root);
    ( (DefaultTreeModel) tree.getModel()).nodeStructureChanged(root);
  }

  public synchronized void removeBroker(BrokerNode broker) {
    // Removes the broker's whole subtree, because addNodeRecursive attached its children under
    // this tree node.
    DefaultMutableTreeNode treeNode = broker.getTreeNode();
    ( (DefaultTreeModel) tree.getModel()).removeNodeFromParent(treeNode);
  }

  /**
   * Loads the class with the given name.
   *
   * @param className The class name to search for.
   * @return The class or interface represented by the specified class name.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe) {
      // Turns the checked ClassNotFoundException into an unchecked error, so callers such as the
      // icon loading in buildUi need no try block.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
