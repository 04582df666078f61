/*
 * Loads presets from the presets table. Each row's choice XML becomes a SettingsCopyChoice, and
 * its job XML is parsed into a fresh dummy job. readLplPresets keeps only the presets flagged as
 * coming from the lpl source. getLplPreset searches that filtered list by name. Each call rereads
 * the whole table through a new reader, so results always reflect the current rows.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.video.job.ILplPresetLoader;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.presets.Preset;

public class PresetReader extends JobDb implements ILplPresetLoader
{
	public PresetReader(IContext ctx) {
		super(ctx);
	}

	@Override public Preset getLplPreset(String name)
	{
		List<Preset>plist=new PresetReader(getContext()).readLplPresets();
		for(Preset p:plist)
		{
			// Uses an exact, case-sensitive match and returns the first hit, or null when no
			// preset has that name.
			if(p.getName().equals(name))return p;
		}
		return null;
	}

	public List<Preset> readLplPresets()
	{
		List<Preset>lpllist=new ArrayList<Preset>();
		List<Preset>allplist=new PresetReader(getContext()).readPresets();
		for(Preset p:allplist)
		{
			if(p.isFromLpl())lpllist.add(p);
		}
		return lpllist;
	}

	public List<Preset> readPresets()
	{
		List<Preset>pList=new ArrayList<Preset>();
		Connection conn=dbt.getConnection();
		try
		{
			// If the semaphore is refused, an empty list is returned, which looks the same as an
			// empty table.
			if(!dbt.semaAcquire()){return pList;}
			Statement stmt=conn.createStatement();
			ResultSet rs=null;
			try{
				String sql="SELECT * FROM "+ DbC.T_PRESETS_P +";";
				rs = stmt.executeQuery(sql);
				JobXml jx=new JobXml(getContext());
				SettingsCopyChoiceXml sccx=new SettingsCopyChoiceXml(getContext());
				Preset p;
				while(rs.next()){
					// Each row has its own try, so one row that fails to parse is logged and
					// skipped while the rest still load.
					try {
						String	name=rs.getString(DbC.C_P_NAME);
						String	group=rs.getString(DbC.C_P_GROUP);
						String  xmlScc=rs.getString(DbC.C_P_XML_CHOICE);

						SettingsCopyChoice scc=sccx.parseXml(xmlScc);
						String  xmlJob=rs.getString(DbC.C_P_XML_JOB);
						Job j=JobFactory.getInstance(getContext()).getJobDummy();
						// The dummy's input is marked as video before the job XML is applied to
						// it.
						j.getInputFile().setIsImage(false);
						jx.parseXml(j, xmlJob,true);
						p=new Preset(getContext(),name,group,j,scc);
						pList.add(p);
					}catch(Exception ex){
						log(ex);
					}
				}
			}catch(Exception ex){
				log(ex);
			}finally{
				dbt.close(rs);
				dbt.close(stmt);
			}
		}catch(Exception ex){
			log(ex);
			return pList;
		}finally{
			dbt.semaRelease();
		}
		return pList;
	}



}
