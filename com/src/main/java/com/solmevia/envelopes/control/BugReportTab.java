/*
 * Builds a bug report dialog panel where the user enters a description, a subject and an optional
 * name, shown with a red warning text and a start button. createTab builds the nested panels,
 * makes the start button the dialog's default button, attaches one shared listener to both buttons
 * and enables the inputs. A click on either button disables all inputs and starts a worker thread.
 * One worker checks the entered text and opens a send dialog; the other shows a list of tips. Both
 * workers re-enable the inputs when they finish, and the report worker clears the fields only
 * after the send dialog reports success.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class BugReportTab extends JDialog implements ControlConstants 
	{
	/**
	 * Row count for the details text area; its column count is derived from it as 15 * 8 = 120.
	 */
	private static final int MinRows = 15;
	private static final int MinColumns = 30;
	private static final Log log    = new LogFile();
	/**
	 * Parent frame given to the send dialog when a report is prepared.
	 */
	private final JFrame     parentJFrame;
	/**
	 * These components are created while the panels are built and stay null until createTab runs,
	 * so setTabActive and the listeners depend on that call coming first.
	 */
	private JButton          startButton;
	private JButton          detailsButton;
	private JTextField       nameField;
	private JTextField       subjectField;
	private JTextArea        detailsArea;
	
	public final JPanel createTab()
		{
		// getPanel must run first because it creates startButton and detailsButton, which the
		// default-button setting and createListeners use next.
		JPanel panel = getPanel();
		getRootPane().setDefaultButton(startButton);
		createListeners();
		setTabActive(true);
		log.println("created bug report tab");
		return panel;
		}
		
	/**
	 * Switches all five inputs together; each worker calls it with false before starting and true
	 * when done, so the buttons cannot start a second run meanwhile.
	 */
	public final void setTabActive(boolean enabled)
		{
		nameField.setEnabled(enabled);
		subjectField.setEnabled(enabled);
		detailsButton.setEnabled(enabled);
		detailsArea.setEnabled(enabled);
		startButton.setEnabled(enabled);
		}
		
	private final JPanel getWarningsPanel()
		{
		JPanel panel = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		String warnings  = Localize.strings().getString("PrepReportWarnings");
		JWordWrapLabel warningsLabel = new JWordWrapLabel(warnings);
		// The warning text is shown in red and added through the label's own scroll pane.
		warningsLabel.setForeground(Color.red);
		warningsLabel.setName("BugReportTabWarnings");
		gc.addCentered(warningsLabel.getScrollPane());
		return panel;
		}
		
	private final JPanel getWhatDetailsPanel()
		{
		JPanel panel = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		// The tip text gets a trailing newline and serves as the tooltip of both the title label
		// and the details button.
		String tips = new StringBuffer().append(
							Localize.strings().getString("WhatDetailsTips")).append('\n').toString();
		JLabel title = new JLabel(Localize.strings().getString("WhatDetailsTitle"));
		title.setFont(ControlUtil.getInstance().getBoldFont(title.getFont()));
		title.setName("BugReportTabTips");
		title.setToolTipText(tips);
		gc.add(GridBagControl.getLabelForTextConstraints(), title);
		// The details button is created here, which is why getPanel must run before
		// createListeners attaches to it.
		detailsButton = ControlUtil.getInstance().getIconButton("Show", tips, "show-tiger.png");
		gc.endRow(detailsButton);
		log.println("created what details panel");
		return panel;
		}
		
	private final JPanel getPanel()
		{
		JPanel panel = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		// Rows from top to bottom: title, an empty row, the data entry panel, a blank row, the
		// warnings, then the start button.
		gc.endRow(GridBagControl.getTextConstraints(), getTitlePanel());
		gc.endRow();
		gc.endRow(GridBagControl.getTextConstraints(), getDataEntryPanel());
		gc.addBlankRow();
		gc.endRow(GridBagControl.getTextConstraints(), getWarningsPanel());
		gc.endRow(GridBagControl.getTextConstraints(), getButtonPanel());
		return panel;
		}
		
	private final JPanel getTitlePanel()
		{
		JPanel panel = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		JLabel title = new JLabel(Localize.strings().getString("BugReportTitle"));
		title.setFont(ControlUtil.getInstance().getBoldFont(title.getFont()));
		gc.addCentered(title);
		return panel;
		}
		
	private final JPanel getButtonPanel()
		{
		JPanel panel = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		String label = Localize.strings().getString("StartPrepReport");
		String tip = Localize.strings().getString("StartPrepReportTip");
		startButton = ControlUtil.getInstance().getIconTextButton(label, tip, "start-report-tiger.png");
		startButton.setName("BugReportTagStartButton");
		gc.addCentered(startButton);
		return panel;
		}
		
	private final JPanel getDataEntryPanel()
		{
		JPanel    panel = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		GridBagConstraints textConstraints = GridBagControl.getTextConstraints();
		// Inside the data entry panel: the tips row, the description area, the subject field and
		// the name field, with vertical space before subject and name.
		gc.endRow(textConstraints, getWhatDetailsPanel());
		gc.endRow(textConstraints, getDetailsPanel());
		gc.addVerticalSpace();
		gc.endRow(textConstraints, getSubjectPanel());
		gc.addVerticalSpace();
		gc.endRow(textConstraints, getNamePanel());
		return panel;
		}
		
	private final JPanel getDetailsPanel()
		{
		// The scroll pane prefers 250 by 75, and a strut of the same 75-pixel height beside it
		// keeps the row at least that tall.
		final int Height = 75;
		final int Width  = 250;
		JPanel panel     = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		String  detailsTip = Localize.strings().getString("PrepReportMessageTip");
		JLabel detailsLabel = new JLabel(Localize.strings().getString("PrepReportDescription"));
		detailsLabel.setToolTipText(detailsTip);
		// Gives 15 rows by 120 columns; word wrapping breaks long lines at word boundaries instead
		// of scrolling sideways.
		detailsArea = new JTextArea(MinRows, MinRows*8);
		detailsArea.setLineWrap(true);
		detailsArea.setWrapStyleWord(true);
		detailsArea.setName("BugReportTabDetails");
		detailsArea.setToolTipText(detailsTip);
		JScrollPane detailsScrollPane = new JScrollPane();
		detailsScrollPane.setPreferredSize(new Dimension(Width, Height));
		detailsScrollPane.getViewport().add(detailsArea);
		gc.add(GridBagControl.getLabelConstraints(), detailsLabel);
		gc.add(GridBagControl.getTextConstraints(), detailsScrollPane);
		gc.add(Box.createVerticalStrut(Height));
		gc.endRow();
		return panel;
		}
		
	private final JPanel getSubjectPanel()
		{
		JPanel panel = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		String subjectTip = Localize.strings().getString("SubjectTip");
		JLabel subjectLabel = new JLabel(Localize.strings().getString("Subject"));
		subjectLabel.setToolTipText(subjectTip);
		subjectField = new JTextField();
		subjectField.setName("BugReportTabSubject");
		subjectField.setToolTipText(subjectTip);
		gc.add(GridBagControl.getLabelForTextConstraints(), subjectLabel);
		gc.endRow(GridBagControl.getTextConstraints(), subjectField);
		return panel;
		}
	
	private final JPanel getNamePanel()
		{
		JPanel panel = new JPanel();
		GridBagControl gc = new GridBagControl(panel);
		String nameTip = Localize.strings().getString("OptionalNameTip");
		JLabel nameLabel = new JLabel(Localize.strings().getString("OptionalName"));
		nameLabel.setToolTipText(nameTip);
		nameField = new JTextField();
		nameField.setName("BugReportTabName");
		nameField.setToolTipText(nameTip);
		gc.add(GridBagControl.getLabelForTextConstraints(), nameLabel);
		gc.endRow(GridBagControl.getTextConstraints(), nameField);
		return panel;
		}

	private final void createListeners()
		{
		// A single listener serves both buttons and tells them apart by the event source.
		ButtonAction lAction = new ButtonAction();
		startButton.addActionListener(lAction);
		detailsButton.addActionListener(lAction);
		log.println("added listeners");		
		}
		
	private final void startButtonClicked()
		{
		// The inputs are disabled before the thread starts; the thread turns them back on when it
		// finishes.
		setTabActive(false);
		PrepReport prep = new PrepReport();
		prep.start();
		}
		
	private final void detailsButtonClicked()
		{
		setTabActive(false);
		DetailsTips detailsTips = new DetailsTips();
		detailsTips.start();	
		}
		
	private final void clearFields()
		{
		startButton         = null;  
		detailsButton       = null; 
		nameField           = null;  
		subjectField        = null;
		detailsArea         = null;
		}
		
	public BugReportTab(JFrame jframe)
		{
		// Leaves every input component null until createTab builds them.
		clearFields();
		parentJFrame = jframe;
		}
	
	private class ButtonAction implements ActionListener 
		{
		final BugReportTab owner;
		
		public void actionPerformed(ActionEvent event)
			{
			Object object = event.getSource();
			// The source is compared with the current button fields; an event from any other
			// source does nothing.
			if (object.equals(owner.startButton))
				owner.startButtonClicked();
			else if (object.equals(owner.detailsButton))
				owner.detailsButtonClicked();
			}
		
		private ButtonAction()
			{
			super();
			owner = BugReportTab.this;
			}
		}

	private class PrepReport extends Thread implements ControlConstants 
		{
		final BugReportTab owner;
		
		/**
		 * Reads the three inputs, checks that something was entered, and either shows an error or
		 * runs the send dialog.
		 */
		public synchronized void run()
			{
			log.println("prepare bug report");
			String details = 
								GetTextField.getText(owner.detailsArea);
			String subject = 
								GetTextField.getText(owner.subjectField);
			String name = 
								GetTextField.getText(owner.nameField);
			// A report needs a description or a subject. An empty description with the subject
			// "crash" goes on to the send dialog, while both empty shows the missing-data error;
			// the name is never required.
			if ((details.length() <= 0) &&
					(subject.length() <= 0)) 
				{
				ControlUtil.getInstance().noteError(Localize.strings().getString("BugReportMissingDataTitle"),
								  Localize.strings().getString("BugReportMissingDataHeader"),
								  Localize.strings().getString("BugReportMissingData"));
				}
			else
				{
				SendReport dialog = new SendReport(owner.parentJFrame);
				dialog.createPanel();
				dialog.sendFullReport(name, subject, details, "tiger.report.zip");
				dialog.setVisible(true);
				// The fields are cleared only when the dialog reports OK, so text from a cancelled
				// or failed send stays for another try.
				if (dialog.isOk())
					{
					owner.nameField.setText("");
					owner.subjectField.setText("");
					owner.detailsArea.setText("");
					}
				}
			// Runs on both branches, so the inputs come back after the error note as well as after
			// the dialog.
			owner.setTabActive(true);
			}	

		private PrepReport()
			{
			super();
			owner = BugReportTab.this;
			}
		}

	private class DetailsTips extends Thread implements ControlConstants 
		{
		final BugReportTab owner;
		
		/**
		 * Shows four localized tips in fixed order under the same title used on the tab, then
		 * re-enables the inputs.
		 */
		public synchronized void run()
			{
			log.println("showing tips about details");
			String header = Localize.strings().getString("WhatDetailsTitle");
			List tips = new Vector();
			tips.add(Localize.strings().getString("WhatDetailsTips1"));
			tips.add(Localize.strings().getString("WhatDetailsTips2"));
			tips.add(Localize.strings().getString("WhatDetailsTips3"));
			tips.add(Localize.strings().getString("WhatDetailsTips4"));
			ControlUtil.getInstance().note(header, tips);
			owner.setTabActive(true);
			}	
			
		private DetailsTips()
			{
			super();
			owner = BugReportTab.this;
			}
		}
	}
