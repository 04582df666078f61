/*
 * Writes a job's video thumbnails as JPEG bytes into the thumbnail table, keyed by the job's row
 * id and a caller-given index. INSERT OR REPLACE means a row that conflicts on a unique key is
 * overwritten. Row ids are looked up through JobReader and cached per job.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import org.op.tools.app.IContext;
import org.op.video.job.ICachedVideoThumbWriter;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class VideoThumbWriter extends CvDbContextOwner implements ICachedVideoThumbWriter
{
	/**
	 * The cache keeps whatever id was first found, including a non-positive one. A job that had no
	 * row at its first lookup is never looked up again by this writer.
	 */
	private final HashMap<Job,Long>jobDbIds=new HashMap<Job,Long>();

	public VideoThumbWriter(IContext ctx) {
		super(ctx);
	}

	private long getJobDbId(Job j)
	{
		if(!jobDbIds.containsKey(j)){
			long id=new JobReader(getContext()).getDbId(j);
			jobDbIds.put(j, id);
		}
		return jobDbIds.get(j);
	}

	@Override
	public void write(Job j,int index,Mat m)
	{
		long sid=getJobDbId(j);
		// Nothing is written when the job has no row or the Mat is empty.
		if((sid>0)&&(!cvt.isEmpty(m)))
		{
			writeTn(sid, index, m);
		}
	}

	private void writeTn(long sid,int index,Mat m)
	{
		Connection conn=dbt.getConnection();
		if(conn==null)return;
		PreparedStatement command = null;
		try{
			if(!dbt.semaAcquire()){return;}
			String sql="INSERT OR REPLACE INTO "+
					DbC.T_VIDEOTNS_VT +" ( "+
					DbC.C_VT_S_ID +", "+
					DbC.C_VT_INDEX +", "+
					DbC.C_VT_DATA +
					") VALUES ("+
					sid +","+
					index +
					",?);";

			command = conn.prepareStatement(sql);
			byte[] image=cvt.getBytes(m,".jpg");
			command.setBytes(1, image);
			command.executeUpdate();
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.close(command);
			dbt.semaRelease();
		}
	}

}
