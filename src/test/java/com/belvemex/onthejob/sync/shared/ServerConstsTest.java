/*
 * Checks that a map of ServerConsts.Sender entries survives packSenders followed by unpackSenders
 * with its isMe flag, setup uuid, last transaction id and contact id intact, and that packing an
 * empty map gives null while unpacking null gives an empty map.
 */
package com.belvemex.onthejob.sync.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import org.junit.Test;

/** The packing rules of the sync protocol's sender lists. */
public class ServerConstsTest {
    @Test
    public void sendersSurviveAPackAndUnpack() {
        ServerConsts.Sender me = ServerConsts.Sender.newSenderByServer("Me@Example.com", "uuid-1", 42);
        me.isMe = true;
        ServerConsts.Sender other = ServerConsts.Sender.newSenderByServer("other@example.com", null, 7);
        other.clientContactId = 12;
        LinkedHashMap<String, ServerConsts.Sender> list = new LinkedHashMap<>();
        list.put(me.email, me);
        list.put(other.email, other);

        // The packed form goes straight back into unpackSenders, so the test pins down only the
        // round trip, not the packed text itself.
        LinkedHashMap<String, ServerConsts.Sender> back =
                ServerConsts.Sender.unpackSenders(ServerConsts.Sender.packSenders(list));

        assertEquals(2, back.size());
        ServerConsts.Sender me2 = back.get("me@example.com");
        assertTrue(me2.isMe);
        assertEquals("uuid-1", me2.serverSetupUuid);
        assertEquals(42, me2.serverLastTransId);
        ServerConsts.Sender other2 = back.get("other@example.com");
        assertFalse(other2.isMe);
        assertNull(other2.serverSetupUuid);
        assertEquals(12, other2.clientContactId);
    }

    @Test
    public void emptyListsPackToNothing() {
        assertNull(ServerConsts.Sender.packSenders(new LinkedHashMap<>()));
        assertTrue(ServerConsts.Sender.unpackSenders(null).isEmpty());
    }
}
