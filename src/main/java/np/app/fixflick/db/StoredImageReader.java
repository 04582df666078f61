/*
 * Reads stored images from the images table, either all of them or only those of one type. Each
 * row becomes a StoredImage with its name, id, type and decoded image. Rows whose data fails to
 * decode, or decodes to zero width or height, are logged and left out of the result.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.video.storedimages.IStoredImageReader;
import org.op.video.storedimages.StoredImage;
import org.opencv.core.Mat;

public class StoredImageReader extends CvDbContextOwner implements IStoredImageReader
{

	public StoredImageReader(IContext ctx) {
		super(ctx);
	}

	@Override
	public List<StoredImage>read(int type)
	{
		List<StoredImage> list=new ArrayList<StoredImage>();
		Connection conn=dbt.getConnection();
		try
		{

			if(!dbt.semaAcquire()){return list;}
			Statement stmt=conn.createStatement();
			ResultSet rs=null;
			try{
				String sql="SELECT * FROM "+ DbC.T_IMAGES_I;
				// Any type of 0 or below reads every row. A type of 3, for example, adds a WHERE
				// clause matching type 3 only.
				if(type>0)sql+=" WHERE "+DbC.C_I_TYPE+" = "+type;
				sql+=";";
				rs = stmt.executeQuery(sql);

				// A null from readImage marks a rejected row, and it is not added.
				while(rs.next()){
					StoredImage si=readImage(rs);if(null!=si)list.add(si);
				}
			}catch(Exception ex){
				log(ex);
			}finally{
				dbt.close(rs);
				dbt.close(stmt);
			}
		}catch(Exception ex){
			log(ex);
			return list;
		}finally{
			dbt.semaRelease();
		}
		return list;
	}

	private StoredImage readImage(ResultSet rs) {
		try {
			StoredImage si=new StoredImage();
			si.setName(rs.getString(DbC.C_I_NAME));
			si.setId(rs.getInt(DbC.C_I_ID));
			si.setType(rs.getInt(DbC.C_I_TYPE));


			Mat mat=cvt.fromBytes(rs.getBytes(DbC.C_I_DATA),-1);
			// Both checks throw into the catch below, so a bad image turns into a logged null
			// instead of a partly filled StoredImage.
			if(mat==null){
				throw new Exception("StoredImage.readImage() mat==null");
			}
			if(mat.width()==0||mat.height()==0){
				throw new Exception("StoredImage.readImage() mat.w==0 || mat.h==0");
			}
			si.setImg(mat);
			// Images loaded from the table are marked as already saved.
			si.setSaved(true);
			return si;
		} catch (Exception ex) {
			log(ex);
		}
		return null;
	}


}
