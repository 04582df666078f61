/*
 * Holds a read-only snapshot of one stored job for display: its file name, type, thumbnail and the
 * last-save time, which is formatted into a string once at construction. The constructor also
 * checks the file on disk once, and canLoad combines that result with the type and thumbnail
 * checks.
 */
package np.app.fixflick.db;

import java.io.File;
import java.sql.Date;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.opencv.core.Mat;

public class JobTrace extends ContextOwner{
	private final String fileName;
	private final boolean fileExists;
	private final String type;
	private final Mat thumbnail;
	private final String lastSaveDate;

	public JobTrace(IContext ctx,String fileName,long filesize,String type,Mat image,long lastSave){
		super(ctx);
		this.fileName=fileName;
		this.type=type;
		File f=new File(fileName);
		// The file counts as present only if it is readable and its length still equals the
		// recorded size. For example, a recorded size of 1000 with a file now 1200 bytes long
		// gives false.
		this.fileExists=f.exists()&&f.canRead()&&(f.length()==filesize);
		this.thumbnail=image;
		this.lastSaveDate=new StringTools(getContext()).toString(new Date(lastSave));
	}

	public boolean canLoad()
	{
		// Requires a non-empty thumbnail and a type of exactly "video", so image jobs are never
		// loadable here. The file check is the one taken at construction and is not repeated.
		return(thumbnail!=null)&&(thumbnail.width()>0)&&(thumbnail.height()>0)&&(type!=null)&&(type.equals("video"))&&(fileExists);
	}

	public String getFileName(){
		return fileName;
	}

	public String getLastSaveDate() {
		return lastSaveDate;
	}

	public Mat getThumbnail(){
		return thumbnail;
	}

	public String getType(){
		return type;
	}

	public boolean isFileExists() {
		return fileExists;
	}
}
