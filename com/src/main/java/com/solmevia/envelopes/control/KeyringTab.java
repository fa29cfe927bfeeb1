/*
 * Drives the keys tab: it owns a KeyringTabGui for the panel and a KeyringTabAction for key
 * operations. Button clicks and list double-clicks start work on separate threads. Each operation
 * thread disables the tab and calls the action with the selection from the GUI and the crypto
 * services from ControlOptions. Import and delete reload the keyring when the action reports
 * success. ControlOptions must be loaded before construction, because the gui field reads the
 * options filename as the object is created.
 */
package com.solmevia.envelopes.control;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

final class KeyringTab {
	private final static Log log = new LogFile();
	private final KeyringTabAction action;
	/**
	 * Built during field initialization, before the constructor body runs, so ControlOptions.get()
	 * must already return options here.
	 */
	private final KeyringTabGui gui = new KeyringTabGui(ControlOptions.get().getOptionsFilename());

	public final void setCurrentSelection(String currentSelection) {
		gui.setCurrentSelection(currentSelection);
	}

	public final void setTabActive(boolean active) {
		if (active) {
			enableTab();
		} else {
			disableTab();
		}
	}

	public final void showKeyring() {
		gui.showKeyring();
		enableTab();
	}

	/**
	 * Reloads the keyring in the GUI and then shows it; showing it also re-enables the tab.
	 */
	public final void updateKeyring() {
		gui.updateKeyring();
		showKeyring();
	}


	/**
	 * Listeners are attached after the panel is created, since the buttons and the list come from
	 * gui. The panel is returned inside a margin and a beveled, titled border.
	 */
	public final JPanel createTab() {
		JPanel panel = gui.createPanel();
		enableTab(); // enable stuff that might have been disabled
		addListeners();
		log.println("created "+panel.getName()+" tab");
		return ControlUtil.getInstance().getBeveledPanel
			(ControlUtil.getInstance().addMargin(panel), SwingTitle.getKeysTab());
	}

	private final void addListeners() {
		ActionListener lAction = new ButtonAction();
		gui.getVerifyButton().addActionListener(lAction);
		gui.getImportButton().addActionListener(lAction);
		gui.getExportButton().addActionListener(lAction);
		gui.getRemoveButton().addActionListener(lAction);
		gui.getReloadButton().addActionListener(lAction);
		MouseAdapter activeML = new MouseListener();
		gui.getList().addMouseListener(activeML);
		log.println("added listeners");
	}

	/**
	 * Shared by all five buttons, it dispatches by comparing the event source with each button.
	 * Every branch starts a new thread, so the key work runs off the event thread.
	 */
	private class ButtonAction implements ActionListener {
		public synchronized void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == gui.getVerifyButton()) {
				verifyKey();
			}
			else if (object == gui.getImportButton()) {
				ImportKey importKey = new ImportKey();
				importKey.start();
			}
			else if (object == gui.getRemoveButton()) {
				DeleteKey deleteKey = new DeleteKey();
				deleteKey.start();
			}
			else if (object == gui.getExportButton()) {
				ExportKey exportKey = new ExportKey();
				exportKey.start();
			}
			else if (object == gui.getReloadButton()) {
				ReloadKeys reloadKeys = new ReloadKeys();
				reloadKeys.start();
			}
		}
	}

	// double-click
	private class MouseListener extends MouseAdapter {
		public synchronized void mouseClicked(MouseEvent e) {
			if (e.getClickCount()==2) {
				verifyKey();
			}
		}
	}

	private final void verifyKey() {
		VerifyKey verifyKey = new VerifyKey();
		verifyKey.start();
	}

	private class VerifyKey extends Thread {
		public synchronized void run() {
			disableTab();
			String keyId = gui.getSelectedName();
			log.println("verifying fingerprint for: "+keyId);
			action.verifyKey(keyId, ControlOptions.get().getCryptoServices());
			enableTab();
		}
	}

	/**
	 * Unlike the other threads, this one does not disable the tab; updateKeyring ends by enabling
	 * it.
	 */
	private class ReloadKeys extends Thread {
		public synchronized void run() {
			updateKeyring();
			log.println("reloading keyring");
		}
	}

	private class DeleteKey extends Thread {
		/**
		 * Starts as the generic deleting message and is switched to the verifying message by
		 * deleteOk.
		 */
		private String status;

		public synchronized void run() {
			disableTab();
			boolean ok;
			List keyIds = gui.getSelectedNames();
			// A null or empty selection is only logged; no action call is made and the tab is
			// re-enabled.
			if ((keyIds != null) && !keyIds.isEmpty()) {
				log.println("deleting "+keyIds.size()+" keys");
				action.removeCryptoKeys(keyIds, ControlOptions.get().getCryptoServices());
				ok = action.isOk();
				if (ok) {
					action.updateFeedback(status);

					// The keyring is reloaded before deleteOk so the check sees the state after
					// removal.
					updateKeyring();

					// Note: this 'ok' is final and absolute
					ok = deleteOk(keyIds);
					action.stopAutoFeedback();
				}
				log.println("delete ok: "+ok);
			} else {
				log.println("nothing selected to delete");
			}
			enableTab();
		}

		/**
		 * Returns false if any deleted id still appears in the reloaded keyring, showing one
		 * dialog per such id. For example, deleting A and B while B is still listed gives one
		 * dialog for B and false. A null or empty keyring counts as success.
		 */
		private final boolean deleteOk(List deletedIds) {
			boolean ok = true;
			List keyring = gui.getKeyring();
			if ((keyring != null) && !keyring.isEmpty()) {
				status = Localize.strings().getString("VerifyingKeyDeleted");
				action.updateFeedback(status);
				Iterator iterator = deletedIds.iterator();
				while (iterator.hasNext()) {
					String id = (String) iterator.next();
					if (keyring.contains(id)) {
						ok = false;
						log.println("unable to delete "+id);
						reportError(id);
					}
				}
			}
			return ok;
		}
		
		/**
		 * Stops the auto feedback before the dialog, which lists the id first and then two
		 * localized notes.
		 */
		private final void reportError(String id) {
			action.stopAutoFeedback();
			String title = Localize.strings().getString("ActiveKeyErrorTitle");
			String header = Localize.strings().getString("ErrorDeletingKeyHeader");
			List notes = new Vector();
			notes.add(id);
			notes.add(Localize.strings().getString("ErrorDeletingKeyNote1"));
			notes.add(Localize.strings().getString("ErrorDeletingKeyNote2"));
			ControlUtil.getInstance().note(title, header, notes);
		}

		private final void setDefaultStatus() {
			status = Localize.strings().getString("DeletingKeyGeneric");
		}

		private DeleteKey() {
			super();
			setDefaultStatus();
		}
	}


	private class ExportKey extends Thread {
		public synchronized void run() {
			disableTab();
			List keyIds = gui.getSelectedNames();
			log.println("exporting "+keyIds.size()+" keys");
			action.exportPublicKey(keyIds, ControlOptions.get().getCryptoServices());
			enableTab();
		}
	}

	/**
	 * Reloads the keyring only when the action reports success; the tab is re-enabled either way.
	 */
	private class ImportKey extends Thread {
		public synchronized void run() {
			boolean ok;
			log.println("importing key");
			disableTab();
			action.importPublicKey();
			ok = action.isOk();
			if (ok) {
				updateKeyring();
			}
			log.println("import ok: "+ok);
			enableTab();
		}
	}


	private final void disableTab() {
		gui.disableTab();
	}

	private final void enableTab() {
		gui.enableTab();
	}


	/**
	 * The action is built with the frame, and the GUI receives the crypto services from
	 * ControlOptions.
	 */
	public KeyringTab(JFrame jframe) {
		action = new KeyringTabAction(jframe);
		gui.setCryptoServices(ControlOptions.get().getCryptoServices());
	}
}
