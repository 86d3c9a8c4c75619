/*
 * Contract for a notification sender: it exposes an id and its configuration, is initialised once
 * from a context, receives notify once per alert, and is closed.
 */
package com.welridor.smm.kafka.notification.api;

public interface Notifier extends AutoCloseable {

    Long id();

    NotifierConfiguration config();

    void init(NotifierContext<? extends NotifierConfigTemplate> notifierContext);

    void notify(AlertNotificationContext alertNotificationContext);

    @Override
    void close() throws Exception;

}
