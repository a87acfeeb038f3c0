/*
 * Shows an about box: a logo image sits above a two-column grid. The left column holds bold blue
 * localized headings and the right column holds plain text given by the caller. The constructor
 * builds the layout first and only then fills the five value labels, so buildLayout never
 * overwrites them. The logo is loaded as a classpath resource through a class that is looked up by
 * name once and then cached in a static field.
 */
package com.evvodex.admin.guitool;

import I18N.I18NTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutPanel extends JPanel {
	private JLabel titleLabel = new JLabel();
	private JLabel productLabel = new JLabel();
	private JLabel javaLabel = new JLabel();
	private JLabel jvmLabel = new JLabel();
	private JLabel platformLabel = new JLabel();
	private JLabel versionLabel = new JLabel();
	private JLabel buildLabel = new JLabel();
	private JLabel dateLabel = new JLabel();
	private JLabel authorLabel = new JLabel();
	private JLabel licenseLabel = new JLabel();

	private JPanel imagePanel = new JPanel();
	private JPanel detailsPanel = new JPanel();
	private JLabel logoLabel = new JLabel();

	/**
	 * The five strings go into the right-hand column, rows 0 to 4 in argument order, beside the
	 * headings in the same rows.
	 */
	public AboutPanel(String version,String buildno,String date,String author,String license){
		buildLayout();

		versionLabel.setText(version);
		buildLabel.setText(buildno);
		dateLabel.setText(date);
		authorLabel.setText(author);
		licenseLabel.setText(license);
	}
	
	private void buildLayout(){
		this.setLayout(new GridBagLayout());
		this.setAlignmentY((float) 10.0);
		this.setBounds(new Rectangle(0, 0, 489, 302));
		imagePanel.setLayout(new BorderLayout());
		imagePanel.setSize(new Dimension(560, 420));
		imagePanel.setPreferredSize(new Dimension(560, 330));
		imagePanel.setMinimumSize(new Dimension(200, 150));
		imagePanel.add(logoLabel, BorderLayout.CENTER);
		detailsPanel.setLayout(new GridBagLayout());
		setSize(new Dimension(560, 420));
		
		// The image panel takes 0.6 of any extra height and the detail grid takes 0.4. The image
		// area fills both directions, while the grid only stretches sideways.
		this.add(imagePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.6, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(detailsPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.4, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Value labels sit in column 1 with a 10-pixel gap from the headings. The row numbers set
		// the on-screen order, not the order of these add calls.
		detailsPanel.add(licenseLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
		detailsPanel.add(authorLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
		detailsPanel.add(dateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
		detailsPanel.add(buildLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
		// Only row 0 sets horizontal weights. GridBagLayout uses the largest weight in each
		// column, so 0.8 here against 0.1 for the heading column gives the value column most of
		// the spare width.
		detailsPanel.add(versionLabel, new GridBagConstraints(1, 0, 1, 1, 0.8, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
		// Headings are anchored east with no fill, so they align right against the values.
		detailsPanel.add(platformLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailsPanel.add(jvmLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailsPanel.add(javaLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailsPanel.add(productLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailsPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		titleLabel.setText(I18NTools.getString("com.evvodex", "I18N.120"));
		titleLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		titleLabel.setForeground(new Color(0, 0, 153));
		productLabel.setText(I18NTools.getString("com.evvodex", "I18N.121"));
		productLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		productLabel.setForeground(new Color(0, 0, 153));
		// This heading is the literal Java prefix followed by a localized suffix, unlike the other
		// headings, which are fully localized.
		javaLabel.setText("Java" + I18NTools.getString("com.evvodex", "I18N.122"));
		javaLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		javaLabel.setForeground(new Color(0, 0, 153));
		jvmLabel.setText(I18NTools.getString("com.evvodex", "I18N.123") );
		jvmLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		jvmLabel.setForeground(new Color(0, 0, 153));
		platformLabel.setText(I18NTools.getString("com.evvodex", "I18N.124"));
		platformLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		platformLabel.setForeground(new Color(0, 0, 153));
		versionLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		buildLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		dateLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		authorLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		licenseLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		// The class is looked up on first use and cached in mainFrameClass. The leading slash
		// makes getResource resolve the image from the classpath root rather than from the class's
		// package.
		logoLabel.setIcon(new ImageIcon((mainFrameClass == null ? (mainFrameClass = AboutPanel.loadClass("com.evvodex.admin.guitool.MainFrame")) : mainFrameClass).getResource("/com/evvodex/admin/guitool/images/LogoBig.jpg")));
	}
	
	  /**
	   * Caches the class used to locate the logo resource. buildLayout fills it lazily, and all
	   * instances share it.
	   */
	  static Class mainFrameClass;
	
		
		/**
		 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so a
		 * missing class aborts panel construction without needing a throws clause.
		 */
		static Class loadClass(String s){
			try{
				return Class.forName(s);
			}
			catch(ClassNotFoundException classnotfoundexception){
				throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}
		}	
}
