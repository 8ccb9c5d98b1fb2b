/*
 * Fills the exceptionmessage field of a job form after its data is bound, by looking up text in
 * the workflow database. With a non-zero process instance, it reads a t_evt_log entry for the root
 * job id. That is the dispatch-scene entry when the process definition id is zero, and otherwise
 * the execute-service entry for that definition id. If the field is still empty afterwards, it
 * falls back to the exception message stored in t_evt_jobrecord for the same root job.
 */
package kd.bos.bec.log;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.util.PluginUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EventJobPlugin extends AbstractFormPlugin{
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void afterBindData(EventObject e) {
        String fcontent = null;
                Long jobid = (Long)this.getModel().getValue("rootjobid");
                Long processdefinitionid = (Long)this.getModel().getValue("processdefinitionid");
                Long processinstanceid = (Long)this.getModel().getValue("processinstanceid");
                // A zero process instance skips both log lookups, so only the job-record fallback
                // below can set the message.
                if(processinstanceid != 0){
                	if(processdefinitionid == 0){// no service: read the dispatch log
                		StringBuilder sbs = new StringBuilder();
                        sbs.append("SELECT  ").append("fcontent ").append("FROM ").append("t_evt_log  ").append("WHERE fjobid = ? ").append("and ")
                           .append("fscene = 'dispatchEventJob'");
                        try (DataSet ds = DB.queryDataSet("EventJobPlugin",DBRoute.workflow, sbs.toString(),new Object[] { jobid })) {
                            Iterator<Row> iter = ds.iterator();
                            // When several log rows match, each one overwrites fcontent, so the
                            // last row read wins. With no rows, fcontent stays null and the field
                            // is set to null.
                            while (iter.hasNext()) {
                                Row row = iter.next();
                                fcontent = row.getString("fcontent");
                            }
                        }
                        this.getModel().setValue("exceptionmessage", fcontent);
                	}else{// read the log of the executed service
                        StringBuilder sbs = new StringBuilder();
                        sbs.append("SELECT  ").append("fcontent ").append("FROM ").append("t_evt_log  ").append("WHERE fjobid = ? ").append("and ").append("fserviceid = ? ").append("and ")
                                .append("fscene = 'excuteService'");
                        // The process definition id fills the fserviceid parameter, and the root
                        // job id fills fjobid.
                        try (DataSet ds = DB.queryDataSet("EventJobPlugin",DBRoute.workflow, sbs.toString(),new Object[] { jobid,processdefinitionid })) {
                            Iterator<Row> iter = ds.iterator();
                            while (iter.hasNext()) {
                                Row row = iter.next();
                                fcontent = row.getString("fcontent");
                            }
                        }
                        this.getModel().setValue("exceptionmessage", fcontent);
                	}
                }
                
              // fall back to the exception message of the job record
                if(PluginUtil.isEmpty((String)this.getModel().getValue("exceptionmessage"))){
                    // This runs whenever the field is empty: the log query found nothing, found an
                    // empty entry, or was skipped.
                    StringBuilder sbs = new StringBuilder();
                    sbs.append("SELECT  ").append("fexceptionmsg ").append("FROM ").append("t_evt_jobrecord  ").append("WHERE frootjobid = ? ");
                    try (DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow,sbs.toString(),new Object[] { jobid})) {
                        Iterator<Row> iter = ds.iterator();
                        // As above, the last matching job record wins. If none match, the field is
                        // written back with whatever fcontent already held.
                        while (iter.hasNext()) {
                            Row row = iter.next();
                            fcontent = row.getString("fexceptionmsg");
                        }
                    }
                    this.getModel().setValue("exceptionmessage", fcontent);
                }
    }

}
