/*
 * Extension point for the period end date of a business system. An implementation, found by the
 * host under the name FCC_PERIODEND_GETDATE, returns the date on which the given app's period ends
 * for an org in the given month; template assignment uses it when it places task times.
 */
package kd.fi.fcc.business.ext;

import java.util.Date;

/**
 * 期末日期扩展服务：按组织、业务应用和月份返回业务系统的期末日期
 */
public interface FccPeriodEndService {

    /**
     * 获取期末日期
     *
     * @param orgId     组织id
     * @param appNumber 业务应用编码
     * @param month     月份（月初日期）
     * @return 期末日期
     */
    Date getPeriodEndDate(Long orgId, String appNumber, Date month);
}
