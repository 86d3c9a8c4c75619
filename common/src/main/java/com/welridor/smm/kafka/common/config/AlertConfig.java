/*
 * Holds alert-notification settings, read from JSON by Jackson or built with the public
 * constructor, including separate string maps of Kafka consumer and producer properties for the
 * alert topic. After construction, addBootstrapServer fills in the broker list and one consumer
 * setting, so callers should invoke it before handing the two maps to Kafka clients. The accessors
 * return the same map objects that method changes.
 */
package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;

import java.util.HashMap;
import java.util.Map;

public class AlertConfig {

    @JsonProperty("executor.thread.count")
    private Integer executorThreadCount;

    @JsonProperty("kafka.alert.notifications.topic")
    private String kafkaAlertNotificationsTopic;

    /**
     * The boxed Booleans here and below stay null when their key is absent from the JSON, so
     * callers that unbox them must handle null.
     */
    @JsonProperty("allow.all.alert.notifications")
    private Boolean allowAllAlertNotifications;

    @JsonProperty("save.notification.read.status.per.user")
    private Boolean saveNotificationReadStatusPerUser;

    /**
     * The consumer and producer maps use plain camel-case JSON keys, unlike the dotted keys above.
     */
    @JsonProperty("alertTopicConsumerConfig")
    private Map<String, String> kafkaConsumerConfig;

    @JsonProperty("alertTopicProducerConfig")
    private Map<String, String> kafkaProducerConfig;

    /**
     * Jackson uses this constructor when deserializing, then sets the fields from the annotated
     * keys.
     */
    private AlertConfig() {}

    public AlertConfig(Integer executorThreadCount, String kafkaAlertNotificationsTopic,
                       Boolean allowAllAlertNotifications,
                       Boolean saveNotificationReadStatusPerUser, Map<String, String> kafkaConsumerConfig,
                       Map<String, String> kafkaProducerConfig) {

        this.executorThreadCount = executorThreadCount;
        this.kafkaAlertNotificationsTopic = kafkaAlertNotificationsTopic;
        this.allowAllAlertNotifications = allowAllAlertNotifications;
        this.saveNotificationReadStatusPerUser = saveNotificationReadStatusPerUser;

        this.kafkaConsumerConfig = kafkaConsumerConfig;
        this.kafkaProducerConfig = kafkaProducerConfig;
    }

    /**
     * Changes the stored maps in place and creates them when null, so maps passed to the
     * constructor must be modifiable. A bootstrap.servers entry that is already present wins over
     * the argument: with consumer map {bootstrap.servers=a:9092}, calling with b:9092 leaves
     * a:9092.
     */
    public void addBootstrapServer(String bootstrapServers) {
        if(kafkaConsumerConfig == null) {
            kafkaConsumerConfig = new HashMap<>();
        }
        if(!kafkaConsumerConfig.containsKey(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG)) {
            kafkaConsumerConfig.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        }

        // This is forced to false on every call and overwrites any configured value, so consumer
        // metadata requests never ask the broker to auto-create a missing topic.
        kafkaConsumerConfig.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, "false");

        // The producer map gets only the bootstrap default; no auto-create setting is applied to
        // it.
        if(kafkaProducerConfig == null) {
            kafkaProducerConfig = new HashMap<>();
        }
        if(!kafkaProducerConfig.containsKey(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG)) {
            kafkaProducerConfig.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        }

    }

    public Integer executorThreadCount() {
        return executorThreadCount;
    }

    public String kafkaAlertNotificationsTopic() {
        return kafkaAlertNotificationsTopic;
    }

    public Map<String, String> kafkaConsumerConfig() {
        return kafkaConsumerConfig;
    }

    public Map<String, String> kafkaProducerConfig() {
        return kafkaProducerConfig;
    }

    public Boolean saveNotificationReadStatusPerUser() {
        return saveNotificationReadStatusPerUser;
    }

    public Boolean allowAllAlertNotifications() {
        return allowAllAlertNotifications;
    }

    @Override
    public String toString() {
        return "AlertConfig{" +
                "executorThreadCount=" + executorThreadCount +
                ", kafkaAlertNotificationsTopic='" + kafkaAlertNotificationsTopic + '\'' +
                ", allowAllAlertNotifications=" + allowAllAlertNotifications +
                ", saveNotificationReadStatusPerUser=" + saveNotificationReadStatusPerUser +
                ", kafkaConsumerConfig=" + kafkaConsumerConfig +
                ", kafkaProducerConfig=" + kafkaProducerConfig +
                '}';
    }

}
