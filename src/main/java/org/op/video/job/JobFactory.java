/*
 * Builds Job objects from media file names, with one factory per context, and caches each finished
 * Job under its file name. getJob normalises the name and returns a cached job when allowed.
 * Otherwise it applies the extras rule, makes a proxy video if one is needed, reads metadata and
 * validates the result. Last, it loads persisted settings or defaults before caching the job.
 * getFileCollectionJob ends with the same settings-and-cache steps for a named collection. The
 * decodability helpers read a comma-separated format list from an application property.
 */
package org.op.video.job;

import java.io.UncheckedIOException;
import java.util.HashMap;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.misc.ArrayTools;
import org.op.video.converting.VideoProxyMaker;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.op.video.meta.FileMetaReader;
import org.op.video.meta.ICachedFileMetaReader;
import org.op.video.meta.ICachedFileMetaWriter;
import org.opencv.core.Size;

public class JobFactory extends ContextOwner{

	/**
	 * Both statics are shared by every context and are read when a job is created, so changing
	 * them only affects jobs created afterwards.
	 */
	public static JobDefaultOptions JOB_DEFAULT_OPTIONS=new JobDefaultOptions();
	public static boolean IS_ALLOW_IMAGE_TO_VIDEO=false;
	/**
	 * Filled lazily by getInstance: the first request for a context creates its factory and stores
	 * it, and later requests return that same instance.
	 */
	private static SingletonsPerContext<JobFactory> theInstances=new SingletonsPerContext<JobFactory>();

	public static JobFactory getInstance(IContext ctx){
		JobFactory jf=theInstances.get(ctx);
		if (jf==null){
			jf=new JobFactory(ctx);
			theInstances.put(ctx,jf);
		}
		return jf;
	}

	private ICachedFileMetaReader fileMetaCachedReader=null;
	private ICachedFileMetaWriter fileMetaCachedWriter=null;
	/**
	 * When false, getJob re-imports every time, but it still stores each new job in jobByFilename,
	 * replacing the older entry.
	 */
	public boolean useCache=true;
	/**
	 * Holds only jobs that passed every check in getJob, plus every collection job. A failed
	 * import is never stored, so it is re-read on the next request.
	 */
	private final HashMap<String,Job> jobByFilename=new HashMap<String,Job>();

	public JobFactory(IContext ctx){
		super(ctx);
	}

	public boolean existsJobWithName(String fileName){
		return null!=jobByFilename.get(fileName);
	}


	/**
	 * Unlike getJob, this never looks in the cache first; it always creates a new job and
	 * overwrites any earlier entry with the same name.
	 */
	public FileCollectionJob getFileCollectionJob(String name, IJobPersistor jobPersistor){
		FileCollectionJob j=new FileCollectionJob(getContext(),name, jobPersistor);
		j.setOriginalSize(new Size(1,1));
		j.setEnablePersistance(true);
		boolean loaded=false;
		try{
			// With a null persistor this call throws NullPointerException. The catch swallows it
			// without logging, loaded stays false, and defaults are applied below.
			loaded=jobPersistor.loadSettings(j);
		}catch(Exception ex){
			if (jobPersistor!=null) log("\nJobFactory: loading settings failed for "+name+": "+ex);
		}
		if (jobPersistor==null || !loaded){
			JOB_DEFAULT_OPTIONS.setDefaultOptions(j,jobPersistor!=null);
		}
		jobByFilename.put(name,j);
		j.setInitFinished(true);
		j.setAllowedImageToVideo(IS_ALLOW_IMAGE_TO_VIDEO);
		j.metaProps.updateFromJob();
		return j;
	}



	public Job getJob(String fileName) throws JobCreateException{
	    return getJob(fileName,null);
	}
	public Job getJob(String fileName, IJobPersistor jobPersistor) throws JobCreateException{
	// Undoes URL-style space escapes before the cache lookup, so "a%20b.mp4" and "a b.mp4" share
	// one cache entry.
	fileName=fileName.replace("%20", " ");    
	    
		// A cache hit returns the stored instance as is; the persistor passed in is not used, and
		// settings are not reloaded.
		if (useCache && null!=jobByFilename.get(fileName)){
			log("\nJobFactory: get from cache: "+fileName);
			return jobByFilename.get(fileName);
		}

		log("\nImporting file: "+fileName);
		boolean isExtraForbidden=isExtraForbidden(fileName);
		if (isExtraForbidden){
		    throw new JobCreateException(fileName+" (forbidden)");
		}else{

		Job j=new Job(getContext(),fileName, jobPersistor);
			j.setAllowedImageToVideo(IS_ALLOW_IMAGE_TO_VIDEO);


			// A proxy is made only when the input needs one and video import is allowed. An I/O
			// failure while making it becomes a JobCreateException for this file.
			if (new InputFileProxy(getContext()).isProxyNeeded(fileName) && FileMetaReader.ALLOWVIDEO){
				VideoProxyMaker vpm=new VideoProxyMaker(getContext());
				String proxyFile;
				try{
					proxyFile=vpm.getProxyVideo(fileName);
				}catch(UncheckedIOException ex){
					log(ex);
					throw new JobCreateException(fileName);
				}
				j.getInputFile().setProxyFileName(proxyFile);
			}
			FileMetaReader fmr=new FileMetaReader(getContext());
			// The cached reader and writer stay null until their setters are called.
			fmr.readMeta(j,fileMetaCachedReader,fileMetaCachedWriter);
			j.getOutputSettings().initOutFpsFromJob();
			j.initNoiseMode();
			// Metadata must be read before these checks. First, a job with zero size or without a
			// thumbnail image is rejected. Next, a photo is rejected when photos are not allowed,
			// and a video when videos are not allowed. Last, a video is rejected if it lacks video
			// info or has a negative fps.
			if (j.isZeroSize() || j.getThumbnail()==null || j.getThumbnail().getMat()==null){
				throw new JobCreateException(fileName);
		}else if( (j.getInputFile().isImage() && !FileMetaReader.ALLOWPHOTO)
			||(!j.getInputFile().isImage() && !FileMetaReader.ALLOWVIDEO)){
				throw new JobCreateException(fileName);
		}else if (!j.getInputFile().isImage() &&
						( j.getVideoInfo()==null
						  ||j.getVideoInfo().getVideo()==null
						  ||j.getFps()<0)){
			throw new JobCreateException(fileName);
		}else{
			// Cut sections are created only when none exist yet, so any set while reading metadata
			// are kept.
			if (j.getCutSections().size()==0){
				j.initCutSections();
			}
			j.getJobParts().getRotateCrop().setOriginalSize();
			//persist changes
				j.setEnablePersistance(true);
				boolean loaded=false;
				try{
					loaded=jobPersistor.loadSettings(j);
				}catch(Exception ex){
					if (jobPersistor!=null) log("\nJobFactory: loading settings failed for "+fileName+": "+ex);
				}
				// Same settings step as in getFileCollectionJob: persisted settings win when they
				// load; otherwise defaults are applied, and the flag says whether a persistor
				// exists.
				if (jobPersistor==null || !loaded){
					JOB_DEFAULT_OPTIONS.setDefaultOptions(j,jobPersistor!=null);
				}
				// The job is cached only after validation and settings loading, just before it is
				// marked as fully initialised.
				jobByFilename.put(fileName,j);
				j.setInitFinished(true);
				j.metaProps.updateFromJob();//update computed values
			return j;
		}
	}
	}

	/**
	 * Get a dummy job created with default values.
	 */
	public Job getJobDummy(){
		Job j=new Job(getContext());
		j.setAllowedImageToVideo(IS_ALLOW_IMAGE_TO_VIDEO);
		return j;
	}

	public String[] getNonDecodableFormats(){
		try{
			// Comma-separated list, e.g. 'avi, MKV' gives ["avi", "mkv"]: spaces around commas
			// are dropped.
			return String.valueOf( getContext().getApp().getPropertyString("ndec")).trim().toLowerCase().split("\\s*,\\s*");
		}catch (Exception ex){
			//if not defined: no forbidden formats
			return new String[0];}
	}
	/**
	 * check whether the format is decodable according to sysprops 
	 */
	public boolean isDecodable(String format){
		try{
			String[] ndec=this.getNonDecodableFormats();
			// The format is lowercased and trimmed before the match, so " MKV" matches a listed
			// "mkv". A null format throws, and the catch then reports it as decodable.
			return !ArrayTools.contains(ndec, format.toLowerCase().trim());
		}catch (Exception ex){
			//if not defined: all formats are allowed
			return true;}
	}
	private boolean isExtraForbidden(String fileName){
		// Only ".vob" files can be refused, and only when the "extras" property contains "novob"
		// anywhere in its text, because a substring test is used.
		String extension=String.valueOf(getContext().getTools().fileTools.getExtension(fileName)).toLowerCase().trim();
		if (extension.equals("vob")){
			String extras=String.valueOf(getContext().getApp().getPropertyString("extras"));
			return (extras.indexOf("novob")>=0);
		}else{
			return false;
		}
	}

	public void setFileMetaCachedReader(ICachedFileMetaReader fileMetaCachedReader){
		this.fileMetaCachedReader=fileMetaCachedReader;
	}

	public void setFileMetaCachedWriter(ICachedFileMetaWriter fileMetaCachedWriter){
		this.fileMetaCachedWriter=fileMetaCachedWriter;
	}

}
