/*
 * Stores and deletes presets in the presets table by name. All values are written as quoted SQL
 * literals in which every single quote is doubled. writeSettings uses INSERT OR REPLACE, so a row
 * that conflicts on a unique key is replaced rather than rejected. Errors are logged and not
 * passed to the caller.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.op.tools.app.IContext;
import org.op.video.job.presets.Preset;

public class PresetWriter  extends JobDb {

	public PresetWriter(IContext ctx) {
		super(ctx);
	}

	public void deletePreset(String name)
	{
		Connection conn=dbt.getConnection();
		PreparedStatement command = null;
		try
		{
			if(!dbt.semaAcquire()){return;}
			String sql="DELETE FROM "+
			DbC.T_PRESETS_P+" WHERE "+
			DbC.C_P_NAME+" = '"+name.replace("'","''")+"'"+
			";";
			command = conn.prepareStatement(sql);
			command.execute();
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.close(command);
			dbt.semaRelease();
		}

	}

	public void writeSettings(Preset p)
	{
		Connection conn=dbt.getConnection();
		PreparedStatement command = null;
		try{
			if(!dbt.semaAcquire()){return;}
			String xmlJob=p.getJobXml();
			String xmlScc=p.getCopyChoiceXml();
			// The name, group and both XML strings are each quote-doubled the same way before
			// being embedded.
			String sql="INSERT OR REPLACE INTO "+
					DbC.T_PRESETS_P +" ( "+
					DbC.C_P_NAME +", "+
					DbC.C_P_GROUP +", "+
					DbC.C_P_XML_CHOICE +", "+
					DbC.C_P_XML_JOB +"" +
					") VALUES ('"+
					p.getName().replace("'","''")+"','"+
					p.getGroup().replace("'","''")+"','"+
					xmlScc.replace("'", "''")+"','"+
					xmlJob.replace("'", "''")+"'" +
					");";
			command = conn.prepareStatement(sql);
			command.execute();
		}catch(Exception ex){
			log(ex);
		}finally{
			dbt.close(command);
			dbt.semaRelease();
		}
	}
}
