/*
 * Registers the HTTP notifier under the id "http", gives out a new HttpNotifier on each
 * createNotifier call, and publishes one shared config template. The template has three fields:
 * the target URL, checked by a URL validator, and connection and read timeouts, each checked to be
 * positive with a default of 30000 ms. The nested template subclass adds typed accessors that
 * resolve each value from a notifier's config map by field name, which HttpNotifier uses when
 * building its client.
 */
package com.welridor.smm.notifier.http;

import com.welridor.smm.kafka.common.config.ConfigField;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfigTemplate;
import com.welridor.smm.kafka.notification.api.NotifierProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpNotifierProvider implements NotifierProvider {
    public static final String ID = "http";
    public static final String URL = "URL";
    public static final String CONNECTION_TIMEOUT_MS = "ConnectionTimeoutInMilliSecs";
    public static final String READ_TIMEOUT_MS = "ReadTimeoutInMilliSecs";

    /**
     * Built once when the class loads and shared by every notifier this provider creates.
     */
    public static final HttpNotifierConfigTemplate NOTIFIER_CONFIG_TEMPLATE = buildNotifierConfigTemplate();
    private static final Logger LOG = LoggerFactory.getLogger(HttpNotifierProvider.class);

    private static HttpNotifierConfigTemplate buildNotifierConfigTemplate() {
        NotifierConfigTemplate.Entry urlEntry = new NotifierConfigTemplate.Entry(
                                                                new ConfigField(URL, ConfigField.Type.STRING, "URL", true, false, "Target service URL", null),
                                                                ConfigField.URLValidator.instance);

        // 30000 ms is 30 seconds; the same default applies to the read timeout below.
        NotifierConfigTemplate.Entry connectionTimeoutMsEntry = new NotifierConfigTemplate.Entry(
                                                                    new ConfigField(CONNECTION_TIMEOUT_MS, ConfigField.Type.INT, "Connection Timeout(msecs)", false, true, "Connection timeout in milli seconds", 30000),
                                                                    ConfigField.PositiveNumberValidator.instance);

        NotifierConfigTemplate.Entry readTimeoutMsEntry = new NotifierConfigTemplate.Entry(
                                                                new ConfigField(READ_TIMEOUT_MS, ConfigField.Type.INT, "Read Timeout(msecs)", false, true, "Read timeout in milli seconds", 30000),
                                                                ConfigField.PositiveNumberValidator.instance);

        return new HttpNotifierConfigTemplate(Arrays.asList(urlEntry, connectionTimeoutMsEntry, readTimeoutMsEntry));
    }

    public String id() {
        return ID;
    }

    public Notifier createNotifier() {
        // The returned notifier is uninitialized; the caller must pass it a context through init
        // before notify.
        return new HttpNotifier();
    }

    public HttpNotifierConfigTemplate notifierConfigTemplate() {
        return NOTIFIER_CONFIG_TEMPLATE;
    }

    @Override
    public void close() throws Exception {
        LOG.info("Closing HttpNotifierProvider");
    }
    
    /**
     * Each accessor looks up one field by its key constant, so the keys used here must match the
     * ConfigField names above.
     */
    public static class HttpNotifierConfigTemplate extends NotifierConfigTemplate {
        public HttpNotifierConfigTemplate(List<Entry> entries) {
            super(entries);
        }

        public String url(Map<String, Object> config) {
            // The cast assumes the resolved value is a String; a value of another type throws
            // ClassCastException.
            return (String) computeValue(config, URL);
        }

        public Integer connectionTimeOutInMs(Map<String, Object> config) {
            // Resolved values must be Integer; for example a Long 5000L in the map would fail this
            // cast.
            return (Integer) computeValue(config, CONNECTION_TIMEOUT_MS);
        }

        public Integer readTimeOutInMs(Map<String, Object> config) {
            return (Integer) computeValue(config, READ_TIMEOUT_MS);
        }
    }

}
