/*
 * Exports a job either by handing the whole job to a VideoMerger or by building a frame pipeline
 * and running it through pProc. The pipeline is reader, image filterers, queue filters, optional
 * blender, write converter and writer. process picks the path: canProcessExternally must hold for
 * the job and for every kept cut section, otherwise the pipeline is assembled and started while
 * holding sema and the OpenCV preview lock. Writer and merger callbacks feed the progress and
 * performance observers. Exceptions from the pipeline, the merger or setup land in
 * cancellingException, which process returns.
 */
package org.op.video.processor;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.converting.FFmpegProcessor;
import org.op.video.converting.VideoMerger;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterWatermarkBetaDemo;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobPerformance;
import org.op.video.job.JobProgress;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteConverter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriterImageSequence;
import org.op.video.processor.ffmpeg.ocv.QpVideoFramesReaderOcv;
import org.op.video.processor.image.QpFilterQueueBuilder;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Size;

/**
 * Processor for editing videos (or images) from frames to a video
 */
public class VideoProcessor extends BaseVideoProcessor {
  /**
   * Cut sections shorter than this many frames are dropped in getCutSectionQueue unless their
   * input is an image.
   */
  public static final int MINIMUM_FRAMES = 2;

  /**
   * Mutable global switch and the first condition of canProcessExternally; while it is false,
   * every job goes through the frame pipeline.
   */
  public static boolean ALLOW_FULLY_EXTERNAL_PROCESSING = false;

  /**
   * Releases the preview lock first, then stops the merger if processExternally created one, then
   * the pipeline processor; each step is null-checked so cancel works before a run has started.
   */
  public void cancel() {
    lockOpenCvPreviewGrab(false);
    if (null != ffmpegProc) {
      ffmpegProc.cancel();
    }

    if (null != pProc) {
      pProc.cancel();
    }
  }

  /**
   * We can only process externally if neither the job nor any cut-section needs internal processing,
   * nor the demo watermark, which only the frame pipeline paints
   */
  private boolean canProcessExternally(List<QueueElement> sections) {
    // Every condition must hold: the static switch is on, the stored option does not disallow it,
    // the input is not an image, no job part needs internal processing, the codec supports it, and
    // there is no demo watermark to paint.
    boolean ok = ALLOW_FULLY_EXTERNAL_PROCESSING && !isOptionDisallowFullyExternal() && !job.getInputFile().isImage()
            && !job.getJobParts().isInternalProcessing() && job.getOutputSettings().getOutCodec().canProcessExternally()
            && !new FilterWatermarkBetaDemo(getContext()).isPaintWatermark(job);

    // Each kept section's own job must also need no internal processing; elements whose CutSection
    // is null are skipped and don't block the external path.
    for (QueueElement csqe : sections) {
      CutSection cs = (CutSection) csqe.getElement();
      if (null != cs) {
        Job csj = cs.getJob();

        ok = ok && !csj.getJobParts().isInternalProcessing();
      }
    }
    return ok;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////
  // ////////////// FFMPEG
  // ///////////////////////////////////////////////////////////////////////////////////////
  private OrderedQueue getCutSectionQueue() throws Exception {
    // Only kept sections are numbered, in list order from 0. With A enabled at 30 frames, B
    // disabled and C an enabled 1-frame video, only A enters, at index 0. finishedAdding is called
    // once all sections are in, before the reader gets the queue.
    OrderedQueue sections = new OrderedQueue(getContext(), -1);

    int idx = 0;
    for (CutSection cs : job.getCutSections().getList()) {
      if (cs.isEnabled() && (cs.getDurationFrames() >= MINIMUM_FRAMES || cs.getJob().getInputFile().isImage())) {
        sections.add(new QueueElement(getContext(), idx++, cs));
      }
    }
    sections.finishedAdding();

    return sections;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////
  // ////////////// Delegs
  // ///////////////////////////////////////////////////////////////////////////////////////
  public final ArrayList<JobProgress.JobProgressObserver> observersProgress = new ArrayList<JobProgress.JobProgressObserver>();
  public final ArrayList<JobPerformance.JobPerformanceObserver> observersPerformance = new ArrayList<JobPerformance.JobPerformanceObserver>();

  /**
   * Set by the pipeline's cancel observer, the merger's exception observer or the catch in
   * process; process and processExternally return it, and null means success.
   */
  protected Exception cancellingException = null;

  final List<FilterBase> imgFilters;

  /**
   * Only processExternally creates it, so it stays null for pipeline runs and cancel skips it.
   */
  private FFmpegProcessor ffmpegProc = null;

  /**
   * The cancel-cause observer is registered once per instance, so a pipeline stopped by an
   * exception reports it through cancellingException.
   */
  public VideoProcessor(Job job) {
    super(job.getContext());

    this.job = job;
    imgFilters = job.getFilters(false);

    pProc.observersCancelCause.add(new Delegs.ExceptionObserver() {
      @Override
      public void invoke(Exception e) {
        handlePipelineCancelledWithException(job, e);
      }
    });
  }

  // ////////////////////////////////////////////////////////////////////////////////////
  // /////// Read, Filter, Write
  // ////////////////////////////////////////////////////////////////////////////////////
  /**
   * @return Exception if cancelled due exception, otherwise null
   */
  @SuppressWarnings("boxing")
  public Exception process(boolean overwriteIfExists) {
    try {
      OrderedQueue sections = getCutSectionQueue();

      // The external path returns from inside try, so the finally block still runs waitForSema and
      // the unlock on that path.
      if (canProcessExternally(sections.getList())) {
        return processExternally(overwriteIfExists);
      }

      // Keeps OpenCV preview grabbing locked for the whole export; the finally block unlocks it on
      // every path.
      lockOpenCvPreviewGrab(true);

      // sema is released by the writer's finished observer in initFramesWriter, whether or not the
      // writer was cancelled, or by the catch below when the setup fails.
      getContext().getTools().semaTools.acquire(sema);

      VideoFrameResizer vfr = new VideoFrameResizer(getContext());
      Size frameSize = vfr.getActualSize(job);

      // The reader consumes the cut-section queue, and its output queue is the input handed to the
      // filterers, converter and writer built below.
      QpVideoFramesReader ffmpegReader = getReader(sections.getList());
      ffmpegReader.setInQueue(sections);

      OrderedQueue imgFilterInQ = ffmpegReader.getOutQueue();

      List<QueueProcessor> qFilters = job.getQueueFilters();

      List<QpImageFilterer> imgQFilterers = new QpFilterQueueBuilder().getFilterers(imgFilterInQ, job, false, job.getOriginalSize(), frameSize);

      // //////////////////////////////////////////////////////////////////
      // ffmpeg.write.preprocess
      // //////////////////////////////////////////////////////////////////
      QpVideoFramesWriteConverter ffmpegWriteConverter = new QpVideoFramesWriteConverter(imgFilterInQ, job);

      OutputCodec outCodec = job.getOutputSettings().getOutCodec();

      QpVideoFramesWriteWriter ffmpegWriteWriter = initFramesWriter(overwriteIfExists, frameSize, imgFilterInQ, outCodec);

      // Processors are handed to pProc in this order: reader, image filterers, job queue filters,
      // optional blender, write converter, writer.
      List<QueueProcessor> all = new ArrayList<QueueProcessor>();
      all.add(ffmpegReader);
      all.addAll(imgQFilterers);
      all.addAll(qFilters);

      if (null != blender) {
        all.add(blender);
      }

      all.add(ffmpegWriteConverter);
      all.add(ffmpegWriteWriter);

      pProc.setProcessors(all);
      pProc.begin();
    }
    catch (Exception e) {
      // Setup errors are logged and returned instead of thrown.
      log(e);
      cancellingException = e;
      // No writer started, so none releases the permit.
      sema.release();
    }
    finally {
      waitForSema();

      lockOpenCvPreviewGrab(false);
    }

    return cancellingException;
  }

  /**
   * Runs the whole job through VideoMerger instead of the frame pipeline. Merger exceptions go into
   * cancellingException, which is returned (null on success).
   */
  private Exception processExternally(boolean overwriteIfExists) {
    VideoFrameResizer vfr = new VideoFrameResizer(getContext());
    Size frameSize = vfr.getActualSize(job);

    // Frame size is resolved the same way as in the pipeline path; the merger is kept in
    // ffmpegProc so that cancel can reach it.
    ffmpegProc = new VideoMerger(getContext(), job, frameSize, overwriteIfExists);

    ffmpegProc.obsException.add(new Delegs.ExceptionObserver() {
      @Override
      public void invoke(Exception e) {
        cancellingException = e;
      }
    });

    // Merger frame numbers drive the same progress calculation as the pipeline writer.
    ffmpegProc.obsFrameNumber.add(new Delegs.IntObserver() {
      @Override
      public void invoke(int n) {
        handleWriterProgress(n);
      }
    });

    ffmpegProc.process();

    return cancellingException;
  }

  protected QpVideoFramesWriteWriter initFramesWriter(boolean overwriteIfExists, Size frameSize, OrderedQueue imgFilterInQ, OutputCodec outCodec) {
    final QpVideoFramesWriteWriter ffmpegWriteWriter = getFramesWriter(imgFilterInQ, frameSize, overwriteIfExists, outCodec);

    try {
      // The writer expects fewer frames by the number of blend frames for a seamless loop: with 10
      // blend frames the offset is -10. If that lookup throws, the offset falls back to 0.
      ffmpegWriteWriter.setExpectedFramesOffset(-1 * job.getOutputSettings().getNumberOfBlendFramesForSeamlessLoop(false));
    }
    catch (Exception e) {
      ffmpegWriteWriter.setExpectedFramesOffset(0);
    }

    ffmpegWriteWriter.observersFinished.add(new Delegs.VoidObserver() {
      @Override
      public void invoke() {
        // Output settings are only post-processed for a writer that finished without being
        // cancelled, but the permit is released either way so that process can return.
        if (!ffmpegWriteWriter.isCancelled()) {
          job.getOutputSettings().postProcess();
        }
        sema.release();
      }
    });

    ffmpegWriteWriter.observersProgress.add(new Delegs.IntObserver() {
      @Override
      public void invoke(int n) {
        handleWriterProgress(n);
      }
    });

    ffmpegWriteWriter.observersPerformance.add(new Delegs.ObjectObserver() {
      @Override
      public void invoke(Object o) {
        handleWriterPerformance(o);
      }
    });
    return ffmpegWriteWriter;
  }

  private boolean isOptionDisallowFullyExternal() {
    return AppOptionsStore.getInstance(getContext()).getOptionBool(AppOptionsStore.OPT_DISALLOW_FULLY_EXTERNAL);
  }

  private void handlePipelineCancelledWithException(Job job, Exception e) {
    cancellingException = e;
  }

  private void handleWriterPerformance(Object o) {
    // The performance payload is cast to Image2Process; any other object type throws
    // ClassCastException inside the observer.
    JobPerformance jp = new JobPerformance((Image2Process) o);
    triggerPerformance(jp);
  }

  private void handleWriterProgress(int n) {
    // progress
    double fps = job.getOutputSettings().getEffectiveOutFps();

    float framescount = (float) (((double) job.getDurationMs(true, true) / 1000) * fps);
    float progress = ((float) n / framescount);

    JobProgress jp = new JobProgress(JavaApplication.getLabel("cprocess"), n, progress, false);

    triggerProgress(jp);
  }

  private void lockOpenCvPreviewGrab(boolean lock) {
    // Failures are logged and swallowed so that cancel and the finally block of process continue
    // past them.
    try {
      QpVideoFramesReaderOcv.setPreviewLock(getContext(), lock, this);
      log("Export -> lock OpenCvPreviewGrab " + lock + " for " + System.identityHashCode(this));
    }
    catch (Exception ex) {
      log(ex);
    }
  }

  protected QpVideoFramesWriteWriter getFramesWriter(OrderedQueue imgFilterInQ, Size frameSize, boolean overwriteIfExists, OutputCodec outCodec) {
    QpVideoFramesWriteWriter qww = new QpVideoFramesWriteWriter(imgFilterInQ, job, frameSize, overwriteIfExists);
    try {
      // If outCodec is not an OutputCodecVideo, the cast throws, the empty catch ignores it, and
      // the plain writer built above is returned.
      if (((OutputCodecVideo) outCodec).isOutputAsIndividualFrames()) {
        qww = new QpVideoFramesWriteWriterImageSequence(imgFilterInQ, job, frameSize, overwriteIfExists);
      }
    }
    catch (Exception e) {
    }
    return qww;
  }

  private QpVideoFramesReader getReader(List<QueueElement> sections) throws Exception {
    // The OpenCV reader is used only if every section's job passes canProcess. Sections with a
    // null element or job are ignored, an empty list also chooses OpenCV, and the loop stops at
    // the first failure.
    boolean opencvProcessable = true;
    for (QueueElement section : sections) {
      CutSection cs = (CutSection) section.getElement();
      if (null != cs && null != cs.getJob()) {
        opencvProcessable = opencvProcessable && QpVideoFramesReaderOcv.canProcess(cs.getJob());
      }
      if (!opencvProcessable) {
        break;
      }
    }

    QpVideoFramesReader ffmpegReader = null;
    if (opencvProcessable) {
      ffmpegReader = QpVideoFramesReaderOcv.getReader(job, false);
    }
    else {
      ffmpegReader = QpVideoFramesReader.getReader(job, null, null, "process", 0);
    }

    return ffmpegReader;
  }

  // Triggers
  private void triggerPerformance(JobPerformance jp) {
    // Observers run synchronously, in registration order, on whichever thread reports the progress
    // or performance.
    for (JobPerformance.JobPerformanceObserver obs : observersPerformance) {
      obs.invoke(jp);
    }
  }

  private void triggerProgress(JobProgress jp) {
    for (JobProgress.JobProgressObserver obs : observersProgress) {
      obs.invoke(jp);
    }
  }
}
