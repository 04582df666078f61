/*
 * Benchmarks the machine once, on a background thread started by the constructor, and derives a
 * recommended video width from the result. The benchmark times an effect, an undistort and an
 * exposure pass on a large square frame and reduces the time to a per-frame cost. If that cost
 * exceeds the target, the width is shrunk and snapped to a common video width. The result is then
 * stored and every registered observer is notified.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.opencv.CvContextOwner;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.effects.CvImageAdjustments;
import org.op.opencv.effects.EffectDesert;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.video.filter.FilterUndistort;
import org.op.video.processor.image.QpFilterQueueBuilder;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class PerformanceChecker extends CvContextOwner {
	
	private static final int ITER = 2;
	
	private static final long CALCTIMETARGET = 50;// in ms
	
	public static final int MAXWIDTH = 1920;
	public static final int MINWIDTH = 240;
	
	/**
	 * Copy-on-write lets observers be added while the worker thread iterates; an observer added
	 * after completion gets no call and should read getRecVideoSize instead.
	 */
	public List<Delegs.VoidObserver> obsCalcDone = new CopyOnWriteArrayList<Delegs.VoidObserver>();
	
	/**
	 * Stays -1 until the background estimate finishes; volatile so the worker thread's write is
	 * visible to callers.
	 */
	private volatile int recommended=-1;
	
	public PerformanceChecker(IContext ctx) {
		super(ctx);
		
		beginEstimatePerformance();
	}

	private void beginEstimatePerformance() {
		getContext().getTools().threadTools.runInThread(new Runnable() {
			@Override
			public void run() {
				estimatePerformance();
			}
		});		
	}


	private void estimatePerformance() {
		long calcTime = getCalcTime(MAXWIDTH);
		ContextFactory.getRoot().log("PerformanceChecker calcTime: "+calcTime+"ms, (target="+CALCTIMETARGET+"ms)");
		
		int recsize = MAXWIDTH;
		if (calcTime>CALCTIMETARGET){
			// Cost grows with pixel area, the square of width, so width is divided by the square
			// root of the time ratio. For example, 200 ms gives factor 4, root 2 and width 960
			// before clamping and snapping. A failed benchmark returns -1, which is below the
			// target, so the maximum width is kept.
			double factor = calcTime / (double)CALCTIMETARGET;
			factor = Math.sqrt(factor);
			int w = (int) (MAXWIDTH / factor);
			w=MathTools.clamp(w, MINWIDTH, MAXWIDTH);
			w=CommonVideoRes.getClosestCommonWidth(w);
			recsize = w;
		}
		ContextFactory.getRoot().log("PerformanceChecker recsize: "+recsize+"px wide, (min="+MINWIDTH+"px, max="+MAXWIDTH+"px)");
		
		recommended = recsize;
		
		triggerCalcFinished();
	}


	private long getCalcTime(int size) {
		Mat dummy=null;
		try{
			dummy = cvt.createMat(size, size, CvType.CV_8UC3);
			
			CvImageAdjustments imgAdj = new CvImageAdjustments(getContext());
			EffectDesert ed = new EffectDesert(getContext());
			FilterUndistort fu = new FilterUndistort(getContext());
			
			CalibData calib = getDummyCalib();
			
			long start = System.currentTimeMillis();
			
			for (int i=0; i<ITER;i++){
				// Each pass works on a fresh clone so the effects do not pile up across
				// iterations; the clone is released every pass and the source in finally.
				Mat dc = cvt.clone(dummy);
				
				ed.applyFilter(dc);
				fu.undistort(dc, calib, 1.0);
				imgAdj.exposure(dc, 2.0);
				
				cvt.release(dc);
			}
			
			long dur = System.currentTimeMillis()-start;
			
			QpFilterQueueBuilder qpf = new QpFilterQueueBuilder();
			int threads = qpf.getAvailableThreads(getContext(), new Size(MAXWIDTH, MAXWIDTH));
			threads = MathTools.clamp(threads, 1, 4);
			
			// Only the loop is timed; the time is divided by the usable thread count, clamped to
			// 1..4, and by ITER to approximate per-frame cost with parallel work.
			dur/=threads;
			dur/=ITER;
			return dur;
		}catch(Exception ex){
			ContextFactory.getRoot().log(ex);
		}finally{
			cvt.release(dummy);			
		}
		return -1;
	}


	/**
	 * Fixed camera intrinsics and distortion coefficients for a 500x375 image, used only to give
	 * undistort a calibration to apply.
	 */
	private CalibData getDummyCalib() {
		HashMap<String, Double> calibValues = new HashMap<String, Double>();
		
		calibValues.put("w", 500d);
		calibValues.put("h", 375d);
		
		calibValues.put("fx", 484.5537);
		calibValues.put("fy", 486.2065);
		calibValues.put("cx", 249.7604);
		calibValues.put("cy", 180.6494);
		calibValues.put("k1", -1.37274759);
		calibValues.put("k2", 2.66571189);
		calibValues.put("p1", 0.00147707);
		calibValues.put("p2", -0.00204441);
		calibValues.put("k3", -2.57901427);
		
		return new CalibData(getContext(), calibValues);
	}


	public int getRecVideoSize() {
		return recommended;
	}
	
	private void triggerCalcFinished(){
		for (Delegs.VoidObserver obs:obsCalcDone){
			if (obs!=null) obs.invoke();
		}
	}

}
