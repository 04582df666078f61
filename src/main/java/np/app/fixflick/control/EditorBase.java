/*
 * Debounces the expensive preview refresh for editors. Each request, including those from app
 * option changes observed since construction, runs a quick preview at once and timestamps a
 * pending request. An AnimationTimer started by startDelayedUpdateThread checks on every frame
 * and, once 250 ms have passed without a newer request, runs updateFilterCacheAndShowCurrentFrame
 * once. stop, resume and dispose pause, restart or end that timer.
 */
package np.app.fixflick.control;

import javafx.animation.AnimationTimer;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.filterpanels.CanvasController;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.observers.Delegs;

public abstract class EditorBase extends ContextOwner implements IEditor
{
  /**
   * Quiet period in milliseconds; a burst of requests 100 ms apart triggers one full update 250 ms
   * after the last of them.
   */
  private static final int DELAYED_UPDATE_DELAY        = 250;

  private boolean          isDelayedUpdateRequest      = false;
  private long             lastDelayedUpdateRequest    = 0L;
  private boolean          disposed                    = false;
  private boolean          isStopped                   = false;

  @FXML
  public VBox              fxVbBottom;

  /**
   * While true, requests are dropped entirely, without even the quick preview.
   */
  protected boolean        isInitJob                   = false;

  /**
   * Null until startDelayedUpdateThread runs, so stop, resume and dispose before that only change
   * flags.
   */
  AnimationTimer           loop                        = null;

  public EditorBase(final IContext ctx)
  {
    super(ctx);
    AppOptionsStore.getInstance(getContext()).addObserver(0, new Delegs.VoidObserver()
    {
      @Override
      public void invoke()
      {
        updateFilterCacheAndShowCurrentFrameDelayed();
      }
    });
  }

  @Override
  public void dispose()
  {
    // handle also checks this flag, so a timer restarted by resume after dispose still does no
    // work.
    disposed = true;
    if(null != loop)
    {
      loop.stop();
    }
  }

  @Override
  public CanvasController getCanvasController()
  {
    return null;
  }

  protected abstract void quickUpdatePreview();

  @Override
  public void resume()
  {
    isStopped = false;
    if(null != loop)
    {
      loop.start();
    }
  }

  protected void startDelayedUpdateThread()
  {
    // An AnimationTimer's handle runs on the JavaFX application thread once per pulse, so the full
    // update also runs on that thread.
    loop = new AnimationTimer()
    {
      @Override
      public void handle(final long now)
      {
        if (!isStopped && !disposed)
        {
          updateFilterCacheAndShowCurrentFrameDelayedDo();
        }
      }
    };
    loop.start();
  }

  @Override
  public void stop()
  {
    isStopped = true;
    if(null != loop)
    {
      loop.stop();
    }
  }

  @Override
  public void updateFilterCacheAndShowCurrentFrameDelayed()
  {
    if (isInitJob)
    {
      return;
    }
    quickUpdatePreview();
    isDelayedUpdateRequest = true;
    lastDelayedUpdateRequest = System.currentTimeMillis();
  }

  private void updateFilterCacheAndShowCurrentFrameDelayedDo()
  {
    // Example: a request at t=1000 sets the timestamp, frames at 1100 and 1200 do nothing, and the
    // first frame at or after 1250 runs the update; a new request at 1200 would push it to 1450.
    if (isDelayedUpdateRequest && System.currentTimeMillis() - lastDelayedUpdateRequest >= DELAYED_UPDATE_DELAY)
    {
      // The flag is cleared before the update, so a request made during the update schedules
      // another one instead of being lost.
      isDelayedUpdateRequest = false;
      updateFilterCacheAndShowCurrentFrame();
    }
  }
}
