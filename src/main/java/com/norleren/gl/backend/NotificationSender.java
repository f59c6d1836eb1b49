package com.norleren.gl.backend;

import com.norleren.gl.model.Geozone;

/**
 * Outgoing message contract. The second form also carries a Geozone.
 */
public interface NotificationSender {
    void sendMessage(String str);

    void sendMessageTo(String str, Geozone geozone);
}
