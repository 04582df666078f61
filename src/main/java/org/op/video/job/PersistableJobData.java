/*
 * Base for job data that is saved under a database column. Subclasses export their state as a map
 * and rebuild it from one, and a synchronized setter maintains a dirty flag.
 */
package org.op.video.job;

import java.util.HashMap;

import org.op.tools.misc.SerializerTools;

public abstract class PersistableJobData {
	private boolean dirty = false;
	
	/**
	 * Runs the source map through a SerializerTools byte round trip before passing it to
	 * setPersistedData; failures are printed and swallowed.
	 */
	public void copyFrom(PersistableJobData pjd) {
		try {
			byte[] bytes = SerializerTools.getBytes(pjd.getPersistableData());
			@SuppressWarnings("unchecked")
			HashMap<String,Object> data =  (HashMap<String,Object>) SerializerTools.getObject(bytes);
			this.setPersistedData(data);
		}catch(Exception ex) {ex.printStackTrace();}
	}
	
	public abstract String getDbColumn();
	
	public abstract HashMap<String, Object> getPersistableData();
	public boolean isDirty() {
		return dirty;
	}
	public synchronized void setDirty(boolean b) {
		this.dirty = b;
	}

	public abstract void setPersistedData(HashMap<String, Object> data) ;
	
}
