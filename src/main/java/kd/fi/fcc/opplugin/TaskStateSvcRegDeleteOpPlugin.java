/*
 * Delete operation for task state service registrations: the delete is checked by
 * TaskStateSvcRegDeleteValidator.
 */
package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fcc.opplugin.validator.TaskStateSvcRegDeleteValidator;

public class TaskStateSvcRegDeleteOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields =  e.getFieldKeys();
        // issyspreset is the only field this plugin adds to what the operation loads.
        fields.add("issyspreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaskStateSvcRegDeleteValidator());
    }
}
