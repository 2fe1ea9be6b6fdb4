package com.brinoro.tools.gui.recorder;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import se.pureit.swing.icons.StdIconFactory;
import se.pureit.util.i18n.I18N;

/**
 * Draws a status bar at the bottom of the Http Recorder window.
 */
class StatusBar extends Box {
	/**
	 * The different status states.
	 */
	private final int STATUS_NOT_RUNNING = 0;
	private final int STATUS_RUNNING = 1;

	private Color green = new Color(0, 170, 0);

	/**
	 * Color when not running
	 */
	private Color red = new Color(170, 0, 0);

	/**
	 * Color when running
	 */
	private Color yellow = new Color(255, 255, 0);

	private Icon redIcon;
	private Icon yellowIcon;
	private Icon greenIcon;
	private Icon offIcon;

	/** The text fields for showing different status messages */
	private JLabel status;

	/**
	 * Creates a new StatusBar object.
	 */
	public StatusBar() {
		// Children are laid out left to right. init adds glue first, which pushes the status label
		// to the right edge.
		super(BoxLayout.X_AXIS);
		init();
	}

	/**
	 * Inits the statusbar.
	 */
	private void init() {

		// The icons are loaded once here and reused on every status change.
		redIcon = StdIconFactory.getIconFromCollection("TrafficRed",
				2);
		yellowIcon = StdIconFactory.getIconFromCollection(
				"TrafficYellow", 2);
		greenIcon = StdIconFactory.getIconFromCollection("TrafficGreen",
				2);
		offIcon = StdIconFactory.getIconFromCollection("TrafficOff",
				2);

		add(Box.createHorizontalGlue());
		status = addField(null, "", "info.status");
		// The status is set before the label is measured, so its size is taken from the
		// not-running text and icon.
		setStatus(STATUS_NOT_RUNNING);
		Dimension prefSize = status.getPreferredSize();
		// The measured width gets 8 pixels of padding and is fixed as both minimum and preferred
		// size. For example, 120 becomes 128.
		prefSize.width = prefSize.width + 8;
		status.setMinimumSize(prefSize);
		status.setPreferredSize(prefSize);
		status.setHorizontalAlignment(SwingConstants.CENTER);
		add(Box.createHorizontalStrut(4));
	}

	/**
	 * Sets the running status shown in the status bar.
	 */
	public void setRunning(boolean isRunning) {
		if (isRunning)
			setStatus(STATUS_RUNNING);
		else
			setStatus(STATUS_NOT_RUNNING);
	}

	/**
	 * Sets the state to running. The progress arguments are not used.
	 * 
	 * @param percentage
	 *            The percentage progress of current run.
	 * @param time
	 *            The time used so far in current run.
	 */
	public void updateRunState(int percentage, long time) {
		// The progress arguments are ignored, so repeated calls only show the running state again.
		setStatus(STATUS_RUNNING);
	}

	/**
	 * Sets the status message and icon on the status label.
	 * 
	 * @param status
	 *            The current state of the status component.
	 */
	private void setStatus(int status) {
		// Unknown status values match no case and leave the label unchanged.
		switch (status) {
		case STATUS_NOT_RUNNING:
			setStatusText("status.not_running", red, redIcon);
			break;
		case STATUS_RUNNING:
			setStatusText("status.running", yellow, yellowIcon);
			break;
		}
	}

	/**
	 * Updates the status label text and icon.
	 * 
	 * @param key
	 *            The key used to get properties text.
	 * @param c
	 *            The color for the status (not used).
	 * @param icon
	 *            The status icon.
	 */
	private void setStatusText(String key, Color c, Icon icon) {
		status.setText(getText(key));
		status.setIcon(icon);
	}

	/**
	 * Adds a new field to the statusbar
	 * 
	 * @param labelStr
	 *            Statusbar label.
	 * @param def
	 *            Text of the Statusbar.
	 * @param tipProps
	 *            Key in the I18N file for the tooltip text.
	 * @return Returns the newly drawn statusbar field.
	 */
	private JLabel addField(String labelStr, String def, String tipProps) {

		if (labelStr != null) {
			JLabel label = new JLabel(labelStr);
			label.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 1));
			if (tipProps != null)
				label.setToolTipText(getText(tipProps));
			add(label);
		}

		// A null default becomes a single space rather than an empty string, so the label has some
		// text to measure.
		JLabel field = new JLabel((def != null) ? def : " ");
		field.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3));
		if (tipProps != null)
			field.setToolTipText(getText(tipProps));
		add(field);

		return field;
	}

	/**
	 * Localize a string
	 * 
	 * @param key
	 *            The key to use in the message database.
	 * @return Returns the message value connected to the key.
	 */
	private static String getText(String key) {
		// Keys are looked up with a "statusbar." prefix. For example, "status.running" becomes
		// "statusbar.status.running".
		return I18N.getString(StatusBar.class, "statusbar." + key);
	}
}
