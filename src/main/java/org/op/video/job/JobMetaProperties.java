/*
 * Mirrors a Job's output size, quality, codecs and fisheye camera as observable properties, and
 * keeps the two sides in step. updateFromJob copies job values into the properties. Any property
 * change fires the listener, which runs updateJob to write the values back to the job. Two flags
 * stop each direction from re-triggering the other. lplPresetName acts as a one-shot command:
 * setting it applies the named preset through the static loader, then clears the name and
 * refreshes from the job.
 */
package org.op.video.job;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.ContextOwner;
import org.op.tools.misc.ArrayTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.tools.properties.NpPropertyString;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class JobMetaProperties extends ContextOwner{
	public static ILplPresetLoader JOBPRESETLOADER=null;
	public static final String CODECSEP="&&";
	/**
	 * Fires on every property set, including the sets made inside updateFromJob and updateJob; the
	 * guard flags turn those calls into no-ops.
	 */
	private final NpPropertyListener listener=new NpPropertyListener(){
		@Override
		public void invoke(NpProperty source, Object newVal){
			//when user sets values, update the job
			updateJob();
		}
	};

	public final NpPropertyInteger outWidth;
	public final NpPropertyInteger outHeight;
	public final NpPropertyInteger outQuality;
	//all output formats, joined by CODECSEP
	public final NpPropertyString outFormat;
	public final NpPropertyString lplPresetName;
	public final NpPropertyString camera;

	/**
	 * isUpdatingFromJob and isUpdatingJob mark which direction is in progress. Each is cleared in
	 * a finally block, so an exception cannot leave syncing blocked.
	 */
	boolean isUpdatingFromJob=false;
	private boolean isHandlingOutSize=false;
	private boolean isUpdatingJob=false;
	private final Job job;
	public JobMetaProperties(Job j){
		super(j.getContext());
		job=j;
		OutputSettings ops=j.getOutputSettings();
		outWidth=new NpPropertyInteger(listener,ops.getOutWidth());
		outHeight=new NpPropertyInteger(listener,ops.getOutHeight());
		outQuality=new NpPropertyInteger(listener,ops.getQuality());
		
		String outFormats=getAllOutFormats(ops);
		outFormat=new NpPropertyString(listener,outFormats);
		lplPresetName=new NpPropertyString(listener,"");//empty default!
		camera=new NpPropertyString(listener,"");
		updateFromJob();
	}
	/**
	 * Joins codec display names with CODECSEP and strips the trailing separator; codecs A and B
	 * give "A&&B", and no codecs give "".
	 */
	protected String getAllOutFormats(OutputSettings ops){
		String outFormats="";
			for (OutputCodec oc:ops.getOutCodecs()){
				outFormats+=oc.getDisplayName()+CODECSEP;
			}
			if (outFormats.endsWith(CODECSEP)){
				outFormats=outFormats.substring(0,outFormats.length()-CODECSEP.length());
			}
		return outFormats;
	}
	private String getCameraDisplayStringName(){
		String camStr="";
		if (job.getJobParts().getFisheye().getCamera()!=null){
			camStr=job.getJobParts().getFisheye().getCamera().getDisplayName();
		}else{
			camStr=Camera.UNKNOWN;
		}
		return camStr;
	}
	/**
	 * With an empty format string, split returns one empty element, so the result is "". A null
	 * value throws, and the catch also gives "".
	 */
	public String getFirstOutFormat(){
		try{
			String[] ofs=outFormat.get().split(CODECSEP);
			return ofs[0];
		}catch(Exception ex){
			return "";
		}
	}
	/**
	 * When the input type must be kept, a value fitting neither the image nor the video codec list
	 * for this input is ignored without notice.
	 */
	public void setOutFormatIfSupported(String value,boolean forceKeepInputType){
		if (!forceKeepInputType){
			outFormat.set(value);
		}else if((job.getInputFile().isImage() && ArrayTools.contains(OutputCodec.OUT_CODECS_IMG, value))
				||(!job.getInputFile().isImage() && ArrayTools.contains(OutputCodec.OUT_CODECS_VID, value))){
				outFormat.set(value);
		}
	}
	public void updateFromJob(){
		if (!isUpdatingJob && !isUpdatingFromJob){
			try{
				isUpdatingFromJob=true;
				OutputSettings ops=job.getOutputSettings();
				outWidth.set(ops.getOutWidth());
				outHeight.set(ops.getOutHeight());
				outQuality.set(ops.getQuality());
				outFormat.set(getAllOutFormats(ops));
				camera.set(getCameraDisplayStringName());
			}finally{
				isUpdatingFromJob=false;
			}
			// Runs after the flag is cleared, so the values just read are written back in
			// normalised form, and any pending preset name is handled.
			updateJob();
		}
	}

	private void updateJob(){
		if (isUpdatingFromJob || isUpdatingJob){
			return;
		}
		try{
			isUpdatingJob=true;
			OutputSettings ops=job.getOutputSettings();
			JobParts jps=job.getJobParts();

			// The first recognised codec name replaces the job's output codec, and later ones are
			// appended; unknown names are skipped. For "A&&junk&&B", A is set and B is added. If
			// no name is recognised, the job's codecs are left as they were.
			String[] codecs=outFormat.get().split(CODECSEP);
			boolean replaced=false;
			for(int i=0;i<codecs.length;i++){
				OutputCodec codec=OutputCodec.getCodec(codecs[i]);
				if (null!=codec){
					if (!replaced){
						ops.setOutCodec(codec);
						replaced=true;
					}else{
						ops.getOutCodecs().add(codec);
					}
				}
			}
			ops.setQuality(outQuality.get());
			if (camera.get()!=null){ 
				// Whatever the library returns for this display name is set on the fisheye part,
				// with no check of the result.
				org.op.opencv.profile.Camera c=CameraLibrary.getInstance(getContext()).getCameraByDisplayName(camera.get());
				jps.getFisheye().setCamera(c);
			}
			// Writing the adjusted size back into the properties fires the listener again; this
			// flag keeps that write-back from resizing once more.
			if (!isHandlingOutSize){
				isHandlingOutSize=true;
				ops.setOutSize(outWidth.get(),outHeight.get());
				//read back, setOutSize may have adjusted the values
				outWidth.set(ops.getOutWidth());
				outHeight.set(ops.getOutHeight());
				isHandlingOutSize=false;
			}
		}finally{
			isUpdatingJob=false;
		}
		// This runs outside the try block so that isUpdatingJob is already false and updateFromJob
		// below can run. The name is cleared before applying, and the set it triggers finds an
		// empty name, so a preset is applied only once. With no loader, the name is just dropped.
		String value=lplPresetName.get();
		if (value!=null && value.length()>0){
			lplPresetName.set("");
			if (null!=JOBPRESETLOADER){
				Preset p=JOBPRESETLOADER.getLplPreset(value);
				if (p!=null){
					p.apply(job);
				}
				updateFromJob();
			}
		}
	}
}
