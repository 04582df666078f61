package org.op.video.job.codec;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;

/**
 * 
 * holds all meta relevant data
 *
 */
public class OutputMeta extends ContextOwner {

	/**
	 * Setters call changed on this, so they assume the Job constructor was used.
	 */
	private final Job job; //job == null for dummy instance only
	private String title = "";
	private String artist = "";
	private String copyright = "";
	private String comment = "";
	private boolean isEnabled = false;
	
	public OutputMeta(IContext ctx) {
		super(ctx);
		this.job = null;
	}

	public OutputMeta(Job j) {
		super(j.getContext());
		this.job = j;
	}

	public String getArtist() {
		return artist;
	}

	public String getComment() {
		return comment;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * True if any field is non-null, non-blank after trimming and not "null" in any case. E.g.
	 * title "  " with artist "null" and the rest empty gives false.
	 */
	public boolean hasData() {
		return ((artist != null && artist.trim().length() > 0 && !artist.equalsIgnoreCase("null"))
				|| (comment != null && comment.trim().length() > 0 && !comment.equalsIgnoreCase("null"))
				|| (copyright != null && copyright.trim().length() > 0 && !copyright.equalsIgnoreCase("null"))
				|| (title != null && title.trim().length() > 0 && !title.equalsIgnoreCase("null")));
	}

	/**
	 * @return whether writing meta data is enabled
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Returns the stored, normalized value; setting an equal value again leaves the job unmarked.
	 */
	public String setArtist(String artist) {
		artist = new StringTools(getContext()).normalize(artist);
		if (!new StringTools(getContext()).equalsStr(this.artist, artist)) {
			this.artist = artist;
			job.changed(false);
		}
		return this.artist;
	}

	public String setComment(String comment) {
		comment = new StringTools(getContext()).normalize(comment);
		if (!new StringTools(getContext()).equalsStr(this.comment, comment)) {
			this.comment = comment;
			job.changed(false);
		}
		return this.comment;
	}

	public String setCopyright(String copyright) {
		copyright = new StringTools(getContext()).normalize(copyright);
		if (!new StringTools(getContext()).equalsStr(this.copyright, copyright)) {
			this.copyright = copyright;
			job.changed(false);
		}
		return this.copyright;
	}

	/**
	 * @param isEnabled if true store meta data in target file
	 */
	public void setEnabled(boolean isEnabled) {
		// Marks the job changed only on an actual toggle.
		if(isEnabled != this.isEnabled) {
			this.isEnabled = isEnabled;
			job.changed(false);
		}
	}

	public String setTitle(String title) {
		title = new StringTools(getContext()).normalize(title);
		if (!new StringTools(getContext()).equalsStr(this.title, title)) {
			this.title = title;
			job.changed(false);
		}
		return this.title;
	}

}
