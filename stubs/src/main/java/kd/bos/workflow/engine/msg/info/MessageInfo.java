/*
 * Stand-in for the platform (not the real kd.bos API): a message to send through the message center;
 * the stand-in keeps what the message center stores and takes the rest without keeping it.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private List<Long> userIds;
    private Long senderId;
    private String entityNumber;
    private Long bizDataId;
    private String contentUrl;

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    /**
     * The empty body drops the tag and no getter returns it, unlike the platform's MessageInfo,
     * which keeps it; setType, setOperation, setTemplateNumber, setParams and setNotifyType below
     * drop theirs too.
     */
    public void setMessageTag(ILocaleString messageTag) {
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setType(String type) {
    }

    public void setOperation(String operation) {
    }

    public void setTemplateNumber(String templateNumber) {
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setParams(Map<String, Object> params) {
    }

    public void setNotifyType(String notifyType) {
    }
}
