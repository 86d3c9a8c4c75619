/*
 * Holds a producer string and a topic string; the no-argument constructor leaves both null, and no
 * setters exist.
 */
package com.welridor.smm.kafka.services.lineage;

public class ProducerTopicPair {
  private String producer;
  private String topic;

  public String getProducer() {
    return producer;
  }

  public String getTopic() {
    return topic;
  }

  public ProducerTopicPair(String producer, String topic) {
    this.producer = producer;
    this.topic = topic;
  }

  public ProducerTopicPair() {
  }
}
