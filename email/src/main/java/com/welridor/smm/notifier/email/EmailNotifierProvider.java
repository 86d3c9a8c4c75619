/*
 * Supplies email notifiers and describes the settings they accept. A single
 * EmailNotifierConfigTemplate, built once when the class loads, lists eleven config fields with
 * their defaults and validators. The same template object then reads a notifier's config map,
 * giving EmailNotifier its addresses, credentials and JavaMail session properties. createNotifier
 * only constructs an empty EmailNotifier, and the caller must still pass it a context through
 * init.
 */
package com.welridor.smm.notifier.email;

import com.welridor.smm.kafka.common.config.ConfigField;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfigTemplate;
import com.welridor.smm.kafka.notification.api.NotifierProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailNotifierProvider implements NotifierProvider {
    private static final Logger LOG = LoggerFactory.getLogger(EmailNotifierProvider.class);

    /**
     * Key under which this provider is identified; the PROP_ constants below are the keys of a
     * notifier's config map.
     */
    public static final String ID = "email";
    public static final String PROP_FROM = "from";
    public static final String PROP_TO = "to";
    public static final String PROP_USERNAME = "username";
    public static final String PROP_PASSWORD = "password";
    public static final String PROP_HOST = "host";
    public static final String PROP_PORT = "port";
    public static final String PROP_SSL = "ssl";
    public static final String PROP_STARTTLS = "starttls";
    public static final String PROP_DEBUG = "debug";
    public static final String PROP_PROTOCOL = "protocol";
    public static final String PROP_AUTH = "auth";

    /**
     * Standard JavaMail session property names that getSessionProps fills from the PROP_ values.
     */
    private static final String SMTP_HOST = "mail.smtp.host";
    private static final String SMTP_PORT = "mail.smtp.port";
    private static final String SMTP_AUTH = "mail.smtp.auth";
    private static final String SMTP_SSL_ENABLE = "mail.smtp.ssl.enable";
    private static final String SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable";
    private static final String SMTP_SOCKET_FACTORY_CLASS = "mail.smtp.socketFactory.class";
    private static final String MAIL_TRANSPORT_PROTOCOL = "mail.transport.protocol";

    /**
     * Built during class initialisation and shared by every caller of notifierConfigTemplate.
     */
    public static final EmailNotifierConfigTemplate NOTIFIER_CONFIG_TEMPLATE = buildNotifierConfigTemplate();

    private static EmailNotifierConfigTemplate buildNotifierConfigTemplate() {

        // Each Entry pairs a ConfigField, which carries the key, value type, boolean flags and a
        // default, with a validator for the supplied value; to, username and password have a null
        // default.
        NotifierConfigTemplate.Entry fromEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_FROM, ConfigField.Type.STRING, "From address", false, false
                        , "From address", "admin@localhost"), ConfigField.NonEmptyStringValidator.instance);
        NotifierConfigTemplate.Entry toEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_TO, ConfigField.Type.STRING, "To address", true, false
                        , "To address", null), ConfigField.NonEmptyStringValidator.instance);
        NotifierConfigTemplate.Entry usernameEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_USERNAME, ConfigField.Type.STRING, "Username", true, false
                        , "Name of the user", null), ConfigField.NonEmptyStringValidator.instance);
        NotifierConfigTemplate.Entry passwordEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_PASSWORD, ConfigField.Type.STRING, "Password", true, false, true
                        , "password", null), ConfigField.NonEmptyStringValidator.instance);
        NotifierConfigTemplate.Entry hostEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_HOST, ConfigField.Type.STRING, "SMTP Hostname", false, true
                        , "SMTP Hostname", "localhost"), ConfigField.NonEmptyStringValidator.instance);
        // Port is the only INT field and defaults to 25; getSessionProps later turns it into the
        // string "25".
        NotifierConfigTemplate.Entry portEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_PORT, ConfigField.Type.INT, "SMTP Port", false, true
                        , "SMTP Port", 25), ConfigField.PositiveNumberValidator.instance);
        NotifierConfigTemplate.Entry sslEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_SSL, ConfigField.Type.BOOLEAN, "Enable SSL", false, true
                        , "Enable SSL", false), ConfigField.BooleanValidator.instance);
        NotifierConfigTemplate.Entry startTlsEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_STARTTLS, ConfigField.Type.BOOLEAN, "Enable StartTls", false
                        , true, "Enable StartTls", false), ConfigField.BooleanValidator.instance);
        NotifierConfigTemplate.Entry debugEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_DEBUG, ConfigField.Type.BOOLEAN, "Enable Debug", false, true
                        , "Enable Debug", false), ConfigField.BooleanValidator.instance);
        NotifierConfigTemplate.Entry protocolEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_PROTOCOL, ConfigField.Type.STRING, "Protocol", false, true
                        , "protocol", "smtp"), ConfigField.NonEmptyStringValidator.instance);
        NotifierConfigTemplate.Entry authEntry = new NotifierConfigTemplate.Entry(
                new ConfigField(PROP_AUTH, ConfigField.Type.BOOLEAN, "Enable Auth", false, true
                        , "Enable Auth", false), ConfigField.BooleanValidator.instance);

        // The eleven entries together form the template that every getter below reads through
        // computeValue.
        return new EmailNotifierConfigTemplate(
                Arrays.asList(fromEntry, toEntry, usernameEntry, passwordEntry,
                hostEntry, portEntry, sslEntry, startTlsEntry, debugEntry, protocolEntry, authEntry));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Notifier createNotifier() {
        // Each call returns a fresh, uninitialised notifier, so notifiers share no mail session or
        // transport.
        return new EmailNotifier();
    }

    @Override
    public EmailNotifierConfigTemplate notifierConfigTemplate() {
        return NOTIFIER_CONFIG_TEMPLATE;
    }

    @Override
    public void close() {
        // The provider holds no resources of its own; each notifier closes its own transport.
        LOG.info("Closing the Email Notification Provider");
    }

    public static class EmailNotifierConfigTemplate extends NotifierConfigTemplate {

        public EmailNotifierConfigTemplate(List<Entry> entries) {
            super(entries);
        }

        /**
         * Builds the JavaMail properties for EmailNotifier's session from the values computeValue
         * yields for each key.
         */
        public Properties getSessionProps(Map<String, Object> config) {
            Properties props = new Properties();
            // Every value is stored as a String because Properties.getProperty, which JavaMail
            // uses to read settings, returns null for non-String values; port 25 becomes "25" and
            // auth false becomes "false". A null value would throw NullPointerException at
            // toString.
            props.put(SMTP_HOST, computeValue(config, PROP_HOST).toString());
            props.put(SMTP_PORT, computeValue(config, PROP_PORT).toString());
            props.put(SMTP_AUTH, computeValue(config, PROP_AUTH).toString());
            props.put(SMTP_STARTTLS_ENABLE, computeValue(config, PROP_STARTTLS).toString());
            // mail.transport.protocol decides which transport the no-argument Session.getTransport
            // in EmailNotifier returns, and the mail.smtp.* keys here are the ones JavaMail's smtp
            // transport reads.
            props.put(MAIL_TRANSPORT_PROTOCOL, computeValue(config, PROP_PROTOCOL).toString());
            // The value is cast rather than converted with toString, since the flag is also needed
            // as a boolean for the check below.
            Boolean isSSLEnabled = (Boolean)computeValue(config, PROP_SSL);
            props.put(SMTP_SSL_ENABLE, isSSLEnabled.toString());
            // With ssl=true, for example, the props get mail.smtp.ssl.enable="true" plus the
            // SSLSocketFactory class name; with ssl=false no socket factory key is added.
            if (isSSLEnabled) {
                props.put(SMTP_SOCKET_FACTORY_CLASS, SSLSocketFactory.class.getName());
            }
            return props;
        }

        /**
         * These getters cast the computed value to the field's type, so a value of another type
         * throws ClassCastException.
         */
        public String getFromAddress(Map<String, Object> config) {
            return (String) computeValue(config, PROP_FROM);
        }

        public String getToAddresses(Map<String, Object> config) {
            return (String) computeValue(config, PROP_TO);
        }

        public String getUsername(Map<String, Object> config) {
            return (String) computeValue(config, PROP_USERNAME);
        }

        public String getPassword(Map<String, Object> config) {
            return (String) computeValue(config, PROP_PASSWORD);
        }

        public boolean isDebugEnabled(Map<String, Object> config) {
            // Unboxing the Boolean means a null value throws NullPointerException rather than
            // reading as false.
            return (Boolean) computeValue(config, PROP_DEBUG);
        }
    }
}
