package org.op.video.job;

/**
 * The message is a label id; JobProgress looks it up for display.
 */
public class JobProcessException extends Exception{
	private static final long serialVersionUID=4835023140114612346l;
	/**
	 * 
	 * @param messageAppLabelId app label id, resolved via JavaApplication.getLabel
	 */
	public JobProcessException(String messageAppLabelId){
		super(messageAppLabelId);
	}

}
