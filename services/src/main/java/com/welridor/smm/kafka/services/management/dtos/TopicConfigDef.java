/*
 * Holds a fixed catalog of topic-level Kafka settings, and converts retention values between
 * milliseconds and hours. Each definition pairs a topic property name with a description, the
 * broker properties that supply its cluster-wide default, an optional list of accepted values and
 * a value type. The definitions are built once, when the class loads, and exposed through one
 * unmodifiable list. Two static helpers handle retention: loadAndGetAdditionalConfigs adds
 * hour-based entries next to their millisecond originals when configs are read, and
 * getOriginalConfigs turns hour-based keys back into millisecond keys. Both pass zero and negative
 * values through unchanged, so a -1 meaning "no limit" keeps its meaning in either direction.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.welridor.smm.kafka.common.config.ConfigField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kafka.log.LogConfig$;
import kafka.server.KafkaConfig;

/**
 * The constructor is private, so the static constants below are the only instances. Callers reach
 * them through topicConfigDefs or the two public throttled-replica constants.
 */
public final class TopicConfigDef {

    /**
     * The broker property name comes from a KafkaConfig accessor rather than a literal, so it
     * follows the broker key defined by the Kafka library on the classpath. The accepted values
     * include the combined "compact,delete" form as a value of its own, so a UI built from this
     * list offers three choices.
     */
    private static final TopicConfigDef CLEANUP_POLICY_DEF = new TopicConfigDef("cleanup.policy",
            "A string that is either \"delete\" or \"compact\" or both. This string designates the retention policy to use on old log segments. The default policy (\"delete\") will discard old segments when their retention time or size limit has been reached. The \"compact\" setting will enable <a href=\"#compaction\">log compaction</a> on the topic.",
            Collections.singletonList(KafkaConfig.LogCleanupPolicyProp()),
            Arrays.asList("compact", "delete", "compact,delete"), ConfigField.Type.STRING);

    private static final TopicConfigDef COMPRESSION_TYPE_DEF = new TopicConfigDef("compression.type",
            "Specify the final compression type for a given topic. This configuration accepts the standard compression codecs ('gzip', 'snappy', 'lz4', 'zstd'). It additionally accepts 'uncompressed' which is equivalent to no compression; and 'producer' which means retain the original compression codec set by the producer.",
            Collections.singletonList(KafkaConfig.CompressionTypeProp()),
            Arrays.asList("uncompressed", "snappy", "lz4", "gzip", "producer"), ConfigField.Type.STRING);

    /**
     * An empty validValues list means no set of choices is listed, and any value of the declared
     * type is shown as acceptable.
     */
    private static final TopicConfigDef DELETE_RETENTION_MS_DEF = new TopicConfigDef("delete.retention.ms",
            "The amount of time to retain delete tombstone markers for <a href=\"#compaction\">log compacted</a> topics. This setting also gives a bound on the time in which a consumer must complete a read if they begin from offset 0 to ensure that they get a valid snapshot of the final stage (otherwise delete tombstones may be collected before they complete their scan).",
            Collections.singletonList(KafkaConfig.LogCleanerDeleteRetentionMsProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    private static final TopicConfigDef FILE_DELETE_DELAY_MS_DEF = new TopicConfigDef("file.delete.delay.ms",
            "The time to wait before deleting a file from the filesystem",
            Collections.singletonList(KafkaConfig.LogDeleteDelayMsProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    private static final TopicConfigDef FLUSH_MESSAGES_INTERVAL_DEF = new TopicConfigDef("flush.messages",
            "This setting allows specifying an interval at which we will force an fsync of data written to the log. For example if this was set to 1 we would fsync after every message; if it were 5 we would fsync after every five messages. In general we recommend you not set this and use replication for durability and allow the operating system's background flush capabilities as it is more efficient. This setting can be overridden on a per-topic basis (see <a href=\"#topicconfigs\">the per-topic configuration section</a>).",
            Collections.singletonList(KafkaConfig.LogFlushIntervalMessagesProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    private static final TopicConfigDef FLUSH_MS_DEF = new TopicConfigDef("flush.ms",
            "This setting allows specifying a time interval at which we will force an fsync of data written to the log. For example if this was set to 1000 we would fsync after 1000 ms had passed. In general we recommend you not set this and use replication for durability and allow the operating system's background flush capabilities as it is more efficient.",
            Collections.singletonList(KafkaConfig.LogFlushIntervalMsProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    private static final TopicConfigDef INDEX_INTERVAL_BYTES_DEF = new TopicConfigDef("index.interval.bytes",
            "This setting controls how frequently Kafka adds an index entry to its offset index. The default setting ensures that we index a message roughly every 4096 bytes. More indexing allows reads to jump closer to the exact position in the log but makes the index larger. You probably don't need to change this.",
            Collections.singletonList(KafkaConfig.LogIndexIntervalBytesProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    private static final TopicConfigDef MAX_MESSAGE_BYTES_DEF = new TopicConfigDef("max.message.bytes",
            "The largest record batch size allowed by Kafka (after compression if compression is enabled). If this is increased and there are consumers older than 0.10.2, the consumers' fetch size must also be increased so that they can fetch record batches this large. In the latest message format version, records are always grouped into batches for efficiency. In previous message format versions, uncompressed records are not grouped into batches and this limit only applies to a single record in that case.",
            Collections.singletonList(KafkaConfig.MessageMaxBytesProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    /**
     * The type is STRING, because version values such as 2.8 or 3.0 are identifiers, not numbers.
     */
    private static final TopicConfigDef MESSAGE_FORMAT_VERSION_DEF = new TopicConfigDef("message.format.version",
            "[DEPRECATED] Specify the message format version the broker will use to append messages to the logs. The value of this config is always assumed to be `3.0` if `inter.broker.protocol.version` is 3.0 or higher (the actual config value is ignored). Otherwise, the value should be a valid ApiVersion. Some examples are: 0.10.0, 1.1, 2.8, 3.0. By setting a particular message format version, the user is certifying that all the existing messages on disk are smaller or equal than the specified version. Setting this value incorrectly will cause consumers with older versions to break as they will receive messages with a format that they don't understand.",
            Collections.singletonList(KafkaConfig.LogMessageFormatVersionProp()), Collections.emptyList(),
            ConfigField.Type.STRING);

    private static final TopicConfigDef MESSAGE_TIMESTAMP_DIFFERENCE_MAX_MS_DEF = new TopicConfigDef("message.timestamp.difference.max.ms",
                "The maximum difference allowed between the timestamp when a broker receives a message and the timestamp specified in the message. If message.timestamp.type=CreateTime, a message will be rejected if the difference in timestamp exceeds this threshold. This configuration is ignored if message.timestamp.type=LogAppendTime.",
                Collections.singletonList(KafkaConfig.LogMessageTimestampDifferenceMaxMsProp()), Collections.emptyList(),
                ConfigField.Type.LONG);

    private static final TopicConfigDef MESSAGE_TIMESTAMP_TYPE_DEF = new TopicConfigDef("message.timestamp.type",
            "Define whether the timestamp in the message is message create time or log append time. The value should be either `CreateTime` or `LogAppendTime`",
            Collections.singletonList(KafkaConfig.LogMessageTimestampTypeProp()),
            Arrays.asList("CreateTime", "LogAppendTime"), ConfigField.Type.STRING);

    /**
     * This is the only definition with DOUBLE type, because the value is a ratio, such as 0.5.
     */
    private static final TopicConfigDef MIN_CLEANABLE_DIRTY_RATIO_DEF = new TopicConfigDef("min.cleanable.dirty.ratio",
            "This configuration controls how frequently the log compactor will attempt to clean the log (assuming <a href=\"#compaction\">log compaction</a> is enabled). By default we will avoid cleaning a log where more than 50% of the log has been compacted. This ratio bounds the maximum space wasted in the log by duplicates (at 50% at most 50% of the log could be duplicates). A higher ratio will mean fewer, more efficient cleanings but will mean more wasted space in the log. If the max.compaction.lag.ms or the min.compaction.lag.ms configurations are also specified, then the log compactor considers the log to be eligible for compaction as soon as either: (i) the dirty ratio threshold has been met and the log has had dirty (uncompacted) records for at least the min.compaction.lag.ms duration, or (ii) if the log has had dirty (uncompacted) records for at most the max.compaction.lag.ms period.",
            Collections.singletonList(KafkaConfig.LogCleanerMinCleanRatioProp()), Collections.emptyList(),
            ConfigField.Type.DOUBLE);

    private static final TopicConfigDef MIN_COMPACTION_LAG_MS_DEF = new TopicConfigDef("min.compaction.lag.ms",
            "The minimum time a message will remain uncompacted in the log. Only applicable for logs that are being compacted.",
            Collections.singletonList(KafkaConfig.LogCleanerMinCompactionLagMsProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    private static final TopicConfigDef MAX_COMPACTION_LAG_MS_DEF = new TopicConfigDef("max.compaction.lag.ms",
            "The maximum time a message will remain ineligible for compaction in the log. Only applicable for logs that are being compacted.",
            Collections.singletonList(KafkaConfig.LogCleanerMaxCompactionLagMsProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    /**
     * This is typed INT rather than LONG because it counts replicas.
     */
    private static final TopicConfigDef MIN_IN_SYNC_REPLICAS_DEF = new TopicConfigDef("min.insync.replicas",
            "When a producer sets acks to \"all\" (or \"-1\"), this configuration specifies the minimum number of replicas that must acknowledge a write for the write to be considered successful. If this minimum cannot be met, then the producer will raise an exception (either NotEnoughReplicas or NotEnoughReplicasAfterAppend).<br>When used together, <code>min.insync.replicas</code> and <code>acks</code> allow you to enforce greater durability guarantees. A typical scenario would be to create a topic with a replication factor of 3, set <code>min.insync.replicas</code> to 2, and produce with <code>acks</code> of \"all\". This will ensure that the producer raises an exception if a majority of replicas do not receive a write.",
            Collections.singletonList(KafkaConfig.MinInSyncReplicasProp()), Collections.emptyList(),
            ConfigField.Type.INT);

    /**
     * Boolean definitions list "false" and "true" explicitly, so consumers of validValues can
     * render them as a choice like the string enumerations.
     */
    private static final TopicConfigDef PREALLOCATE_DEF = new TopicConfigDef("preallocate",
            "True if we should preallocate the file on disk when creating a new log segment.",
            Collections.singletonList(KafkaConfig.LogPreAllocateProp()),
            Arrays.asList("false", "true"), ConfigField.Type.BOOLEAN);

    private static final TopicConfigDef RETENTION_BYTES_DEF = new TopicConfigDef("retention.bytes",
            "This configuration controls the maximum size a partition (which consists of log segments) can grow to before we will discard old log segments to free up space if we are using the \"delete\" retention policy. By default there is no size limit only a time limit. Since this limit is enforced at the partition level, multiply it by the number of partitions to compute the topic retention in bytes.",
            Collections.singletonList(KafkaConfig.LogRetentionBytesProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    /**
     * Three broker properties, in milliseconds, minutes and hours, can each supply the broker
     * default for retention.ms. All three are listed so a lookup can match whichever of them the
     * broker has set.
     */
    private static final TopicConfigDef RETENTION_MS_DEF = new TopicConfigDef("retention.ms",
            "This configuration controls the maximum time we will retain a log before we will discard old log segments to free up space if we are using the \"delete\" retention policy. This represents an SLA on how soon consumers must read their data. If set to -1, no time limit is applied.",
            Arrays.asList(KafkaConfig.LogRetentionTimeMillisProp(),
                          KafkaConfig.LogRetentionTimeMinutesProp(),
                          KafkaConfig.LogRetentionTimeHoursProp()),
            Collections.emptyList(), ConfigField.Type.LONG);

    private static final TopicConfigDef SEGMENT_BYTES_DEF = new TopicConfigDef("segment.bytes",
            "This configuration controls the segment file size for the log. Retention and cleaning is always done a file at a time so a larger segment size means fewer files but less granular control over retention.",
            Collections.singletonList(KafkaConfig.LogSegmentBytesProp()), Collections.emptyList(),
            ConfigField.Type.INT);

    private static final TopicConfigDef SEGMENT_INDEX_BYTES_DEF = new TopicConfigDef("segment.index.bytes",
            "This configuration controls the size of the index that maps offsets to file positions. We preallocate this index file and shrink it only after log rolls. You generally should not need to change this setting.",
            Collections.singletonList(KafkaConfig.LogIndexSizeMaxBytesProp()), Collections.emptyList(),
            ConfigField.Type.INT);

    /**
     * Jitter can come from either a millisecond or an hour broker property, so both are listed.
     */
    private static final TopicConfigDef SEGMENT_JITTER_MS_DEF = new TopicConfigDef("segment.jitter.ms",
            "The maximum random jitter subtracted from the scheduled segment roll time to avoid thundering herds of segment rolling",
            Arrays.asList(KafkaConfig.LogRollTimeJitterMillisProp(), KafkaConfig.LogRollTimeJitterHoursProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    /**
     * As with jitter, the roll period has a millisecond and an hour broker property, and both are
     * kept.
     */
    private static final TopicConfigDef SEGMENT_MS_DEF = new TopicConfigDef("segment.ms",
            "This configuration controls the period of time after which Kafka will force the log to roll even if the segment file isn't full to ensure that retention can delete or compact old data.",
            Arrays.asList(KafkaConfig.LogRollTimeMillisProp(), KafkaConfig.LogRollTimeHoursProp()), Collections.emptyList(),
            ConfigField.Type.LONG);

    private static final TopicConfigDef UNCLEAN_LEADER_ELECTION_ENABLE_DEF = new TopicConfigDef("unclean.leader.election.enable",
            "Indicates whether to enable replicas not in the ISR set to be elected as leader as a last resort, even though doing so may result in data loss.",
            Collections.singletonList(KafkaConfig.UncleanLeaderElectionEnableProp()),
            Arrays.asList("false", "true"), ConfigField.Type.BOOLEAN);

    private static final TopicConfigDef MESSAGE_DOWNCONVERSION_ENABLE_DEF = new TopicConfigDef("message.downconversion.enable",
            "This configuration controls whether down-conversion of message formats is enabled to satisfy consume requests. When set to <code>false</code>, broker will not perform down-conversion for consumers expecting an older message format. The broker responds with <code>UNSUPPORTED_VERSION</code> error for consume requests from such older clients. This configurationdoes not apply to any message format conversion that might be required for replication to followers.",
            Collections.singletonList(KafkaConfig.LogMessageDownConversionEnableProp()),
            Arrays.asList("false", "true"), ConfigField.Type.BOOLEAN);

    /**
     * The name and the description come from the LogConfig Scala companion object (reached through
     * MODULE$) instead of literals. No broker properties are listed, so no broker-level default
     * maps to this setting here. Unlike the other definitions, this one is public.
     */
    public static final TopicConfigDef LEADER_REPLICATION_THROTTLED_REPLICAS_DEF = new TopicConfigDef(LogConfig$.MODULE$.LeaderReplicationThrottledReplicasProp(),
            LogConfig$.MODULE$.LeaderReplicationThrottledReplicasDoc(), Collections.emptyList(), Collections.emptyList(),
            ConfigField.Type.STRING);

    public static final TopicConfigDef FOLLOWER_REPLICATION_THROTTLED_REPLICAS_DEF = new TopicConfigDef(LogConfig$.MODULE$.FollowerReplicationThrottledReplicasProp(),
            LogConfig$.MODULE$.FollowerReplicationThrottledReplicasDoc(), Collections.emptyList(), Collections.emptyList(),
            ConfigField.Type.STRING);


    /**
     * Static fields are set up in the order they appear in the text, so every constant above must
     * be declared before this list. If one were declared after it, the list would hold null at
     * that position. The wrapper makes add, remove and set throw UnsupportedOperationException.
     * The order here is the order callers iterate in.
     */
    public static final List<TopicConfigDef> topicConfigDefs = Collections.unmodifiableList(Arrays.asList(
            CLEANUP_POLICY_DEF,
            COMPRESSION_TYPE_DEF,
            DELETE_RETENTION_MS_DEF,
            FILE_DELETE_DELAY_MS_DEF,
            FLUSH_MESSAGES_INTERVAL_DEF,
            FLUSH_MS_DEF,
            INDEX_INTERVAL_BYTES_DEF,
            MAX_MESSAGE_BYTES_DEF,
            MESSAGE_FORMAT_VERSION_DEF,
            MESSAGE_TIMESTAMP_DIFFERENCE_MAX_MS_DEF,
            MESSAGE_TIMESTAMP_TYPE_DEF,
            MIN_CLEANABLE_DIRTY_RATIO_DEF,
            MIN_COMPACTION_LAG_MS_DEF,
            MAX_COMPACTION_LAG_MS_DEF,
            MIN_IN_SYNC_REPLICAS_DEF,
            PREALLOCATE_DEF,
            RETENTION_BYTES_DEF,
            RETENTION_MS_DEF,
            SEGMENT_BYTES_DEF,
            SEGMENT_INDEX_BYTES_DEF,
            SEGMENT_JITTER_MS_DEF,
            SEGMENT_MS_DEF,
            UNCLEAN_LEADER_ELECTION_ENABLE_DEF,
            MESSAGE_DOWNCONVERSION_ENABLE_DEF,
            LEADER_REPLICATION_THROTTLED_REPLICAS_DEF,
            FOLLOWER_REPLICATION_THROTTLED_REPLICAS_DEF));

    // Extra props derived from the millisecond-based retention configs
    public static final String RETENTION_HOURS_CONFIG = "retention.hours";
    /**
     * Neither hour-based name has a definition in topicConfigDefs. They are derived keys that
     * exist only through the conversions in loadAndGetAdditionalConfigs and getOriginalConfigs.
     */
    public static final String DELETE_RETENTION_HOURS_CONFIG = "delete.retention.hours";

    /**
     * This is the name of the topic-level setting, used as the key in topic configs.
     */
    private final String topicProperty;
    private final String description;
    /**
     * These are the broker-level keys whose value acts as the default for this topic setting. The
     * list is empty for the throttled-replica definitions and can hold more than one key, as it
     * does for retention.ms.
     */
    private final List<String> brokerProps;
    /**
     * These are the accepted literal values. An empty list means the values are not restricted to
     * a set.
     */
    private final List<String> validValues;
    /**
     * This is ConfigField.Type, not the nested Type enum below. Both getType and equals use it.
     */
    private final ConfigField.Type type;

    /**
     * The lists are stored as given, without copying. Because the callers pass Arrays.asList and
     * Collections lists, each instance shares those list objects.
     */
    private TopicConfigDef(String topicProperty, String description, List<String> brokerProps, List<String> validValues,
                           ConfigField.Type type) {
        this.topicProperty = topicProperty;
        this.description = description;
        this.brokerProps = brokerProps;
        this.validValues = validValues;
        this.type = type;
    }

    /**
     * This enum is separate from ConfigField.Type. None of the fields or methods shown here take
     * or return it.
     */
    public static enum Type {
        SHORT, INT, FLOAT, DOUBLE, LONG, STRING, BOOLEAN
    }


    public String getTopicProperty() {
        return topicProperty;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getBrokerProps() {
        return brokerProps;
    }

    public List<String> getValidValues() {
        return validValues;
    }

    public ConfigField.Type getType() {
        return type;
    }

    /**
     * The output includes the full description, so it can run to several hundred characters for
     * settings such as min.cleanable.dirty.ratio.
     */
    @Override
    public String toString() {
        return "TopicConfigDef{" +
                "topicProperty='" + topicProperty + '\'' +
                ", description='" + description + '\'' +
                ", brokerProps=" + brokerProps +
                ", validValues=" + validValues +
                ", type=" + type +
                '}';
    }

    /**
     * Two definitions are equal only if all five fields match, with lists compared element by
     * element. The getClass check rules out subclasses, which the final class cannot have anyway.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicConfigDef that = (TopicConfigDef) o;
        return Objects.equals(topicProperty, that.topicProperty) &&
                Objects.equals(description, that.description) &&
                Objects.equals(brokerProps, that.brokerProps) &&
                Objects.equals(validValues, that.validValues) &&
                type == that.type;
    }

    /**
     * The hash covers the same five fields as equals, so equal definitions always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(topicProperty, description, brokerProps, validValues, type);
    }

    /**
     * The method returns null, not an empty list, for null input. Otherwise it returns every input
     * entry in its original order. Right after each retention.ms or delete.retention.ms entry it
     * inserts an hour-based copy, so the result has the input size plus one for each such entry.
     * Other entries are copied with no change.
     */
    public static List<KafkaResourceConfigEntry> loadAndGetAdditionalConfigs(Collection<KafkaResourceConfigEntry> configEntries) {
        if (configEntries == null)
            return null;

        // Non-positive values are kept as they are, and positive values are truncated to whole
        // hours. For example, 604800000 becomes 168, 86400000 becomes 24, -1 stays -1, and 1800000
        // becomes 0. A value that is not a valid long makes Long.parseLong throw
        // NumberFormatException, which ends the whole call.
        Function<String, String> valueConverter = t -> {
            if (t == null)
                return null;
            long input = Long.parseLong(t);
            // toHours rounds down, so a positive millisecond value under one hour turns into 0.
            // Converting that 0 back through getOriginalConfigs gives 0 ms, not the original
            // value.
            return String.valueOf(input <= 0 ? input : TimeUnit.MILLISECONDS.toHours(input));
        };

        // This list is new, so the caller's collection is never modified.
        List<KafkaResourceConfigEntry> additionalEntries = new ArrayList<>();
        // Each entry is added before its derived entry, so the hour-based value always sits right
        // after its millisecond source in the result.
        for(KafkaResourceConfigEntry entry : configEntries) {
            additionalEntries.add(entry);
            // cal retention.hours if retention.ms exists
            if (entry.name().equals("retention.ms"))
                additionalEntries.add(getConvertedConfigEntry(TopicConfigDef.RETENTION_HOURS_CONFIG, entry, valueConverter));
            else if (entry.name().equals("delete.retention.ms"))
                // cal delete.retention.hours if delete.retention.ms exists
                additionalEntries.add(getConvertedConfigEntry(TopicConfigDef.DELETE_RETENTION_HOURS_CONFIG, entry, valueConverter));

        }
        return additionalEntries;
    }

    /**
     * This is the inverse of loadAndGetAdditionalConfigs. Keys in hours are replaced by their
     * millisecond names, with values multiplied by 3600000; for example, retention.hours=168
     * becomes retention.ms=604800000. Zero and negative values pass through unchanged. A null
     * input returns null.
     */
    public static Map<String, String> getOriginalConfigs(Map<String, String> topicConfigs) {
        if (topicConfigs == null)
            return null;

        // Like the hour converter above, a null value maps to null and a non-numeric one throws
        // NumberFormatException. TimeUnit.toMillis saturates at Long.MAX_VALUE instead of
        // overflowing for very large hour counts.
        Function<String, String> valueConverter = t -> {
            if (t == null)
                return null;
            long input = Long.parseLong(t);
            return String.valueOf(input <= 0 ? input : TimeUnit.HOURS.toMillis(input));
        };

        // cal retention.ms if retention.hours exists
        Map<String, String> result = new HashMap<>();
        // If the input holds both retention.hours and retention.ms, both write the retention.ms
        // key, and whichever one the input map's iteration visits last wins. The same goes for
        // delete.retention.hours and delete.retention.ms.
        topicConfigs.forEach((k, v) -> {
            if (k.equals(TopicConfigDef.RETENTION_HOURS_CONFIG)) {
                result.put("retention.ms", valueConverter.apply(v));
            } else if (k.equals(TopicConfigDef.DELETE_RETENTION_HOURS_CONFIG)) {
                // cal delete.retention.ms if delete.retention.hours exists
                result.put("delete.retention.ms", valueConverter.apply(v));
            } else
                result.put(k, v);
        });
        // The result is a new HashMap, so its iteration order is not tied to the input map's
        // order.
        return result;
    }

    /**
     * Only the name and the value change. The description, source, sensitivity, read-only flag,
     * synonyms, valid values and type are all copied from the millisecond entry. So the hour-based
     * entry reports the same source and synonyms as its original, and converter exceptions
     * propagate to the caller.
     */
    private static KafkaResourceConfigEntry getConvertedConfigEntry(String outputName, KafkaResourceConfigEntry input, Function<String, String> valueConverter) {
        return new KafkaResourceConfigEntry(outputName, input.description(), valueConverter.apply(input.value()), input.source(), input.isSensitive(), input.isReadOnly(), input.synonyms(), input.validValues(), input.type());
    }


}
