/*
 * Checks the service entry of a checkout task before save. For each task, a graph is built from
 * every service of the entry to the services listed as its prerequisites. Each service whose
 * prerequisites lead back to itself gets one error naming it; rows without a service are skipped.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * Description: 结账任务保存校验器（服务项前置服务循环依赖校验）
 */
public class CheckoutTaskSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection serviceEntry = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            if (serviceEntry == null) {
                continue;
            }
            // 服务id -> 前置服务id
            Map<Long, List<Long>> graph = new HashMap<>(serviceEntry.size());
            // 服务id -> 服务，按分录顺序
            Map<Long, DynamicObject> services = new LinkedHashMap<>(serviceEntry.size());
            for (DynamicObject serviceRow : serviceEntry) {
                DynamicObject service = serviceRow.getDynamicObject("service");
                if (service == null) {
                    continue;
                }
                Long serviceId = service.getLong("id");
                services.putIfAbsent(serviceId, service);
                List<Long> preServiceIds = graph.computeIfAbsent(serviceId, k -> new ArrayList<>());
                DynamicObjectCollection preServices = serviceRow.getDynamicObjectCollection("preservice");
                if (preServices == null) {
                    continue;
                }
                for (DynamicObject preService : preServices) {
                    preServiceIds.add(preService.getLong("fbasedataid_id"));
                }
            }
            for (Map.Entry<Long, DynamicObject> entry : services.entrySet()) {
                // 判断前置服务是否存在循环依赖
                if (HasCycleUtils.hasCycle(entry.getKey(), graph)) {
                    String format = String.format(ResManager.loadKDString("服务“%1$s”的前置服务存在循环依赖，请检查修改。",
                            "CheckoutTaskSaveValidator_0", "fi-fcc-opplugin", new Object[0]), entry.getValue().getString("name"));
                    this.addErrorMessage(dataEntity, format);
                }
            }
        }
    }
}
