/*
 * Maps message field codes to the byte carried as the second byte of each protocol frame.
 */
package ru.cymebex.cooler.controller.API;

/**
 * Поля сообщения
 */
public enum DataType
{
	NONE(0),
	TEMP(1),
	LEVEL(2),
	START_TEMP(3),
	STOP_TEMP(4),
	MAX_TEMP(5),
	MIN_LEVEL(6),
	MAX_LEVEL(7),
	/**
	 * 597 is masked to one byte, 85; any byte that matches no constant also decodes to UNKNOWN.
	 */
	UNKNOWN(597);
	private final byte value;
	
	DataType(int value)
	{
		this.value = (byte) (value & 0xFF);
	}
	
	public static DataType getByValue(byte value)
	{
		for(DataType type : values())
			if(type.value == value)
				return type;
		return UNKNOWN;
	}
	
	public byte getValue()
	{
		return value;
	}
}
