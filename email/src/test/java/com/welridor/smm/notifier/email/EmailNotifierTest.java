/*
 * Drives the email notifier end to end against an in-process SMTP server on the loopback address
 * and a port the OS picks, keeping each delivered message as a parsed MimeMessage. The test builds
 * a configuration, validates it through the provider, creates and inits the notifier, sends two
 * alerts and closes it. It then checks the message count and the subject, sender, recipient and
 * HTML body of the first mail.
 */
package com.welridor.smm.notifier.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierContext;
import com.welridor.smm.kafka.notification.api.Resource;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;

class EmailNotifierTest {

    @Test
    void sendsOneHtmlMailPerNotification() throws Exception {
        // Copy-on-write list because the SMTP handler runs on server threads while the test thread
        // reads the list.
        List<MimeMessage> received = new CopyOnWriteArrayList<>();
        // A bare Session used only to parse received bytes into messages.
        Session parser = Session.getInstance(new Properties());
        // Port 0 lets the OS pick a free port, which is read back with getPortAllocated.
        SMTPServer server = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> {
                    try {
                        received.add(new MimeMessage(parser, new ByteArrayInputStream(data)));
                    } catch (Exception e) {
                        // Rethrows any parse failure unchecked, so a bad message does not pass
                        // unnoticed.
                        throw new IllegalStateException(e);
                    }
                }).build();
        server.start();
        try {
            // A mutable copy of the immutable Map.of; the port goes in as an Integer, and no
            // sender address is configured.
            Map<String, Object> config = new HashMap<>(Map.of("to", "ops@example.com", "username", "smm", "password", "secret",
                    "host", "127.0.0.1", "port", server.getPortAllocated()));
            NotifierConfiguration configuration = new NotifierConfiguration(7L, EmailNotifierProvider.ID, "mail", null, config);
            EmailNotifierProvider provider = new EmailNotifierProvider();
            provider.validateNotifier(configuration);
            Notifier notifier = provider.createNotifier();
            notifier.init(new NotifierContext<>(configuration, provider.notifierConfigTemplate()));

            Resource topic = new Resource(ResourceType.TOPIC, "orders");
            // Two payloads should give two mails; only the first, "lag > 100", is inspected below.
            for (String payload : List.of("lag > 100", "lag < 10")) {
                notifier.notify(new AlertNotificationContext(payload, Map.of("cluster.id", "prod"), 3L, "consumer lag",
                        List.of(7L), topic, List.of(topic), 1_700_000_000_000L));
            }
            notifier.close();

            // Two mails show that each notify call sends its own message.
            assertEquals(2, received.size());
            MimeMessage mail = received.get(0);
            assertEquals("Alert with name: 'consumer lag' on cluster: 'prod'", mail.getSubject());
            // No sender is in the configuration, so this checks the From address the notifier
            // falls back to.
            assertEquals(new InternetAddress("admin@localhost"), mail.getFrom()[0]);
            assertEquals(new InternetAddress("ops@example.com"), mail.getAllRecipients()[0]);
            MimeMultipart body = (MimeMultipart) mail.getContent();
            assertTrue(body.getBodyPart(0).getContentType().startsWith("text/html"));
            String html = (String) body.getBodyPart(0).getContent();
            assertTrue(html.contains("Root resource name: orders,<br>"), html);
            // The payload's > arrives escaped as &gt;, and State is expected as RAISED though the
            // test never sets a state.
            assertTrue(html.contains("State: RAISED,<br><br><b>Message:</b><br>lag &gt; 100"), html);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
