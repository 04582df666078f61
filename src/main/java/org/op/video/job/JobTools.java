/*
 * Helpers for job lists: mapping each job to the jobs actually exported from it, turning frame
 * indices into readable time strings, and sorting jobs by input file name.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;

public class JobTools extends ContextOwner {
	
	public JobTools(IContext ctx) {
		super(ctx);
	}	

	public HashMap<Job,List<Job>> getJobsMap(Job j){
		HashMap<Job, List<Job>> map = new HashMap<Job, List<Job>>();
		List<Job> list = new ArrayList<Job>();
		list.add(j);
		map.put(j, list);
		return map;
	}
	
	/**
	 * A job with more than one cut section that is set to export sections individually maps to the
	 * jobs produced by its cut sections. Every other job maps to a one-element list holding
	 * itself. Keys are the input jobs, so equal jobs collapse into a single entry.
	 */
	public HashMap<Job,List<Job>> getJobsMap(List<Job> jobList){
		// Einige der Jobs kÃ¶nnen Cuts enthalten
		HashMap<Job,List<Job>> jobsMap = new HashMap<Job, List<Job>>();
		for (Job jm : jobList) {
			if (jm.getCutSections().size() > 1  && jm.getOutputSettings().isExportSectionsIndividually()) {
				// Für die CutSections separate Jobs anlegen
				List<Job> csJobs = jm.getCutSections().getCutSectionJobs();
				List<Job> csJobModels = new ArrayList<Job>();
				for (Job csj : csJobs) {
					csJobModels.add(csj);
				}				
				jobsMap.put(jm, csJobModels);
			} else {
				ArrayList<Job> lst = new ArrayList<Job>();
				lst.add(jm);
				jobsMap.put(jm, lst);
			}
		}		
		return jobsMap;
	}	
	
	public String getTimeString(int frameIndex, Job j, boolean showMillisec) {
		String time;
		try{
			// Milliseconds are frameIndex divided by fps, times 1000: for example, frame 75 at 25
			// fps gives 3000 ms. Any exception in the lookup or formatting yields an empty string.
			int ms = (int) (frameIndex / j.getFps() * 1000.0);
			time = new StringTools(getContext()).getMsToTimeStringReadable(ms, showMillisec);
			
		}catch(Exception ex){
			time = "";
		}
		return time;			
	}
	
	public String getTimeStringTMinusEnd(int frameIndex, Job j, boolean showMillisec) {
		String time;
		try{
			
			// Counts frames left until the end: with 100 frames, index 30 gives 70. An index past
			// the end is clamped to 0 rather than going negative.
			frameIndex = j.getFramesCount() - frameIndex;
			frameIndex = Math.max(0, frameIndex);

			
			
			int ms = (int) (frameIndex / j.getFps() * 1000.0);
			time = new StringTools(getContext()).getMsToTimeStringReadable(ms, showMillisec);
			
		}catch(Exception ex){
			time = "";
		}
		return time;			
	}	
	
	public void sortByFileName(List<Job> jobsList) {
		// Sorts case-insensitively on the file name alone. A job whose name cannot be read
		// sorts as if its name were empty.
		Collections.sort(jobsList, new Comparator<Job>() {
			@Override
			public int compare(Job j1, Job j2) {
				int erg;
				try{
					String f1 = getSortName(j1);
					String f2 = getSortName(j2);
					erg = f1.compareTo(f2);
				}catch(Exception ex) {
					erg = 0;
				}
				return erg;
			}
		});
	}

	/**
	 * Uses the lowercased name from fileTools.getFileName for the input file. Because an empty
	 * string compares below any non-empty name, jobs whose name cannot be read sort first.
	 */
	private String getSortName(Job j) {
		try{
			return getContext().getTools().fileTools.getFileName(j.getInputFile().getFileName()).toLowerCase();
		}catch(Exception ex) {
			return "";
		}
	}
}
