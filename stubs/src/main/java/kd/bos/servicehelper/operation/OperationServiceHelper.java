/*
 * Stand-in for the platform (not the real kd.bos API): runs an operation as the host does. It
 * creates the plug-ins bound to the entity's operation in the metadata, calls onPreparePropertys
 * and onAddValidators, runs their validators and the bound ones (an error drops that entity),
 * beforeExecuteOperationTransaction, then in one transaction beginOperationTransaction, the
 * operation kind's own write and endOperationTransaction, and afterwards
 * afterExecuteOperationTransaction. A cancel or an exception rolls the transaction back.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /** dataEntities are DynamicObjects or primary keys of the entity. */
    public static OperationResult executeOperation(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (DEPTH.get() == 0) {
            ThreadCache.clear();
        }
        DEPTH.set(DEPTH.get() + 1);
        try {
            run(operationKey, entityNumber, dataEntities, option, result);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.toString());
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
        return result;
    }

    private static void run(String operationKey, String entityNumber, Object[] input, OperateOption option, OperationResult result)
            throws ReflectiveOperationException {
        Metadata.Binding binding = Metadata.binding(entityNumber, operationKey);
        if (binding == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " on " + entityNumber);
        }
        MainEntityType type = Metadata.entity(entityNumber);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        List<AbstractValidator> bound = new ArrayList<>();
        for (String className : binding.classes) {
            Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
            if (instance instanceof AbstractValidator) {
                bound.add((AbstractValidator) instance);
            } else {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance;
                plugin.initialize(type, option, result);
                plugins.add(plugin);
            }
        }
        List<DynamicObject> entities = new ArrayList<>();
        List<Long> pks = new ArrayList<>();
        for (Object item : input) {
            if (item instanceof DynamicObject) {
                entities.add((DynamicObject) item);
            } else {
                pks.add(DynamicObject.idOf(item));
            }
        }
        entities.addAll(Store.load(type, pks));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validators);
        }
        List<AbstractValidator> all = new ArrayList<>(validators.getValidators());
        all.addAll(bound);
        boolean failed = entities.size() < input.length;
        for (AbstractValidator validator : all) {
            ExtendedDataEntity[] extended = entities.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            validator.setDataEntities(extended);
            validator.validate();
            Set<DynamicObject> refused = new LinkedHashSet<>();
            for (Object[] m : validator.getMessages()) {
                DynamicObject entity = ((ExtendedDataEntity) m[0]).getDataEntity();
                // Each message gets an empty bill number, error code and title and index 0 here;
                // on the platform a validator's message carries the bill number and index of its
                // data entity.
                result.addErrorInfo(new ValidationErrorInfo("", entity.getPkValue(), 0, 0, "", "", (String) m[1], (ErrorLevel) m[2]));
                if (m[2] == ErrorLevel.Error) {
                    refused.add(entity);
                }
            }
            entities.removeAll(refused);
            failed |= !refused.isEmpty();
        }
        if (entities.isEmpty()) {
            result.setSuccess(false);
            return;
        }
        DynamicObject[] data = entities.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        Store.begin();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    Store.rollback();
                    result.setSuccess(false);
                    return;
                }
            }
            write(binding, type, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(end);
            }
            Store.commit();
        } catch (RuntimeException e) {
            Store.rollback();
            throw e;
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        result.setSuccess(!failed);
    }

    /** The operation kind's own write: save, delete, set one field, or nothing. */
    private static void write(Metadata.Binding binding, MainEntityType type, DynamicObject[] data) {
        switch (binding.kind) {
            case "save":
                SaveServiceHelper.save(data);
                break;
            case "delete":
                DeleteServiceHelper.delete(type, Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
                break;
            case "set":
                DynamicProperty field = type.getProperty(binding.setField);
                for (DynamicObject obj : data) {
                    obj.set(binding.setField, binding.setValue);
                    Store.update("UPDATE " + type.getTable() + " SET " + field.getColumn() + " = ? WHERE fid = ?",
                            Arrays.asList(binding.setValue, DynamicObject.idOf(obj.getPkValue())));
                }
                break;
            default:
                break;
        }
    }
}
