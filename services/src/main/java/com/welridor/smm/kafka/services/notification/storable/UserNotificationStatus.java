/*
 * Storable record of a user name, a topic partition and an offset, kept in the
 * user_notification_status namespace and mapped with Jackson, which skips unknown JSON properties
 * when reading. All three fields form the primary key, so records differing in any one of them are
 * distinct rows. equals and hashCode use the same three fields, keeping value equality in line
 * with the key.
 */
package com.welridor.smm.kafka.services.notification.storable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.storage.PrimaryKey;
import com.welridor.smm.storage.annotation.StorableEntity;
import com.welridor.smm.storage.catalog.AbstractStorable;
import com.welridor.smm.storage.common.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@StorableEntity
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserNotificationStatus extends AbstractStorable {
    public static final String NAMESPACE = "user_notification_status";
    /**
     * Key field names; they match the Java field names Jackson serializes, so the key columns and
     * the JSON properties share names.
     */
    public static final String USER_NAME = "userName";
    public static final String TOPIC_PARTITION = "topicPartition";
    public static final String OFFSET = "offset";

    @JsonProperty
    private String userName;
    @JsonProperty
    private Integer topicPartition;
    @JsonProperty
    private Long offset;

    /**
     * Empty constructor for Jackson, which fills the fields afterwards through the annotated
     * properties.
     */
    public UserNotificationStatus() {}

    public UserNotificationStatus(String userName, Integer topicPartition, Long offset) {
        this.userName = userName;
        this.topicPartition = topicPartition;
        this.offset = offset;
    }

    @Override
    public String getNameSpace() {
        return NAMESPACE;
    }

    @Override
    public PrimaryKey getPrimaryKey() {
       // Rebuilt from the current field values on every call, so a null field enters the key as
       // null, and changing any field after saving yields a different key.
       Map<Schema.Field, Object> fieldsToVal = new HashMap<>();
        fieldsToVal.put(new Schema.Field(USER_NAME, Schema.Type.STRING), userName);
        fieldsToVal.put(new Schema.Field(TOPIC_PARTITION, Schema.Type.INTEGER), topicPartition);
        fieldsToVal.put(new Schema.Field(OFFSET, Schema.Type.LONG), offset);
        return new PrimaryKey(fieldsToVal);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getTopicPartition() {
        return topicPartition;
    }

    public void setTopicPartition(Integer topicPartition) {
        this.topicPartition = topicPartition;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "UserNotificationStatus{" +
                "userName='" + userName + '\'' +
                ", topicPartition=" + topicPartition +
                ", offset=" + offset +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass means an instance of a subclass never equals a
        // UserNotificationStatus, and the reverse also holds.
        if (o == null || getClass() != o.getClass())
            return false;
        UserNotificationStatus that = (UserNotificationStatus) o;
        return Objects.equals(userName, that.userName) && Objects.equals(topicPartition, that.topicPartition) && Objects.equals(offset, that.offset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, topicPartition, offset);
    }
}
