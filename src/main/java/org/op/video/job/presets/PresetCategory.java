/*
 * Identifies a preset category; equals and hashCode use only the title and ignore updated, so
 * same-titled categories count as one in hash sets and maps.
 */
package org.op.video.job.presets;

public class PresetCategory {

	public final String title;
	public final String updated;
	
	public PresetCategory (String title,String updated){
		this.title = title;
		this.updated = updated;
	}
	
	@Override
	public boolean equals(Object obj){
		PresetCategory pobj = (PresetCategory) obj;
		return this.title.equals(pobj.title);
	}
	
	@Override
	public int hashCode(){
		return this.title.hashCode();
	}
}
