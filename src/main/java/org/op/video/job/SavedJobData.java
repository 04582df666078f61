/*
 * Pairs a saved job's XML text with its additional data. The constructor does not hold the
 * caller's instance: it keeps its own JobAdditionalData filled through copyFrom, or null when none
 * is given. The static equals compares the XML first and only then the additional data.
 */
package org.op.video.job;

public class SavedJobData {
	private final String xml;
	private final JobAdditionalData data;

	public static boolean equals(SavedJobData sjd1, SavedJobData sjd2) {
		if(!equalsXml(sjd1,sjd2))
			return false;
		final JobAdditionalData d1 = sjd1.getData();
		final JobAdditionalData d2 = sjd2.getData();
		return JobAdditionalData.equals(d1, d2);
	}
	public static boolean equalsXml(SavedJobData sjd1, SavedJobData sjd2) {
		// String.valueOf turns a null XML into the text "null", so two null XMLs compare equal
		// instead of throwing.
		final String xml1 = String.valueOf(sjd1.getXml());
		final String xml2 = String.valueOf(sjd2.getXml());
		return xml1.equals(xml2);
	}

	public SavedJobData(String xml, JobAdditionalData jad) {
		this.xml = xml;
		if(jad!=null) {
			this.data = new JobAdditionalData(null);
			this.data.copyFrom(jad);
		} else
			this.data = null;
	}
	public JobAdditionalData getData() {
		return data;
	}
	public String getXml() {
		return xml;
	}
}
