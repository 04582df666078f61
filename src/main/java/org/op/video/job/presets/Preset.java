/*
 * Stores a reusable set of job settings: a private dummy job holds a full copy of a source job's
 * settings, and a SettingsCopyChoice picks which of them apply later. Construction and both apply
 * methods move settings through the shared presets clipboard. Each first pastes the clipboard's
 * current content into a throwaway job and, in a finally block, copies it back, so that clipboard
 * is left as it was even when copying fails. Static helpers find, list and sort presets by name.
 */
package org.op.video.job.presets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.jobparts.JobParts;

public class Preset extends ContextOwner{

	public static  final String GROUP_LPL = "Liquivid Preset Library";
	/**
	 * Returns the first preset whose name equals the given name, or null when none matches; a null
	 * name or null list throws inside the try and also yields null.
	 */
	public static Preset get(List<Preset>plist,String name){
		try{
			for(Preset p:plist){
				if(name.equals(p.getName())){
					return p;
				}
			}
			return null;
		}catch(Exception ex){
			return null;
		}
	}
	
	public static List<String> getNames(List<Preset>plist){
		List<String> names = new ArrayList<>();
		for(Preset p:plist){
			names.add(p.getName());
		}
		return names;
	}
	
	/**
	 * Sorts in place by name, ignoring case; a pair with a null name throws inside compare and is
	 * treated as equal.
	 */
	public static void sort(List<Preset>plist){
		Collections.sort(plist,new Comparator<Preset>() {
			@Override
			public int compare(Preset o1, Preset o2) {
				try{
					return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
				}catch(Exception ex){
					return 0;
				}
			}
		});
	}
	
	private final Job job;
	private final SettingsCopyChoice scc;
	
	private String group;	
	private String name;
	
	private PresetCategory cat = null;

	public Preset(IContext ctx,String name,String group,Job j,SettingsCopyChoice choice){
		super(ctx);
		// The backup has to be taken before the copy below overwrites the clipboard.
		Job dummy = backupClipboard(j.getContext());
		try{
		SettingsCopyChoice all = new SettingsCopyChoice();
		all.setAll(true);
		this.name = name;
		this.group = group;
		// The fresh dummy job receives all settings of j, not only the chosen ones; the choice
		// narrows them only when a preset is applied.
		this.job = JobFactory.getInstance(j.getContext()).getJobDummy();
		job.getInputFile().setIsImage(false);
		SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(j, all);
		SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(job);
		this.scc = choice;
		}finally{
			restoreClipboard(dummy);
		}
	}
	
	public void apply(Job j){
		Job dummy = backupClipboard(j.getContext());
		try{
			SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(job, scc);
			SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(j);
		}finally{
			restoreClipboard(dummy);
		}

	}

	/**
	 * Copies the chosen settings straight from the stored job's parts into jobParts, but still
	 * backs up and restores the clipboard around the call.
	 */
	public void apply(JobParts jobParts){
		Job dummy = backupClipboard(jobParts.getJob().getContext());
		try{
			SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(job.getJobParts(),jobParts,null,null , null, null, scc); 
		}finally{
			restoreClipboard(dummy);
		}
		
	}

	// Saves the current presets clipboard content into a dummy job
	private Job backupClipboard(IContext ctx){
		Job dummy = JobFactory.getInstance(ctx).getJobDummy();
		dummy.getInputFile().setIsImage(false);	
		SettingsCopyChoice all = new SettingsCopyChoice();
		all.setAll(true);
		SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(dummy);
		return dummy;
	}
	
	
	@Override
	public boolean equals(Object obj){
		// Equal when names and groups match; a non-Preset argument or a null name throws and is
		// caught as false, and a null group here is compared as the text "null".
		try{
			Preset pObj = (Preset)obj;
			return getName().equals(pObj.getName())&&String.valueOf(getGroup()).equals(pObj.getGroup());
		}catch(Exception ex){
			return false;
		}
	}

	public PresetCategory getCat() {
		return cat;
	}

	public SettingsCopyChoice getCopyChoice(){
		return scc;
	}
	
	public String getCopyChoiceXml(){
		return (new SettingsCopyChoiceXml(getContext())).getXml(scc);
	}
	
	public String getGroup(){
		return group;
	}
	public Job getJob(){
		return job;
	}
	
	public String getJobXml(){
		return (new JobXml(getContext())).getXml(job);
	}
	
	public String getName(){
		return name;
	}
	
	public boolean isFromLpl(){
		return GROUP_LPL.equals(getGroup());
	}

	// Puts the backed up settings back into the presets clipboard
	private void restoreClipboard(Job dummy){
		SettingsCopyChoice all = new SettingsCopyChoice();
		all.setAll(true);
		SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(dummy,all);
	}
	
	public void setCat(PresetCategory cat) {
		this.cat = cat;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setName(String name){
		this.name = name;
	}
}
