/*
 * List that stores its items as strings in the UI options store, with an "itemcount" entry and one
 * "item"+index entry per item under compName. connectToUiOption reloads them and then saves a
 * fresh snapshot on every model change. Writes run in a background worker, and sequence numbers
 * keep an older snapshot from replacing a newer one.
 */
package org.op.tools.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.op.tools.app.ContextFactory;
import org.op.tools.db.options.UiOptionsStore;

/** Store the content of a List so it is restored next time the program is started
 */
public class JListValueRestore extends JList {
	private static final long serialVersionUID = 6173364523926583646L;
	/**
	 * saveSeq numbers each snapshot; savedSeq, guarded by the lock on saveSeq, holds the highest
	 * number written.
	 */
	private final AtomicLong saveSeq = new AtomicLong();
	private long savedSeq = 0;
	String compName;

	public JListValueRestore() {
	}

	public void connectToUiOption(String compName) {
		this.compName = compName;
		// The model is replaced before the listener is attached, so loading triggers no save and
		// the listener sits on the new DefaultListModel.
		loadModel();

		// add listener
		getModel().addListDataListener(new ListDataListener() {
			@Override
			public void contentsChanged(ListDataEvent e) {
				handleModelChanged();
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				handleModelChanged();
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				handleModelChanged();
			}
		});
	}

	private void handleModelChanged() {
		// Relies on the DefaultListModel installed by loadModel.
		final DefaultListModel lm = (DefaultListModel)getModel();

		// collect all data in a thread safe way first
		final int nrItems;
		List<String> items = new ArrayList<>();

		// Items are copied on the calling thread so the worker only touches nrItems and the copied
		// strings.
		nrItems = lm.size();
		for (int i = 0; i < nrItems; i++) {
			items.add(lm.get(i).toString());
		}

		// execute persistence update in a background worker; an older snapshot never overwrites a newer one
		final long seq = saveSeq.incrementAndGet();
		SwingTools.executeInSwingWorker(new Runnable() {
			@Override
			public void run() {
				synchronized (saveSeq) {
					// E.g. snapshots 3 and 4 queued: if 4 runs first savedSeq becomes 4, and 3
					// returns without writing.
					if (seq <= savedSeq)
						return;
					savedSeq = seq;
					// save item count
					int id = UiOptionsStore.getId(compName, "itemcount");
					UiOptionsStore.getInstance(ContextFactory.getRoot()).setOption(id, nrItems);

					// save items
					for (int i = 0; i < nrItems; i++) {
						id = UiOptionsStore.getId(compName, "item"+ i);
						UiOptionsStore.getInstance(ContextFactory.getRoot()).setOption(id, items.get(i));
					}
				}
			}
		});
	}

	private void loadModel() {
		DefaultListModel lm = new DefaultListModel();
		int id = UiOptionsStore.getId(compName, "itemcount");
		int count = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOptionAsInt(id);
		for (int i = 0; i < count; i++) {
			id = UiOptionsStore.getId(compName, "item" + i);
			String item = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOption(id);
			// String.valueOf turns a missing stored item into the text "null".
			lm.addElement(String.valueOf(item));
		}
		setModel(lm);
	}
}
