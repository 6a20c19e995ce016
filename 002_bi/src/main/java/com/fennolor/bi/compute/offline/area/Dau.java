/*
 * Counts, for each area, distinct active users and devices in dayuseractive over windows ending on
 * a given day, and writes them to dau_area with start and end days. Channel ids are grouped by
 * area from bi_channel. Windows are then queried in union-all batches, one subquery per start date
 * and area. Every row returned is queued as an insert behind a delete of rows whose endday is the
 * day. The whole batch is executed and committed only after all queries finish.
 */
package com.fennolor.bi.compute.offline.area;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dau extends SQLBase {
    /**
     * 60 / 5 gives 12 query batches, each covering five consecutive offsets from day, so offsets 0
     * through 59 are tried.
     */
    private static final int MaxDayNums = 60;
    private static final int SeqNum = 5;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}",day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement tableStatement = null;
        PreparedStatement insertStatement = null;
        Statement bigDataStatement = null;
        ResultSet tableResultSet = null;
        ResultSet result = null;

        try {
            // Areas with a null or empty name are ignored, and each kept area's list holds at
            // least one channel id.
            Map<String,List<String>> areaMap = new HashMap<String,List<String>>();
            tableStatement = getMysqlStatement("select distinct area, id from bi_channel");
            tableResultSet = tableStatement.executeQuery();

            while(tableResultSet.next()) {
                String area = tableResultSet.getString(1);
                
                if(area != null && !area.equals("")) {
                    List<String> list = areaMap.get(area);

                    if(list == null) {
                        list = new ArrayList<String>();
                        areaMap.put(area, list);
                    }

                    list.add(tableResultSet.getString(2));
                }
            }

            // No areas means no queries and no delete, so existing rows for the day remain.
            if(areaMap.size() == 0){
                return;
            }

            bigDataStatement = getBigDataStatement(statementId);
            insertStatement = getMysqlStatement("insert into dau_area(startday,endday,area,dau,dad) values (?,?,?,?,?)");
            // Queued first, so within executeBatch the old rows for this end day are removed
            // before the new ones are inserted.
            insertStatement.addBatch("delete from dau_area where endday = '" + day+"'");

            int i, j, k;
            int seqSum = MaxDayNums / SeqNum;

            for(i = 0; i < seqSum; i++) {
                StringBuffer sql = new StringBuffer();

                for(j = 0; j < SeqNum; j++) {
                    // The offset is i * SeqNum + j; for i = 3 and j = 4 it is -19. This date is
                    // the window start and day the window end in the subquery's dt range.
                    String dt = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
                    // Dates DateUtil.isOpenedDate rejects add no subquery to the batch.
                    if(!DateUtil.isOpenedDate(dt)) continue;
                    k = 0;

                    for(Map.Entry<String, List<String>> entry : areaMap.entrySet()) {
                        // k is only evaluated when j == 0, so only the first area at j == 0 gets
                        // no union all separator.
                        boolean last = (j == 0) && (k++ == 0);
                        StringBuffer temp = new StringBuffer();
                        temp.append("select '" + dt + "','" + entry.getKey() + "' as area, count(distinct userid), count(distinct deviceid) from dayuseractive where dt >= '" + dt + "' and dt <= '" + day + "' and channel in (");

                        // Produces the channel in-list, putting the closing parenthesis after the
                        // final id.
                        for(int m = 0; m < entry.getValue().size(); m++) {
                            if(m != entry.getValue().size() - 1) {
                                temp.append("'").append(entry.getValue().get(m)).append("',");
                            } else {
                                temp.append("'").append(entry.getValue().get(m)).append("')");
                            }
                        }
                        sql.append(last ? "" : " union all ").append(temp);
                    }
                }

                // Skips the query when every date in this batch was rejected and sql stayed empty.
                if(sql.length() > 0) {
                    result = bigDataStatement.executeQuery(sql.toString());

                    while(result.next()) {
                        // Columns are start date, area, distinct users and distinct devices, with
                        // the requested day as endday on every row.
                        insertStatement.setString(1, result.getString(1));
                        insertStatement.setString(2, day);
                        insertStatement.setString(3, result.getString(2));
                        insertStatement.setInt(4, result.getInt(3));
                        insertStatement.setInt(5, result.getInt(4));
                        insertStatement.addBatch();
                    }
                }
            }
            // All queued statements run here in queue order, then the insert statement's
            // connection is committed.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(tableStatement, insertStatement, bigDataStatement, tableResultSet, result);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly a parsable date and a statement id; otherwise it returns without work.
        if(args.length != 2 || DateUtil.getDay(args[0]) == null) return;

        Dau dau = new Dau();
        dau.selectAndInsertMysql(args[0], args[1]);
    }
}
