/*
 * Class-level annotation that registers KafkaAdminServiceExtension and shares one test instance
 * per class, with attributes for the broker count and the Kafka settings.
 */
package com.welridor.smm.kafka.services.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(KafkaAdminServiceExtension.class)
public @interface KafkaAdminServiceTest {
  int numBrokerNodes() default 0;
  /**
   * Entries take key=value form; the default sets the offsets topic to one partition.
   */
  String[] kafkaConfig() default { "offsets.topic.num.partitions=1" };
}
