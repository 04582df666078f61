/*
 * Base controller for one row widget in a jobs list. It holds the current job, reacts to that
 * job's thumbnail resets, moves the job up or down in the JobsView list, and removes it with or
 * without a collapse-and-fade animation. showDetails swaps jobs by detaching the reset observer
 * from the old job and attaching it to the new one. Subclasses supply show and updateThumbnail.
 * setJobsView must be called before the move buttons or removal are used.
 */
package np.app.fixflick.control;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public abstract class ListWidgetJobsView extends ContextOwner {

    private static final Duration ANIMATIONDURATION = Duration.millis(100);
    @FXML
    public HBox fxRoot;
    protected Job job = null;
    protected JobsView jobsView;
    /**
     * Kept in a field so unbind can remove the very same instance that bind added.
     */
    private final Delegs.VoidObserver jobThumbnailResetListener = new Delegs.VoidObserver() {
        @Override
        //invoking from outside the ListWidget
        public void invoke() {
            handleJobThumbnailReset();
        }
    };

    /**
     * Coalesces resets: each reset posts a task, the first task to run clears the flag and
     * updates, and the later ones see false and skip.
     */
    private volatile boolean isThumbnailReset = false;
    
    public ListWidgetJobsView(IContext ctx) {
        super(ctx);

    }

    protected void bind() {
        if (job != null) {
            job.addObserverThumbnailReset(jobThumbnailResetListener);
        }
    }

    @FXML
    public void fxHandleBtnDown() {
        Job myJob = job;
        ObservableList<Job> jobs = jobsView.getJobs();
        int idx = jobs.indexOf(myJob);
        // Only when the job is not last. With three jobs and idx 1, the removal leaves two, and
        // the job is reinserted at min(2, 2) = 2, the new end.
        if (idx < jobs.size() - 1) {
            jobs.remove(myJob);
            jobs.add(Math.min(jobs.size(), idx + 1), myJob);
        }
    }

    @FXML
    public synchronized void fxHandleBtnRemove() {
        removeJob(true);
    }

    @FXML
    public void fxHandleBtnUp() {
        Job myJob = job;
        ObservableList<Job> jobs = jobsView.getJobs();
        int idx = jobs.indexOf(myJob);
        // Only when not first. With idx 2, the job is removed and reinserted at 1.
        if (idx > 0) {
            jobs.remove(myJob);
            jobs.add(Math.max(0, idx - 1), myJob);
        }
    }

    protected Image getImage() {
        if (job == null) {
            return null;
        }
        try {
            return job.getThumbnailFiltered().getImage();
        } catch (Exception ex) {
            log(ex);
            return null;
        }
    }

    /**
     * May be called from outside the FX thread, so the thumbnail update is deferred to it with
     * runLater.
     */
    protected void handleJobThumbnailReset() {
        isThumbnailReset = true;
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                if (isThumbnailReset) {
                    isThumbnailReset = false;
                    updateThumbnail();
                }
            }
        });

    }

    /**
     * removes the job from the jobs view
     *
     * @param animate whether to fade out the widget before removing
     */
    public void removeJob(boolean animate) {
        removeJob(animate, null);
    }

    /**
     * removes the job from the jobs view
     *
     * @param animate whether to fade out the widget before removing
     * @param callback run after the animated removal, may be null
     */
    public void removeJob(boolean animate, final Runnable callback) {
        if (!animate) {
            // Immediate removal; the callback is not run on this path.
            jobsView.removeJob(job);
        } else {
            // Animates the row's preferred height and opacity to 0 over ANIMATIONDURATION.
            KeyValue kv = new KeyValue(fxRoot.prefHeightProperty(), 0);
            KeyValue kv2 = new KeyValue(fxRoot.opacityProperty(), 0);
            KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, kv, kv2);
            Timeline timeline = new Timeline();
            timeline.setCycleCount(1);
            timeline.setAutoReverse(false);
            timeline.getKeyFrames().addAll(keyFrame);
            // The job leaves the list only when the animation ends, and the callback runs after
            // that.
            timeline.onFinishedProperty().set(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    jobsView.removeJob(job);
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
            timeline.play();

        }
    }

    public void setJobsView(JobsView jobsView) {
        this.jobsView = jobsView;
    }

    protected abstract void show();

    public void showDetails(Job jm) {
        // Refreshes even when jm is the current job. For a different job, it detaches the
        // observer, swaps the job, redraws and attaches to the new job.
        show();
        if (jm == job) {
            return;
        }
        unbind();
        job = jm;
        show();
        bind();
    }

    protected void unbind() {
        if (job != null) {
            job.removeObserverThumbnailReset(jobThumbnailResetListener);
        }
    }

    public abstract void updateThumbnail();

}
