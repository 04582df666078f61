package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;

public class Trans2DListCalc extends CvContextOwner {

	public Trans2DListCalc(IContext ctx) {
		super(ctx);
	}

	// moving average over a window of +/- smoothRadius
	private List<Trans2D> getSmooth(List<Trans2D> tList, int smoothRadius) {

		ArrayList<Trans2D> straj = new ArrayList<>();

		double x = 0, y = 0, a = 0;
		double factorsum = 0;
		// for each value for t
		for (int t = 0; t < tList.size(); t++) {
			x = 0;
			y = 0;
			a = 0;
			factorsum = 0;
			for (int sr = -smoothRadius; sr <= smoothRadius; sr++) {

				// factor is always 1, so this is a plain mean. Near the ends the window is cut,
				// e.g. radius 2 at t = 0 averages entries 0 to 2. smoothRadius must be
				// non-negative; otherwise factorsum stays 0 and every value is NaN.
				double factor = 1;
				// boundary checks
				int srt = sr + t;
				if (srt >= 0 && srt < tList.size()) {
					Trans2D t2d = tList.get(srt);
					x += factor * t2d.getX();
					y += factor * t2d.getY();
					a += factor * t2d.getA();
					factorsum += factor;
				}

			}
			Trans2D avgT = new Trans2D(getContext(), x / factorsum, y / factorsum, a / factorsum);
			straj.add(new Trans2D(getContext(), avgT, null));
		}

		return straj;
	}

	/**
	 * Accumulates per-frame transforms into a trajectory and smooths it. It then returns, per
	 * frame, the trajectory minus its smoothed version.
	 */
	public List<Trans2D> getSmoothFrameTrans(List<Trans2D> tList, int smoothingRadius) {

		List<Trans2D> traj = getTrajectory(tList);
		List<Trans2D> smoothTraj = getSmooth(traj, smoothingRadius);
		List<Trans2D> finalTrans = getSmoothTransPerFrame(traj, smoothTraj, smoothingRadius);

		return finalTrans;
	}

	private List<Trans2D> getSmoothTransPerFrame(List<Trans2D> traj, List<Trans2D> smoothTraj, int smoothingRadius) {
		// frame relationship calc
		List<Trans2D> finalTrans = new ArrayList<>();
		double dx, dy, da;

		// index is a number between 0 and smoothTraj.size
		for (int index = 0; index < traj.size(); index++) {
			Trans2D trajt2d = traj.get(index);
			Trans2D strajt2d = smoothTraj.get(index);
			// for frames in the early part, factor should be diff (not behaving
			// smoothly)
			double factor = 1;

			// Ramps in the smoothed part over the first frames: with radius 10, index 5 subtracts
			// half of it and index 0 none. With radius 0 this branch never runs, so there is no
			// division by zero.
			if (index < smoothingRadius) {
				// not smooth, but change factor
				factor = (double) index / smoothingRadius;
			}
			// difference between trajectory and smoothed trajectory
			dx = trajt2d.getX() - (factor * strajt2d.getX());
			dy = trajt2d.getY() - (factor * strajt2d.getY());
			da = trajt2d.getA() - (factor * strajt2d.getA());
			trajt2d = new Trans2D(getContext(), dx, dy, da);

			finalTrans.add(trajt2d);

		}
		return finalTrans;
	}

	/**
	 * Running sum, e.g. per-frame x values 1, 2, 3 give 1, 3, 6.
	 */
	private List<Trans2D> getTrajectory(List<Trans2D> tList) {

		// accumulate the values into trajectory vector
		ArrayList<Trans2D> traj = new ArrayList<>();
		double x = 0, y = 0, a = 0;
		Trans2D trajToDate = new Trans2D(getContext(), 0, 0, 0);
		for (Trans2D ft : tList) {
			x += ft.getX();
			y += ft.getY();
			a += ft.getA();
			trajToDate = new Trans2D(getContext(), x, y, a);
			traj.add(new Trans2D(getContext(), trajToDate, null));
		}
		return traj;
	}

}
