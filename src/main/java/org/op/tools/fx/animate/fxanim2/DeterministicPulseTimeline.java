/*
 * Makes a JavaFX Timeline advance by a fixed step per pulse instead of by the wall clock, so
 * playback is frame-exact. setup looks up the timeline's private accessCtrlCtx and pulseReceiver
 * fields and its doTimePulse method by name. It then installs a PulseReceiver that ignores the
 * pulse timestamp and feeds doTimePulse a time computed from pulseCount and the given frame rate.
 * The counter lives on this object, so reusing one instance for several timelines makes them share
 * one count.
 */
package org.op.tools.fx.animate.fxanim2;

import com.sun.scenario.animation.shared.PulseReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javafx.animation.Timeline;

import org.op.tools.JavaTools;

public class DeterministicPulseTimeline
{
  /**
   * Number of pulses handled so far; it starts at zero so the first pulse maps to time zero, and
   * nothing here resets it.
   */
  int pulseCount = 0;
  /**
   * Any reflection failure during lookup or installation is rethrown as IllegalStateException with
   * the cause attached.
   */
  public void setup(Timeline tl2, double fpsOverride)
  {
    try
    {
      Field accesCtrlCtxField = JavaTools.getField(tl2, "accessCtrlCtx");
      Field pulseReceiverField = JavaTools.getField(tl2, "pulseReceiver");
      Method doTimePulseMethod = JavaTools.getMethod(tl2, "doTimePulse");

      // Access is granted only where a member is not already accessible, so the later get, set and
      // invoke calls do not fail with IllegalAccessException.
      if (!accesCtrlCtxField.canAccess(tl2))
      {
        accesCtrlCtxField.setAccessible(true);
      }
      if (!pulseReceiverField.canAccess(tl2))
      {
        pulseReceiverField.setAccessible(true);
      }
      if (!doTimePulseMethod.canAccess(tl2))
      {
        doTimePulseMethod.setAccessible(true);
      }

      final Timeline tl = tl2;
      final double fps = fpsOverride;
      // The timeline's own receiver is replaced; from here on the now argument is never read,
      // which makes timing independent of the real frame rate.
      pulseReceiverField.set(tl2, new PulseReceiver()
      {
        @Override
        public void timePulse(long now)
        {
          AccessControlContext tlAccessCtrlCtx = null;
          try
          {
            // The context is re-read on every pulse; a failed read leaves it null, which the check
            // below reports.
            tlAccessCtrlCtx = (AccessControlContext) accesCtrlCtxField.get(tl);
          }
          catch (Exception e)
          {
          }

          // timeline time in ticks (6000 per second), derived from the pulse count
          long elapsedTime = (long) ((double) 6000 * pulseCount / fps);
          // Incremented before the checks, so a skipped or failed pulse still uses up its slot.
          // With fps 30 the pulses map to 0, 200, 400 ticks and so on, and pulse 45 reaches 9000
          // ticks, 1.5 seconds.
          pulseCount++;
          // A negative time, as from a negative fps, is dropped without calling doTimePulse.
          if (elapsedTime < 0)
          {
            return;
          }

          if (tlAccessCtrlCtx == null)
          {
            throw new IllegalStateException("Error: AccessControlContext not captured");
          }

          // doTimePulse runs under the timeline's captured access control context; an exception
          // from it is printed and that pulse is otherwise ignored.
          AccessController.doPrivileged((PrivilegedAction<Void>) () ->
          {
            try
            {
              doTimePulseMethod.invoke(tl, elapsedTime);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            return null;
          }, tlAccessCtrlCtx);
        }
      });
    }
    catch (Exception ex)
    {
      throw new IllegalStateException("Error: deterministic pulse setup failed", ex);
    }
  }
}
