/*
 * Stand-in for the platform (not the real kd.bos API): a validator of an operation. An error drops
 * the data entity from the operation; a message is reported as a warning.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[]{dataEntity, message, ErrorLevel.Error});
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[]{dataEntity, message, ErrorLevel.Warning});
    }

    /** Each message as {data entity, text, level}, in the order added. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
