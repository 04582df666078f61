/*
 * Debounces job saves. saveSettings queues a task, and one background thread started by the
 * constructor wakes every 100 ms and writes each task at least that old through a JobWriter,
 * pushing an undo step unless the task came from undo or redo. It also stores and restores the
 * open file list in a misc data option. On close, waitForFinish drains the queue for a bounded
 * time before stopping the thread. One instance exists per context.
 */
package np.app.fixflick.db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.ObservableList;

import np.app.fixflick.model.JobUndoRedo;

import org.op.tools.app.IApplicationClosePreventor;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.db.DbContextOwner;
import org.op.tools.db.options.MiscDataStore;
import org.op.video.job.IJobPersistor;
import org.op.video.job.InputFile;
import org.op.video.job.Job;
import org.op.video.job.PseudoInputFile;
import org.op.video.job.SavedJobData;

public class JobPersistor extends DbContextOwner implements IJobPersistor, IApplicationClosePreventor {

	private static final int FILESLISTOPTID = 12300;

	/**
	 * Both the minimum age of a task before it is written and the worker's sleep between passes.
	 */
	private static final int WAITSAVEMS = 100;

	private class SaveTask {
		public final Job job;
		public final long timeAdded;
		public final boolean isUndoingOrRedoing;

		public SaveTask(Job j, boolean isUndoingOrRedoing) {
			this.job = j;
			this.timeAdded = System.currentTimeMillis();
			this.isUndoingOrRedoing = isUndoingOrRedoing;
		}

		/**
		 * Equal by job and undo flag, not by time, so saveSettings can replace a pending task for
		 * the same job; hashCode uses the job alone, which stays consistent with this.
		 */
		@Override
		public boolean equals(Object obj) {
			SaveTask sobj = (SaveTask) obj;
			return (job.equals(sobj.job) && (isUndoingOrRedoing == sobj.isUndoingOrRedoing));
		}

		@Override
		public int hashCode() {
			return job.hashCode();
		}

	}

	private static final SingletonsPerContext<JobPersistor> theInstances = new SingletonsPerContext<>();

	public static JobPersistor getInstance(IContext ctx) {
		JobPersistor jp = theInstances.get(ctx);
		if (jp == null) {
			jp = new JobPersistor(ctx);
			theInstances.put(ctx, jp);
		}
		return jp;
	}

	private final CopyOnWriteArrayList<SaveTask> tasks = new CopyOnWriteArrayList<>();

	Object lock = new Object();

	private volatile boolean running = true;

	private boolean isLoadingFilesList = false;

	private boolean isSaveFilesList = true;

	private JobPersistor(IContext ctx) {
		super(ctx);
		startThread();
	}

	private void doSave() {
		synchronized (lock) {

			long now = System.currentTimeMillis();

			List<SaveTask> savedTasks = new ArrayList<>();
			for (SaveTask st : tasks) {
				// Younger tasks wait for a later pass: one added 40 ms ago is written no sooner
				// than the next cycle.
				if (now - st.timeAdded >= WAITSAVEMS) {
					savedTasks.add(st);
					new JobWriter(getContext()).writeSettings(st.job);

					if (!st.isUndoingOrRedoing)
						pushUndoStep(st.job);
				}
			}
			for (SaveTask saved : savedTasks) {
				// Removal is by identity, so a newer task for the same job queued during this pass
				// survives.
				tasks.removeIf(t -> t == saved);
			}
		}
	}

	private String[] getJobFiles(ObservableList<Job> jobs) {
		String[] filesArr = new String[jobs.size()];
		for (int i = 0; i < filesArr.length; i++) {
			// A proxy (GIF) is a temp file deleted on exit, so the original is stored; a file
			// collection keeps its MULTI: read name.
			InputFile in = jobs.get(i).getInputFile();
			filesArr[i] = (in instanceof PseudoInputFile) ? in.getReadFileName() : in.getFileName();
		}
		return filesArr;
	}

	/**
	 * Loads list of files from the settings
	 */
	public List<File> loadFilesList() {
		List<File> files = new ArrayList<>();
		try {
			isLoadingFilesList = true;
			String[] filesArr = MiscDataStore.getInstance(getContext()).getOptionAsArray(FILESLISTOPTID);
			if (null != filesArr) {
				for (String file : filesArr) {
					File fil = new File(file);
					// Entries starting with MULTI: skip the existence check.
					if (fil.exists() || file.startsWith("MULTI:")) {
						files.add(fil);
					}
				}
			}
		} finally {
			// Reset in finally so a failed load cannot leave saving blocked.
			isLoadingFilesList = false;
		}
		return files;
	}

	@Override
	public boolean loadSettings(Job j) {
		return (new JobReader(getContext())).readSettings(j);
	}

	private void pushUndoStep(Job job) {
		SavedJobData dataBefore = null;
		SavedJobData dataAfter = null;
		// The last two snapshots form the step; with only one, dataBefore stays null, and the step
		// is pushed only if JobUndoRedo reports a difference.
		int size = job.getSavedData().size();
		if (size > 1)
			dataBefore = job.getSavedData().get(size - 2);
		if (size > 0)
			dataAfter = job.getSavedData().get(size - 1);
		JobUndoRedo jur = new JobUndoRedo(job, dataBefore, dataAfter);
		if (jur.isDataDifferent())
			getContext().getApp().getUndoRedo().push(jur);
	}

	/**
	 * Saves list of files that are in the job view to the settings
	 * 
	 * @note Will not be saved if list of files is being now loaded from the settings
	 */
	public void saveFilesList(ObservableList<Job> jobs) {
		if (!isLoadingFilesList && isSaveFilesList) {
			String[] jobFiles = getJobFiles(jobs);
			MiscDataStore.getInstance(getContext()).setOption(FILESLISTOPTID, jobFiles);
		}
	}

	/**
	 * Schedules a save task
	 */
	@Override
	public void saveSettings(Job j, boolean isUndoingOrRedoing) {
		SaveTask st = new SaveTask(j, isUndoingOrRedoing);
		// Removing an equal pending task first keeps one task per job and flag, and the new one
		// restarts the delay.
		tasks.remove(st);
		tasks.add(st);
	}

	public void setSaveFilesList(boolean isSaveFilesList) {
		this.isSaveFilesList = isSaveFilesList;
	}

	/**
	 * Starts a thread that dispatches scheduled save tasks
	 */
	private void startThread() {

		getContext().getTools().threadPool.getExecutor(getClass().getName(), 1).execute(new Runnable() {
			@Override
			public void run() {
				while (running) {
					doSave();
					getContext().getTools().threadTools.sleep(WAITSAVEMS);
				}
			}
		});
	}

	@Override
	public void waitForFinish() {
		if (!running)
			return;
		// Waits up to four 100 ms steps, 400 ms in all, for the queue to empty; tasks still
		// pending are then dropped unsaved.
		int maxwait = 4 * WAITSAVEMS;
		int step = WAITSAVEMS;
		for (int wait = 0; tasks.size() > 0 && wait < maxwait; wait += step) {
			getContext().getTools().threadTools.sleep(step);
		}
		if (tasks.size() > 0) {
			tasks.clear();
		}
		// The worker loop ends on its next check of this flag.
		running = false;
	}

}
