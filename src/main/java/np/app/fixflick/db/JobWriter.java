/*
 * Persists a Job into the settings table, where each row is matched by file name and file size.
 * writeSettings is the entry point. First, ensureExists inserts a placeholder row when JobReader
 * reports no id. Then, while holding the job's write lock, it writes the job XML, then each dirty
 * persistable data block, and finally appends a SavedJobData record to the job. Each database
 * method skips its work when there is no connection or the semaphore is refused, releases in
 * finally, and logs errors instead of throwing.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import org.op.tools.app.IContext;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.Job;
import org.op.video.job.JobAdditionalData;
import org.op.video.job.PersistableJobData;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobWriter extends JobDb {

	public JobWriter(IContext ctx) {
		super(ctx);
	}

	public void deleteJob(Job j)
	{
		Connection conn=dbt.getConnection();
		if(conn==null)return;
		PreparedStatement command = null;
		try
		{
			if(!dbt.semaAcquire()){return;}
			// Both keys must match, so a file with the same name but a different size matches a
			// different row. The name is bound as a parameter, and the size is inlined as a
			// number.
			String sql="DELETE FROM "+
			DbC.T_SETTINGS_S+" WHERE "+
			DbC.C_S_FILENAME+" = ? AND "+
			DbC.C_S_FILESIZE+" = "+getFileSize(j)+
			";";
			command = conn.prepareStatement(sql);
			command.setString(1, getFileName(j));
			System.out.println("delete "+getFilePath(j));
			command.execute();
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.close(command);
			dbt.semaRelease();
		}

	}



	/**
	 * Relies on getDbId returning a negative value when no row matches the job.
	 */
	public void ensureExists(Job j)
	{
		JobReader jr=new JobReader(getContext());
		if(jr.getDbId(j)<0){
			//doesnt exist -> create
			writeJob(j);
		}
	}

	/**
	 * On a serialization failure this returns an empty array rather than null, so the caller
	 * always has bytes to bind.
	 */
	protected byte[] getBytes(PersistableJobData data)
	{
		byte[] bytes=new byte[0];
		try {
			HashMap<String,Object> persistableData=data.getPersistableData();
			bytes=SerializerTools.getBytes(persistableData);
		}catch(Exception ex){
			log("could not save binary data:");
			log(ex);
		}
		return bytes;
	}

	private long getLastSave()
	{
		return System.currentTimeMillis();
	}

	String getType(Job j)
	{
		// Only image inputs map to "image"; every other input is stored as "video".
		if(j.getInputFile().isImage())return"image";
		return "video";
	}

	private PersistableJobData writeData(Job j,PersistableJobData data)
	{
		// Clean data is skipped, and null is returned whenever nothing was written.
		if(!data.isDirty())return null;
		Connection conn=dbt.getConnection();
		if(conn==null)return null;
		PreparedStatement command = null;
		try{
			if(!dbt.semaAcquire()){return null;}
			// The target column comes from the data object itself, so one method can serve both
			// the additional-data and analysis-data blocks. The last-save time is refreshed with
			// each write.
			String sql="UPDATE "+
					DbC.T_SETTINGS_S+" SET "+
					data.getDbColumn()+"=?, "+
					DbC.C_S_LASTSAVE+"="+getLastSave()+
					" WHERE "+
					DbC.C_S_FILENAME+" = ? AND "+
					DbC.C_S_FILESIZE+" = "+getFileSize(j)+
					";";
			command = conn.prepareStatement(sql);
			byte[] bytes=getBytes(data);
			command.setBytes(1, bytes);
			command.setString(2, getFileName(j));
			command.executeUpdate();
			// The dirty flag is cleared only after the update succeeds, so a failed write is
			// retried on the next save.
			data.setDirty(false);
			return data;
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.close(command);
			dbt.semaRelease();
		}
		return null;
	}

	private void writeJob(Job j)
	{
		Connection conn=dbt.getConnection();
		if(conn==null)return;
		PreparedStatement command = null;
		try{
			if(!dbt.semaAcquire()){return;}
			// Writes a placeholder row: an empty job element and a one-byte data blob. The real
			// XML and data are filled in later by the UPDATE statements that writeSettings runs.
			String sql="INSERT OR REPLACE INTO "+
					DbC.T_SETTINGS_S +" ( "+
					DbC.C_S_FILENAME +", "+
					DbC.C_S_FILEPATH +", "+
					DbC.C_S_TYPE +", "+
					DbC.C_S_FILESIZE +", "+
					DbC.C_S_XML +", "+
					DbC.C_S_DATA +", "+
					DbC.C_S_LASTSAVE+"" +
					") VALUES (?,?,'"+
					getType(j)+"',"+
					getFileSize(j)+",'"+
					"<job></job>'"+// job xml
					",?," +// data
					getLastSave()+
					");" ;
			command = conn.prepareStatement(sql);
			command.setString(1, getFileName(j));
			command.setString(2, getFilePath(j));
			byte[] bytes={1};
			command.setBytes(3, bytes);
			command.execute();
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.close(command);
			dbt.semaRelease();
		}
	}

	public void writeSettings(Job j)
	{
		  ensureExists(j);

		  // Holding the job's write-sync object keeps concurrent saves of the same job from
		  // interleaving their XML and data writes.
		  synchronized(j.getSyncWriteData())
		  {

			  String writtenXml=writeXml(j);//job to xml

			  JobAdditionalData writtenData=j.getAdditionalData();

			  writeData(j,j.getAdditionalData());//peristable data
			  writeData(j,j.getAnalysisData());

			  // writtenXml is null here if the XML write failed, and it is recorded as such.
			  j.getSavedData().add(new SavedJobData(writtenXml,writtenData));
		  }
	}

	private String writeXml(Job j) {
		Connection conn=dbt.getConnection();
		if(conn==null)return null;
		PreparedStatement command = null;
		try{
			if(!dbt.semaAcquire()){return null;}
			JobXml jx=new JobXml(getContext());
			String xml=jx.getXml(j);



			// The path is rewritten along with the XML, because rows match on name and size only.
			// A file with the same name and size at a new path updates the existing row.
			String sql="UPDATE "+
					DbC.T_SETTINGS_S+" SET "+
					DbC.C_S_XML+"=?, "+
					DbC.C_S_LASTSAVE+"="+getLastSave()+", "+
					DbC.C_S_FILEPATH+"=?"+
					" WHERE "+
					DbC.C_S_FILENAME+" = ? AND "+
					DbC.C_S_FILESIZE+" = "+getFileSize(j)+
					";";
			command = conn.prepareStatement(sql);
			command.setString(1, xml);
			command.setString(2, getFilePath(j));
			command.setString(3, getFileName(j));
			command.executeUpdate();
			return xml;
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.close(command);
			dbt.semaRelease();
		}
		return null;
	}
}
