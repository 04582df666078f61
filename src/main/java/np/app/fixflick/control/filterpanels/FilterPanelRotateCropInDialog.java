/*
 * A dialog variant of the rotate/crop panel that stops updating the main editor and builds its
 * preview from the frame at the player's current index. Images use the player's own Mat, while
 * videos read the frame again through VideoPlayerFrameSaver.
 */
package np.app.fixflick.control.filterpanels;

import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.opencv.core.Mat;

public class FilterPanelRotateCropInDialog extends FilterPanelRotateCrop {

  @Override
  public void setModel(Job jobModel, JobParts jps) {
    super.setModel(jobModel, jps);
    // Runs after the base setup, so the control is already initialized when editor updates are
    // switched off.
    rotCropControl.setUpdateEditor(false);
  }

  public FilterPanelRotateCropInDialog(IContext ctx) {
    super(ctx);
  }

  @Override
  protected Image2Process getImageForPreview() {
    VideoPlayerFrameSaver vfs = new VideoPlayerFrameSaver();
    Image2Process playerCurFrame = getEditor().getPlayer().getCurrentImage();
    Mat m = null;
    // Only the player's frame index is used for videos; the pixels come from the frame saver.
    if (jobModel.getInputFile().isImage())
      m = playerCurFrame.getMat();
    else
      m = vfs.getFrame(jobModel, playerCurFrame.getFrameIndex(), false);
    return new Image2Process(0, playerCurFrame.getFrameIndex(), m, jobModel);
  }

  @Override
  protected void updateEditorPreview() {
  }
}
