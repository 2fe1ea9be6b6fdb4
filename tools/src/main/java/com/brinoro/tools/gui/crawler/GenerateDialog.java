/*
 * Provides a modal dialog for generating tasks from the pages selected in a tree, asking whether
 * to include children and how deep to go. showDialog builds the dialog once, records the last
 * component of each selected tree path, and shows it. The OK button runs generateTasks, which
 * turns the depth choice into a number. It passes that number, the page list and the checkbox
 * state to the main application, then hides the dialog.
 */
package com.brinoro.tools.gui.crawler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import se.pureit.swing.combobox.IntegerComboBoxEditor;
import se.pureit.swing.util.MultiLineLabel;
import se.pureit.swing.util.PureSwingUtil;
import se.pureit.util.i18n.I18N;

class GenerateDialog extends JPanel
{
	/**
	 * Resolved once at class load; the same localized text marks the unlimited choice in the list
	 * and in the editor.
	 */
	private static String infinityString = getText("generate.infinity");
	private static String[] depthChoices = { "1", "5", "10", "25", "50", infinityString };

	private PureCrawler mainApp;
	private JCheckBox traverseCheckBox;
	private JLabel depthLabel;
	private JComboBox depthComboBox;
	private JDialog dialog;
	/**
	 * Replaced on each showDialog call that has a selection.
	 */
	private ArrayList pageList;


	GenerateDialog(PureCrawler mainApp)
	{
		this.mainApp = mainApp;
		initGUI();
	}

	private void initGUI()
	{
		setBorder(BorderFactory.createTitledBorder(getText("generate.border")));
		setLayout(new GridBagLayout());

		JPanel panel = createDescriptionPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(0, 2, 8, 2);
		add(panel, gbc);

		panel = createControlsPanel();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		add(panel, gbc);
	}

	private JPanel createDescriptionPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());

		JComponent describeLabel = new MultiLineLabel(getText("generate.desc"));
		panel.add(describeLabel, BorderLayout.NORTH);

		return panel;
	}

	private JPanel createControlsPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints labelGBC = new GridBagConstraints();
		labelGBC.insets = new Insets(2, 0, 0, 4);
		labelGBC.anchor = GridBagConstraints.EAST;
		JLabel label = new JLabel(getText("generate.includeChildren") + ":");
		panel.add(label, labelGBC);

		GridBagConstraints fieldGBC = new GridBagConstraints();
		fieldGBC.insets = new Insets(2, 0, 0, 0);
		fieldGBC.anchor = GridBagConstraints.WEST;
		fieldGBC.weightx = 1.0;
		traverseCheckBox = new JCheckBox();
		// Starts checked, matching the depth controls being enabled initially.
		traverseCheckBox.setSelected(true);
		traverseCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				toggleTraverse(e);
			}
		});
		panel.add(traverseCheckBox, fieldGBC);

		labelGBC.gridy = 1;
		depthLabel = new JLabel(getText("generate.depth") + ":");
		panel.add(depthLabel, labelGBC);

		fieldGBC.gridy = 1;
		depthComboBox = new JComboBox(depthChoices);
		// Being editable lets the user type a depth that is not in the list.
		IntegerComboBoxEditor editor = new IntegerComboBoxEditor(false, getText("generate.infinity"));
		depthComboBox.setEditor(editor);
		depthComboBox.setEditable(true);
		panel.add(depthComboBox, fieldGBC);

		return panel;
	}

	/**
	 * Depth controls are enabled only while children are included, but the depth value is still
	 * read and passed either way.
	 */
	private void toggleTraverse(ItemEvent e)
	{
		boolean enable = (e.getStateChange() == ItemEvent.SELECTED);
		depthComboBox.setEnabled(enable);
		depthLabel.setEnabled(enable);
	}

	void generateTasks()
	{
		// -1 stands for the infinity choice, and any other text is parsed. Unparseable input such
		// as "abc" falls back to 1 and resets the selection to the first entry, also "1"; "25"
		// gives 25.
		int depth = -1;
		String depthStr = PureSwingUtil.getJComboBoxValue(depthComboBox);

		if (!(infinityString.equals(depthStr))) {
			try {
				depth = Integer.parseInt(depthStr);
			}
			catch (NumberFormatException nfe) {
				depth = 1;
				depthComboBox.setSelectedIndex(0);
			}
		}

		mainApp.generateTasks(pageList, traverseCheckBox.isSelected(), depth);
		dialog.setVisible(false);
	}

	void showDialog(Component parent, JTree jt)
	{
		// The dialog is built on first use and reused afterwards, since this panel is placed
		// inside it.
		if (dialog == null) {
			createDialog(parent);
		}

		TreePath[] tp = jt.getSelectionPaths();
		// With nothing selected the method returns without showing the dialog, leaving any earlier
		// pageList in place.
		if (tp == null) {
			return;
		}

		pageList = new ArrayList();
		for (int i = 0; i < tp.length; i++) {
			pageList.add(tp[i].getLastPathComponent());
		}
		// The dialog is modal, so this call blocks until OK or Cancel hides it.
		dialog.setVisible(true);
	}


	private JDialog createDialog(Component parent)
	{
		String title = getText("generate.title");
		Frame parentFrame = PureSwingUtil.getFrame(parent);
		// The third argument makes it modal; it is owned by the frame that contains the given
		// component.
		dialog = new JDialog(parentFrame, title, true);

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(this, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout());

		JButton okButton = new JButton(getText("ok"));
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				generateTasks();
			}
		});
		buttonPanel.add(okButton);

		JButton cancelButton = new JButton(getText("cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});
		buttonPanel.add(cancelButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		dialog.pack();

		// Packs before centering so the final size is used to place the dialog over the parent
		// frame.
		PureSwingUtil.centerWindowOnWindow(dialog, parentFrame);
		return dialog;
	}

	private static String getText(String key)
	{
		return I18N.getString(GenerateDialog.class, key);
	}
}
