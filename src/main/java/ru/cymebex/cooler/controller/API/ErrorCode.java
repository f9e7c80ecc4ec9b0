/*
 * Maps the error codes carried in the value byte of ERROR frames to constants, falling back to
 * UNKNOWN.
 */
package ru.cymebex.cooler.controller.API;

/**
 * Коды ошибок
 */
public enum ErrorCode
{
	ERR_UNSUPPORTED_OPERATION(0),
	ERR_UNKNOWN_DATA_TYPE(1),
	ERR_UNKNOWN_ACTION_TYPE(2),
	ERR_INVALID_CHECKSUM(3),
	UNKNOWN(597);
	private final byte value;
	
	ErrorCode(int value)
	{
		this.value = (byte) (value & 0xFF);
	}
	
	public static ErrorCode getByValue(byte value)
	{
		// Linear scan in declaration order; UNKNOWN stores 597 masked to 85, so byte 85 matches it
		// directly.
		for(ErrorCode type : values())
			if(type.value == value)
				return type;
		return UNKNOWN;
	}
	
	public byte getValue()
	{
		return value;
	}
}
