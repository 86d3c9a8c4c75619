/*
 * Sends alert notifications as HTML email through JavaMail. init reads the email settings through
 * EmailNotifierProvider.EmailNotifierConfigTemplate, builds one Session and connects a Transport
 * up front. Each notify call then builds a MIME message with an escaped HTML body and sends it on
 * that shared transport, reconnecting first if the connection dropped. Calls must go init, then
 * any number of notify, then close, since id and notify rely on the state that init sets. Mail
 * errors are logged rather than thrown.
 */
package com.welridor.smm.notifier.email;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.html.HtmlEscapers;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfigTemplate;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierContext;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailNotifier implements Notifier {
    private static final Logger LOG = LoggerFactory.getLogger(EmailNotifier.class);

    /**
     * Set once by init and read by id() and config(), so calling id() before init throws
     * NullPointerException.
     */
    private NotifierConfiguration configuration;
    private final AtomicBoolean initialized = new AtomicBoolean();
    private String fromAddress;
    /**
     * Raw recipient string from the 'to' setting; notify hands it to setRecipients, which parses
     * it as a comma-separated address list.
     */
    private String toAddresses;
    private Session session;
    private Transport transport;

    // Package private; instances are created through EmailNotifierProvider
    EmailNotifier() {

    }

    @Override
    public Long id() {
        return configuration.id();
    }

    @Override
    public NotifierConfiguration config() {
        return configuration;
    }

    @Override
    public void init(NotifierContext<? extends NotifierConfigTemplate> notifierContext) {
        // The flag flips before the checks below, so a call that fails here still counts, and a
        // second call throws IllegalStateException.
        if (initialized.compareAndSet(false, true)) {
            configuration = notifierContext.notifierConfiguration();
            Objects.requireNonNull(configuration, "configuration can not be null");
            Objects.requireNonNull(configuration.id(), "configuration.id() can not be null");
            // The cast assumes the context carries the template from EmailNotifierProvider; any
            // other template type throws ClassCastException.
            initEmailSession((EmailNotifierProvider.EmailNotifierConfigTemplate)notifierContext.notifierConfigTemplate(), configuration.config());
            // Connects eagerly so a bad host or bad credentials show up in the log at init; the
            // returned transport is not needed here.
            getEmailTransport();
        } else {
            throw new IllegalStateException("This notifier is already initialized");
        }
    }

    private void initEmailSession(EmailNotifierProvider.EmailNotifierConfigTemplate configTemplate, Map<String, Object> config) {
        fromAddress = configTemplate.getFromAddress(config);
        toAddresses = configTemplate.getToAddresses(config);
        String username = configTemplate.getUsername(config);
        String password = configTemplate.getPassword(config);

        // Supplies the configured credentials whenever the session needs to authenticate.
        Authenticator authenticator = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return  new PasswordAuthentication(username, password);
            }
        };

        Properties props = configTemplate.getSessionProps(config);
        LOG.debug("Email session props : {}", props);

        // Session.getInstance creates a new session rather than the shared default one, so each
        // notifier keeps its own properties.
        session = Session.getInstance(props, authenticator);
        session.setDebug(configTemplate.isDebugEnabled(config));

        LOG.debug("Email session : {}", session);
    }

    private Transport getEmailTransport() {
        try {
            // The no-argument getTransport picks the protocol from the mail.transport.protocol
            // property set by getSessionProps.
            if(transport == null) {
                transport = session.getTransport();
            }
            if(!transport.isConnected()){
                transport.connect();
                LOG.debug("Email transport {}", transport);
            }
        } catch (MessagingException ex) {
            LOG.error("Error while initialising email notifier", ex);
        }
        return transport;
    }

    @VisibleForTesting
    void setEmailTransport(Transport transport) {
        this.transport = transport;
    }

    @Override
    public void notify(AlertNotificationContext alertNotificationContext) {
        try {
            MimeMessage mimeMessage = new MimeMessage(session);
            mimeMessage.setFrom(new InternetAddress(fromAddress));

            mimeMessage.setRecipients(Message.RecipientType.TO, toAddresses);

            String subject = generateSubject(alertNotificationContext);
            mimeMessage.setSubject(subject, "UTF-8");

            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            String message = generateMessage(alertNotificationContext);
            mimeBodyPart.setContent(message, "text/html; charset=UTF-8");

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(mimeBodyPart);
            mimeMessage.setContent(multipart);

            // Send message
            getEmailTransport().sendMessage(mimeMessage, mimeMessage.getAllRecipients());
        } catch (MessagingException e) {
            // A failed send is logged and dropped; the alert is not retried here.
            LOG.error("Error while notifying context : {}", alertNotificationContext, e);
        }
    }

    private String generateSubject(AlertNotificationContext alertNotificationContext) {
        StringBuilder sb = new StringBuilder();
        sb.append("Alert with name: '").append(alertNotificationContext.alertName());
        // The header value must be a String or the cast throws, and a missing header is appended
        // as the text null. For example, alert DiskFull on cluster c1 gives: Alert with name:
        // 'DiskFull' on cluster: 'c1'.
        String clusterId = (String)alertNotificationContext.headers().get("cluster.id");
        sb.append("' on cluster: '").append(clusterId).append("'");
        return sb.toString();
    }

    private static String generateMessage(AlertNotificationContext context) {
        // Text fields that can hold arbitrary content go through escape before being placed in
        // HTML, while the id and timestamps are appended raw. Each timestamp is shown twice, as a
        // Date string in the JVM's default time zone and as the raw millisecond number.
        return "Notification id: " + context.id() + ",<br>"
                + "  Root resource name: " + escape(context.rootResource().name()) + ",<br>"
                + " Root resource type: " + escape(context.rootResource().type().toString()) + ",<br>"
                + " Created timestamp: " + new Date(context.createTimestamp())
                + " : " + context.createTimestamp() + ",<br>"
                + " Last updated timestamp: " + new Date(context.updateTimestamp())
                + " : " + context.updateTimestamp() + ","
                + " <br>"
                + " State: " + escape(context.state().name()) + ",<br><br>"
                + "<b>Message:</b><br>"
                + escape(context.payload());
    }

    private static String escape(String str) {
        // Guava's HTML escaper replaces characters such as <, >, & and quotes with entities, so a
        // payload containing <b> shows as literal text.
        return HtmlEscapers.htmlEscaper().escape(str);
    }

    @Override
    public void close() {
        // The transport is the only held connection, since a JavaMail Session has no close method;
        // null means no transport was ever created.
        if(transport != null) {
            try {
                transport.close();
            } catch (MessagingException ex) {
                LOG.error("Error while closing the transport service", ex);
            }
        }
    }
}
