/*
 * Runs DummyMessageSystem through reading a default, writing and reading back, a saved command, a
 * rejected command, and a request after close.
 */
package ru.cymebex.cooler.controller.API;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageSystemTest
{
	/**
	 * Waits for the reply and asserts completion, so the assertions that follow see a final state
	 * rather than one still pending.
	 */
	private static Operation finished(Operation operation)
	{
		operation.waitForReturn();
		assertTrue(operation.isComplete());
		return operation;
	}
	
	@Test
	void operationsOnTheSimulatedBoard() throws MessageException
	{
		MessageSystem system = new DummyMessageSystem();
		Operation read = finished(system.getValue(DataType.START_TEMP));
		assertTrue(read.isSuccessful());
		// 25 is the simulated board's START_TEMP, the same value the console bar shows in
		// ConsoleAppTest.
		assertEquals(25, read.getValue());
		
		// The board answers no write to NONE, and the reply to another field's write does not count.
		Operation unanswered = system.setValue(DataType.NONE, (byte) 1);
		assertTrue(finished(system.setValue(DataType.STOP_TEMP, (byte) 33)).isSuccessful());
		assertFalse(unanswered.isSuccessful());
		unanswered.interrupt();
		Operation readBack = finished(system.getValue(DataType.STOP_TEMP));
		assertTrue(readBack.isSuccessful());
		assertEquals(33, readBack.getValue());
		
		assertTrue(finished(system.sendCommand(ActionType.SAVE)).isSuccessful());
		// READ is not a command, so sendCommand throws at once instead of returning a failed
		// operation.
		assertThrows(UnsupportedOperationException.class, () -> system.sendCommand(ActionType.READ));
		
		system.close();
		// After close, a request still completes, since finished passes, but unsuccessfully rather
		// than hanging.
		assertFalse(finished(system.getValue(DataType.START_TEMP)).isSuccessful());
	}
}
