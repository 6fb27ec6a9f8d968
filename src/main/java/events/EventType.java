/*
 * Maps each kind of server event to its WAMP topic string, and back. EventSubscriber passes
 * getValue() as the topic of an exact-match subscription and as its map key, and the dispatcher
 * receives the constant itself; fromValue turns a received topic string into the matching
 * constant.
 */
package events;

public enum EventType {
    CALL_NEW("com.norvivio.smartmex.events.call.new"),
    CALL_UPDATED("com.norvivio.smartmex.events.call.updated"),
    CALL_COMPLETED("com.norvivio.smartmex.events.call.completed"),
    FAX_NEW("com.norvivio.smartmex.events.fax.new"),
    FAX_ARCHIVED("com.norvivio.smartmex.events.fax.archived"),
    CALL_PICKUP_NEW("com.norvivio.smartmex.events.call.pickup.new"),
    CALL_PICKUP_COMPLETED("com.norvivio.smartmex.events.call.pickup.completed"),
    CALL_PICKUP_FAILED("com.norvivio.smartmex.events.call.pickup.failed"),
    CONTACT_NEW("com.norvivio.smartmex.events.contacts.contact.new"),
    CONTACT_UPDATED("com.norvivio.smartmex.events.contacts.contact.updated"),
    CONTACT_DELETED("com.norvivio.smartmex.events.contacts.contact.deleted"),
    CONTACT_PRESENCE_UPDATED("com.norvivio.smartmex.events.contacts.presence.updated"),
    CONTACT_HISTORY_NEW("com.norvivio.smartmex.events.contacts.history.new"),
    VOICEMAIL_NEW("com.norvivio.smartmex.events.voicemail.new"),
    VOICEMAIL_ARCHIVED("com.norvivio.smartmex.events.voicemail.archived"),
    RECORDING_NEW("com.norvivio.smartmex.events.recording.new"),
    RECORDING_ARCHIVED("com.norvivio.smartmex.events.recording.archived"),
    OUTBOUND_LIST_UPDATED("com.norvivio.smartmex.events.user.settings.callerid_list.updated"),
    GROUPS_UPDATED("com.norvivio.smartmex.events.groups.updated"),
    AVAILABLE_FUNCTIONS_UPDATED("com.norvivio.smartmex.events.user_settings.available_functions.updated"),
    ORIGINATION_REQUEST("com.norvivio.smartmex.events.origination.request"),
    TRANSFER_NEW("com.norvivio.smartmex.events.call.transfer.new"),
    TRANSFER_UPDATED("com.norvivio.smartmex.events.call.transfer.updated"),
    TRANSFER_COMPLETED("com.norvivio.smartmex.events.call.transfer.completed"),
    TRANSFER_FAILED("com.norvivio.smartmex.events.call.transfer.failed"),
    TRANSFER_CANCELED("com.norvivio.smartmex.events.call.transfer.canceled"),
    LOST_CALL_NEW("com.norvivio.smartmex.events.live.lost_call.new"),
    LOST_CALL_REMOVE("com.norvivio.smartmex.events.live.lost_call.remove");

    /**
     * The full topic name; it must match the server's topic exactly, because subscriptions are
     * made with SubscriptionFlags.Exact.
     */
    private final String value;

    EventType(String str) {
        this.value = str;
    }

    /**
     * Linear scan over values() comparing with equals, so it returns the first constant whose
     * topic matches, and passing CALL_NEW's own value string gives CALL_NEW. An unknown string or
     * null returns null rather than throwing, since equals(null) is false for every value, so
     * callers must check for null.
     */
    public static EventType fromValue(String str) {
        for (EventType eventType : values()) {
            if (eventType.getValue().equals(str)) {
                return eventType;
            }
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }
}
