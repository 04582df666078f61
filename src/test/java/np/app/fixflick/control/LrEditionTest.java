/*
 * Starts the plugin edition with an args file listing a video and a photo, waits until the root
 * scene holds both as jobs in that order, then exports only the video through
 * ExportPaneJobProcessor into its own folder. Ticking the plugin import box in the finish dialog
 * and pressing OK must write the exported file's absolute path, one per line, to the ret file.
 * Both files sit in the working directory and are deleted in finally, so a later start does not
 * pick them up.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import np.app.fixflick.RootScene;
import np.app.fixflick.TestApp;
import np.app.videoimprove.face.lqd.AppViFacelqdLr;

import org.junit.Test;
import org.op.video.ExportMedia;
import org.op.video.job.Job;

/** Jobs 4 and 24 from the plugin edition's start: the files of the args file, the exported files in the ret file. */
public class LrEditionTest {

	@Test
	public void argsFileFilesOpenAtStartAndTickedImportWritesTheExportedFileToTheRetFile() throws Exception {
		File dir = ExportMedia.dir("lr");
		File video = ExportMedia.video(dir, "clip.mp4", "aac"), photo = ExportMedia.photo(dir, "still.jpg");
		// the plugin folder: two folders above target/classes
		File args = new File("lviargs.txt").getAbsoluteFile(), ret = new File("lviret.txt").getAbsoluteFile();
		// One absolute path per line; the order here is the order the jobs must appear in.
		Files.writeString(args.toPath(), video.getAbsolutePath() + "\n" + photo.getAbsolutePath() + "\n");
		try {
			System.setProperty("lqd.opt.face", AppViFacelqdLr.class.getName());
			RootScene rs = TestApp.rootScene();
			List<String> opened = waitFor(() -> TestApp.onFx(() -> {
				List<String> l = rs.getAllJobs().stream().map(j -> j.getInputFile().getFileName()).collect(Collectors.toList());
				// Returns the names only once both jobs exist, so the assertion sees the finished
				// list and not a partial one.
				return l.size() == 2 ? l : null;
			}));
			assertEquals(Arrays.asList(video.getAbsolutePath(), photo.getAbsolutePath()), opened);

			File out = ExportMedia.dir("lrout");
			ObservableList<Job> one = FXCollections.observableArrayList(TestApp.onFx(() -> rs.getAllJobs().get(0)));
			TestApp.onFx(() -> {
				// The same one-job list is passed in both list positions, and the last argument
				// supplies the output folder.
				new ExportPaneJobProcessor(TestApp.app().getContext()).processJobs(one, one, false, null, rs, () -> out.getAbsolutePath());
				return null;
			});
			ExportFinishedDialog efd = waitFor(() -> dialog(ExportFinishedDialog.class));
			TestApp.onFx(() -> {
				efd.fxChkLrImport.setSelected(true);
				efd.fxHandleBtnOk();
				return null;
			});
			// The export keeps the input's name, so the ret file must hold exactly out/clip.mp4.
			assertEquals(Arrays.asList(new File(out, "clip.mp4").getAbsolutePath()), Files.readAllLines(ret.toPath()));
		} finally {
			Files.deleteIfExists(args.toPath());
			Files.deleteIfExists(ret.toPath());
		}
	}
}
