/*
 * Serializes each alert context to JSON with Jackson and sends it, keyed by alert policy id, to
 * the Kafka topic named in AlertConfig. The constructor first runs the topic-creation step, then
 * builds a producer from the configured properties with fixed serializers. The same
 * allowAllAlertNotifications switch as the notifier task selects onAlert or onPunctuateAlert as
 * the trigger. Failures in serialization or in the send call are rethrown as RuntimeException,
 * which DefaultAlertProcessor catches and logs per listener.
 */
package com.welridor.smm.kafka.alerts.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welridor.smm.kafka.alerts.processor.AlertListener;
import com.welridor.smm.kafka.common.config.AlertConfig;
import com.welridor.smm.kafka.common.config.KafkaAdminClientConfig;
import com.welridor.smm.kafka.common.utils.TopicUtils;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AlertPublisher implements AlertListener {
    private static final Logger LOG = LoggerFactory.getLogger(AlertPublisher.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final KafkaProducer<Long, byte[]> producer;
    private String kafkaAlertNotificationsTopic;
    private Boolean allowAllAlertNotifications;

    @Inject
    public AlertPublisher(KafkaAdminClientConfig clientConfig,
                          AlertConfig alertConfig) {
        this.kafkaAlertNotificationsTopic = alertConfig.kafkaAlertNotificationsTopic();
        TopicUtils.createTopicIfNeeded(clientConfig, kafkaAlertNotificationsTopic);
        this.allowAllAlertNotifications = alertConfig.allowAllAlertNotifications();
        producer = new KafkaProducer<>(createConfigForMetricProducerFrom(alertConfig.kafkaProducerConfig()));
    }

    @Override
    public void onAlert(AlertNotificationContext alertNotificationContext) {
        if (!allowAllAlertNotifications) {
            publish(alertNotificationContext);
        }
    }

    @Override
    public void onPunctuateAlert(AlertNotificationContext alertNotificationContext) {
        if (allowAllAlertNotifications) {
            publish(alertNotificationContext);
        }
    }

    private void publish(AlertNotificationContext alertNotificationContext) {
        try {
            byte[] message = OBJECT_MAPPER.writeValueAsBytes(alertNotificationContext);
            // Partition 0 is set explicitly, so every alert lands in one partition in send order;
            // the policy id key does not choose the partition.
            ProducerRecord<Long, byte[]> record = new ProducerRecord<>(this.kafkaAlertNotificationsTopic, 0,
                    alertNotificationContext.alertPolicyId(),
                    message);
            // KafkaProducer.send is asynchronous, and its returned Future is discarded, so only
            // errors thrown by the call itself reach the catch below.
            producer.send(record);
        } catch (Exception e) {
            throw new RuntimeException("Failed to publish alert to : " + kafkaAlertNotificationsTopic, e);
        }
    }

    @Override
    public void close() {
        try {
            // Close errors are logged so that close returns normally.
            producer.close();
        } catch (Exception e) {
            LOG.error("Error while closing producer", e);
        }
    }

    private Map<String, Object> createConfigForMetricProducerFrom(Map<String, String> kafkaProducerConfig) {
        Map<String, Object> config = new HashMap<>(kafkaProducerConfig);
        // putIfAbsent lets a configured client id win, while the serializers are forced to match
        // the Long key and byte[] value of the records.
        config.putIfAbsent(CommonClientConfigs.CLIENT_ID_CONFIG, "__smm_alert_notifier");
        config.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, LongSerializer.class.getName());
        config.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        return config;
    }
}
