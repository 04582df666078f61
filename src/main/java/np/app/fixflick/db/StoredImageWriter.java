/*
 * Inserts one image into the images table: its quote-escaped name, its type, and its pixels
 * encoded as PNG. It then returns the new row id, read on the same connection. The result is 0
 * when there is no connection, the semaphore is refused, or any step throws.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.op.tools.app.IContext;
import org.op.video.storedimages.IStoredImageWriter;
import org.op.video.storedimages.StoredImage;

public class StoredImageWriter extends CvDbContextOwner implements IStoredImageWriter {

	public StoredImageWriter(IContext ctx) {
		super(ctx);
	}


	private int getRowId(Connection conn) throws SQLException
	{
		PreparedStatement cmd = null;
		try{
			// SQLite's last_insert_rowid is per connection, so it must run on the inserting
			// connection right after the insert, while the semaphore is still held.
			cmd = conn.prepareStatement("select last_insert_rowid();");
			ResultSet rs2 = cmd.executeQuery();
			return rs2.getInt(1);
		}finally
		{
			dbt.close(cmd);
		}

	}

	@Override
	public int save(StoredImage image) {
		int id=0;
		Connection conn=dbt.getConnection();
		if(conn==null)return id;
		PreparedStatement command = null;
		try{
			if(!dbt.semaAcquire()){return id;}

			String sql="INSERT INTO "+
					DbC.T_IMAGES_I +" ("+
					DbC.C_I_NAME +", "+
					DbC.C_I_FORMAT +", "+
					DbC.C_I_TYPE +", "+
					DbC.C_I_DATA +
					") VALUES ('"+
					image.getName().replace("'","''") +"', 'png', "+
					image.getType() +", ?);";

			command = conn.prepareStatement(sql);
			byte[] bytes=cvt.getBytes(image.getImg(),".png");
			command.setBytes(1, bytes);
			command.executeUpdate();
			id=getRowId(conn);
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.close(command);
			dbt.semaRelease();
		}
		return id;
	}

}
