/*
 * Maps each message action to a one-byte code and back, with UNKNOWN returned for any unmatched
 * code.
 */
package ru.cymebex.cooler.controller.API;

/**
 * Типы действий сообщения
 */
public enum ActionType
{
	READ(0),
	WRITE(1),
	SAVE(2),
	REBOOT(3),
	PING(4),
	ERROR(5),
	UNKNOWN(597);
	private final byte value;
	
	ActionType(int value)
	{
		// Keeps only the low 8 bits, so UNKNOWN's 597 is stored as 85 and getByValue(85) returns
		// UNKNOWN.
		this.value = (byte) (value & 0xFF);
	}
	
	public static ActionType getByValue(byte value)
	{
		for(ActionType type : values())
			if(type.value == value)
				return type;
		return UNKNOWN;
	}
	
	public byte getValue()
	{
		return value;
	}
}
