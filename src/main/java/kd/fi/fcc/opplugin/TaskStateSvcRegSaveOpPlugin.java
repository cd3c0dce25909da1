/*
 * Save operation for task state service registrations: loads issyspreset in addition to what the
 * operation already loads, and checks the save with TaskStateSvcRegSaveValidator.
 */
package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fcc.opplugin.validator.TaskStateSvcRegSaveValidator;

/**
 * 任务状态服务注册保存操作插件
 */
public class TaskStateSvcRegSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields =  e.getFieldKeys();
        // Only issyspreset is added; any other field the validator reads must be loaded by the
        // operation itself.
        fields.add("issyspreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //保存校验
        e.addValidator(new TaskStateSvcRegSaveValidator());
    }
}
