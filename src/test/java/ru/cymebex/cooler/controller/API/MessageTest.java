/*
 * Checks that a frame survives toBytes and parsing, that changing any single byte makes it
 * invalid, and that arrays of 3 or 5 bytes are rejected.
 */
package ru.cymebex.cooler.controller.API;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageTest
{
	@Test
	void frameRoundTripAndChecksum()
	{
		Message message = new Message(ActionType.WRITE, DataType.MAX_LEVEL, (byte) 200);
		// Validated before toBytes, as every sender in these files does, so the parsed copy is
		// expected to pass isValid.
		message.validate();
		byte[] frame = message.toBytes();
		Message parsed = new Message(frame);
		assertTrue(parsed.isValid());
		assertEquals(ActionType.WRITE, parsed.getActionType());
		assertEquals(DataType.MAX_LEVEL, parsed.getDataType());
		assertEquals((byte) 200, parsed.getValue());
		assertArrayEquals(frame, parsed.toBytes());
		
		for(int i = 0; i < frame.length; i++)
		{
			byte[] changed = frame.clone();
			// Incrementing wraps 127 to -128, so each position really changes, whatever its value.
			changed[i]++;
			assertFalse(new Message(changed).isValid(), "byte " + i + " changed");
		}
		// Lengths 3 and 5 bracket the 4-byte frame on both sides.
		assertThrows(RuntimeException.class, () -> new Message(new byte[3]));
		assertThrows(RuntimeException.class, () -> new Message(new byte[5]));
	}
}
