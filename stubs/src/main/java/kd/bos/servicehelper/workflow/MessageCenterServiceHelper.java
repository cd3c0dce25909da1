/*
 * Stand-in for the platform (not the real kd.bos API): stores each message as a record of the stand-in's entity stub_message.
 */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /**
     * Unlike the platform's message center, this stub delivers nothing to anyone: it only saves
     * one stub_message row, with the receivers sorted and comma-joined, and returns that row's id.
     */
    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("stub_message");
        row.set("title", String.valueOf(message.getMessageTitle()));
        row.set("content", String.valueOf(message.getMessageContent()));
        row.set("url", message.getContentUrl());
        row.set("receivers", message.getUserIds().stream().sorted().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse(""));
        row.set("sender", message.getSenderId());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }
}
