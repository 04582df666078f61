/*
 * Text field whose text is loaded from the UI options store under compName plus "text" on connect
 * and written back on every document change. Each write runs in a background worker with the text
 * captured at change time. A sequence number stops a stale write from replacing a newer one. Until
 * connectToUiOption runs, appOptionId stays -1 and nothing is saved.
 */
package org.op.tools.ui;

import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.op.tools.app.ContextFactory;
import org.op.tools.db.options.UiOptionsStore;

/** Text field remembering the content and puting it back in next time the program is started.
 */
public class JTextFieldValueRestore extends JTextField {
	private static final long serialVersionUID = 427076496131935895L;
	private int appOptionId = -1;
	private final AtomicLong saveSeq = new AtomicLong();
	private long savedSeq = 0;

	public JTextFieldValueRestore() {
	}

	public void connectToUiOption(String compName) {
		appOptionId = UiOptionsStore.getId(compName, "text");
		// Loading happens before the listener is attached, so restoring the text triggers no save.
		loadText();

		// add listener
		this.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				guiTextChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				guiTextChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				guiTextChanged();
			}
			});
	}

	private void guiTextChanged() {
		// only save when connected to a valid option
		if (appOptionId >= 0) {
			// save the text
			final String text = getText();
			final long seq = saveSeq.incrementAndGet();
			SwingTools.executeInSwingWorker(new Runnable() {
				@Override
				public void run() {
					synchronized (saveSeq) {
						// E.g. edits 5 and 6 queued: if 6 is written first, 5 is skipped.
						if (seq > savedSeq) {
							savedSeq = seq;
							UiOptionsStore.getInstance(ContextFactory.getRoot()).setOption(appOptionId, text);
						}
					}
				}
			});
		}
	}

	private void loadText() {
		// load text
		String appOpt = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOption(appOptionId);
		// A null or empty stored value leaves the current text unchanged.
		if (appOpt != null && appOpt.length() > 0) {
			String txt = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOption(appOptionId);
			setText(txt);
		}
	}
}
