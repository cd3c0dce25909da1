/*
 * Date helpers of the period-close app. today tells whether a date falls on the current day,
 * getTDate gives the last day of a month at midnight (the base that template day offsets count
 * from), and getLatestFlowDate reads the latest flow date among a plan's checkout flows.
 */
package kd.fi.fcc.common.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账通用工具类
 */
public class FccUtil {

    /**
     * 判断日期是否为今天，日期为空时返回false
     */
    public static boolean today(Date date) {
        if (date == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 获取月份的最后一天（T日），时分秒清零
     */
    public static Date getTDate(Date month) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(month);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 获取结账计划下最新的流程日期，没有流程时返回null
     */
    public static Date getLatestFlowDate(long planId) {
        QFilter qFilter = new QFilter("plan", "=", planId);
        DynamicObjectCollection flows = QueryServiceHelper.query("fcc_checkout_flow_detail", "flowdate",
                new QFilter[]{qFilter}, "flowdate desc", 1);
        if (flows.isEmpty()) {
            return null;
        }
        return flows.get(0).getDate("flowdate");
    }
}
