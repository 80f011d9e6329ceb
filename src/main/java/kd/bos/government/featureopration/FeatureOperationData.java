/*
 * Plain holder for one feature operation record, the payload that
 * FeatureOperationDataCollector.record takes. Each of its four fields is set and read through its
 * own accessor pair, with no checks and no defaults beyond null.
 */
package kd.bos.government.featureopration;

/**
 * 特性操作数据
 */
public class FeatureOperationData {

    /**
     * 事件编码
     */
    private String eventCode;

    /**
     * 发生时间
     */
    private String zonedDateTime;

    /**
     * 描述
     */
    private String description;

    /**
     * 产品实例编码
     */
    private String instanceNumber;

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    /**
     * The time is kept as whatever string the caller sets. Nothing here parses, validates or
     * converts it to a zone.
     */
    public String getZonedDateTime() {
        return zonedDateTime;
    }

    public void setZonedDateTime(String zonedDateTime) {
        this.zonedDateTime = zonedDateTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }
}
