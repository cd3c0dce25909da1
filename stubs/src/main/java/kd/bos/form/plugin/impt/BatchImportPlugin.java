/*
 * Stand-in for the platform (not the real kd.bos API): the import host. importRows finds the import plug-in bound to the entity and calls its save; the base save turns each row into a DynamicObject and runs the entity's save operation, logging the rows that fail.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.JsonData;
import kd.bos.stub.Metadata;

public class BatchImportPlugin {
    private String entityNumber;

    protected ApiResult save(List<ImportBillData> rowDataList, ImportLogger logger) {
        boolean success = true;
        for (ImportBillData row : rowDataList) {
            DynamicObject obj = JsonData.toObject(Metadata.entity(entityNumber), row.getData());
            OperationResult result = OperationServiceHelper.executeOperation("save", entityNumber, new Object[]{obj}, OperateOption.create());
            if (!result.isSuccess()) {
                success = false;
                for (ValidationErrorInfo info : result.getAllErrorInfo()) {
                    logger.log(row.getStartIndex(), info.getMessage());
                }
                if (result.getMessage() != null) {
                    logger.log(row.getStartIndex(), result.getMessage());
                }
                logger.fail();
            }
        }
        return new ApiResult(success);
    }

    /** Imports the rows into the entity through its bound import plug-in. */
    public static ImportLogger importRows(String entityNumber, JSONArray rows) throws ReflectiveOperationException {
        Metadata.Binding binding = Metadata.binding(entityNumber, "import");
        BatchImportPlugin plugin = binding == null ? new BatchImportPlugin()
                : (BatchImportPlugin) Class.forName(binding.classes.get(0)).getDeclaredConstructor().newInstance();
        plugin.entityNumber = entityNumber;
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            data.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        plugin.save(data, logger);
        return logger;
    }
}
