/*
 * Checks the JSON form of RCCommand and RCResponse by round trips and by parsing literal strings,
 * pinning down field order, number types and the cases with no data and empty input.
 */
package com.github.telrilix.rccarclient.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The JSON that goes to the car and comes back from it.
 */
public class MessagesTest {
    @Test
    public void commandGoesOutAsJsonAndReadsBack() {
        RCCommand command = new RCCommand("horn");
        command.putData("value", "<start>");
        // An exact string compare, so it also fixes the key order: data comes before cmd.
        assertEquals("{\"data\":{\"value\":\"<start>\"},\"cmd\":\"horn\"}", command.getJson());

        RCCommand read = RCCommand.newInstanceFromJson("{\"data\":{\"value\":2},\"cmd\":\"move\"}");
        assertEquals("move", read.getCommand());
        // Numbers read back as Double: 2 in the JSON compares equal only to 2.0.
        assertEquals(2.0, read.getData("value"));
    }

    @Test
    public void responseReadsTheCarsAnswer() {
        RCResponse response = new RCResponse("discover");
        response.putData("name", "Red car");
        RCResponse read = RCResponse.newInstanceFromJson(response.getJson());
        assertEquals("discover", read.getCommand());
        assertEquals("Red car", read.getData("name"));

        // A response names its command under "request", not "cmd".
        assertEquals(5050.0, RCResponse.newInstanceFromJson("{\"request\":\"discover\",\"data\":{\"port\":5050}}").getData("port"));
        // With no data key the data field stays null, which is why serverFound checks it.
        assertNull(RCResponse.newInstanceFromJson("{\"request\":\"discover\"}").data);
        // Empty input gives null rather than throwing.
        assertNull(RCResponse.newInstanceFromJson(""));
    }
}
