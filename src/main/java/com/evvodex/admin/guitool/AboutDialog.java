package com.evvodex.admin.guitool;

import I18N.I18NTools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog
    extends JDialog {
  /**
   * Field initialisers run before either constructor body, so every label text is fixed by the
   * time buildUi reads these strings.
   */
  private String title = I18NTools.getString("com.evvodex",
                                             "I18N.13");
  private String productName = "EvvoDex " +
      I18NTools.getString("com.evvodex", "I18N.131");
  private String version = "1.0";
  private String copyright = I18NTools.getString("com.evvodex",
      "I18N.132") +
      "(c) " + I18NTools.getString("com.evvodex", "I18N.133") +
      "2006";
  /**
   * The leading html tag makes the JLabel render this text as HTML, so the anchor is drawn styled
   * as a link; no click handler is registered on the label here.
   */
  private String websiteHtml =
      "<html>" +
      "<a href=\"http://www.vendor.example\" >http://www.vendor.example</a>";
  private String extraText = "";

  private JPanel infoPanel = new JPanel();
  private JLabel productLabel = new JLabel();

  private JLabel versionLabel = new JLabel();
  private JLabel copyrightLabel = new JLabel();
  private JLabel websiteLabel = new JLabel(websiteHtml);
  private JLabel extraLabel = new JLabel(extraText);

  private JPanel buttonPanel = new JPanel();
  private JButton closeButton = new JButton();
  private JLabel logoLabel = new JLabel();
  private BorderLayout borderLayout = new BorderLayout();
  private GridBagLayout gridBagLayout = new GridBagLayout();
  private FlowLayout flowLayout = new FlowLayout();

  public AboutDialog(Frame owner, boolean modal) {
    super(owner, modal);
    buildUi();
    pack();
  }

  /**
   * This form is always modal, while the other constructor lets the caller choose.
   */
  public AboutDialog() {
    this.setModal(true);
    buildUi();
    pack();
  }

  private void buildUi() {
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        onWindowClosing(e);
      }
    });
    this.getContentPane().setLayout(borderLayout);

    infoPanel.setLayout(gridBagLayout);
    infoPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));

    productLabel.setText(this.productName);
    productLabel.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12));
    // A gridx and gridy of -1 are GridBagConstraints.RELATIVE and a gridwidth of 0 is REMAINDER,
    // so each label ends its own row and the five labels stack top to bottom in the order added.
    // Only this first label gets a 15-pixel top inset; the rest get 5.
    infoPanel.add(productLabel,
                  new GridBagConstraints(-1, -1, 0, 1, 0.0, 0.0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE,
                                         new Insets(15, 0, 0, 0), 0, 0));

    versionLabel.setText(this.version);
    infoPanel.add(versionLabel,
                  new GridBagConstraints(-1, -1, 0, 1, 0.0, 0.0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE,
                                         new Insets(5, 0, 0, 0), 0, 0));
    copyrightLabel.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
    copyrightLabel.setText(this.copyright);
    infoPanel.add(copyrightLabel,
                  new GridBagConstraints(-1, -1, 0, 1, 0.0, 0.0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE,
                                         new Insets(5, 0, 0, 0), 0, 0));
    infoPanel.add(websiteLabel,
                  new GridBagConstraints(-1, -1, 0, 1, 0.0, 0.0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE,
                                         new Insets(5, 0, 0, 0), 0, 0));

    infoPanel.add(extraLabel,
                  new GridBagConstraints(-1, -1, 0, 1, 0.0, 0.0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE,
                                         new Insets(5, 0, 0, 0), 0, 0));

    // The image is resolved on the classpath through MainFrame's class, so Logo.jpg must be
    // packaged under this absolute resource path.
    ImageIcon logo = new ImageIcon(MainFrame.class.getResource("/com/evvodex/admin/guitool/images/Logo.jpg"));    
    logoLabel.setIcon(logo);
    this.getContentPane().add(logoLabel, BorderLayout.WEST);

    this.getContentPane().add(infoPanel, BorderLayout.CENTER);

    buttonPanel.setLayout(flowLayout);
    closeButton.setText(I18NTools.getString("com.evvodex", "I18N.134"));
    // Hides the dialog before dispose releases its native resources, the same two steps
    // onWindowClosing takes for the title-bar close box.
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
        dispose();
      }
    });

    buttonPanel.add(closeButton);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    this.setTitle(this.title);
    this.setResizable(false);
  }

  /**
   * Called from the WindowAdapter registered in buildUi when the user closes the window from its
   * frame.
   */
  final void onWindowClosing(WindowEvent e) {
    this.setVisible(false);
    dispose();
  }

}
