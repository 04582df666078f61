/*
 * Returns a job's cached video thumbnails as decoded Mats in ascending index order. The job's row
 * id comes from JobReader. A missing or non-positive id yields an empty list without querying the
 * thumbnail table.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.video.job.ICachedVideoThumbReader;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class VideoThumbReader extends CvDbContextOwner implements ICachedVideoThumbReader
{
	public VideoThumbReader(IContext ctx) {
		super(ctx);
	}

	@Override
	public List<Mat> read(Job j)
	{
		List<Mat> mats=new ArrayList<Mat>();

		long sid=new JobReader(getContext()).getDbId(j);
		if(sid>0)
		{
			readTns(mats, sid);
		}

		return mats;
	}

	private void readTns(List<Mat>mats,long sid)
	{
		Connection conn=dbt.getConnection();
		try
		{
			if(!dbt.semaAcquire()){return;}
			Statement stmt=conn.createStatement();
			ResultSet rs=null;
			try{
				// Sorting by index makes list positions follow the stored indexes, with any gaps
				// closed up. Stored indexes 0, 2 and 5, for example, end up at positions 0, 1 and
				// 2.
				String sql="SELECT "+DbC.C_VT_DATA+" FROM "+DbC.T_VIDEOTNS_VT+" WHERE "+DbC.C_VT_S_ID+" = "+sid+" ORDER BY "+DbC.C_VT_INDEX+" ASC";
				rs = stmt.executeQuery(sql);
				while(rs.next())
				{
					Mat m=null;
					byte[] bytes=rs.getBytes(DbC.C_VT_DATA);
					m=cvt.fromBytes(bytes);
					// Each decoded result is added without any check.
					mats.add(m);
				}
			}catch(Exception ex){
				log(ex);
			}finally{
				dbt.close(rs);
				dbt.close(stmt);
			}
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.semaRelease();
		}
	}



}
