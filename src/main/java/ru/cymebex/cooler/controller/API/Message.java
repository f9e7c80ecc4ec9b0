/*
 * Holds one four-byte protocol frame (action, field, value and checksum), built either by decoding
 * received bytes or from typed parts before sending. validate stamps the checksum, and isValid
 * recomputes it to check a received frame.
 */
package ru.cymebex.cooler.controller.API;

/**
 * Класс, описывающий структуру сообщения протокола.
 */
public final class Message
{
	private ActionType actionType;
	private DataType dataType;
	private byte value;
	private byte checksum;
	
	/**
	 * Создание сообщения протокола из байтового массива.
	 * Размер сообщения - ровно 4 байта.
	 *
	 * @param bytes Байты сообщения
	 */
	public Message(byte[] bytes)
	{
		// Received frames must be exactly four bytes; codes that match no constant decode to
		// UNKNOWN.
		if(bytes.length != 4)
			throw new RuntimeException("Invalid data size");
		this.actionType = ActionType.getByValue(bytes[0]);
		this.dataType = DataType.getByValue(bytes[1]);
		this.value = bytes[2];
		this.checksum = bytes[3];
	}
	
	public Message(ActionType actionType, DataType dataType, byte value)
	{
		this.actionType = actionType;
		this.dataType = dataType;
		this.value = value;
		this.checksum = 0;
	}
	
	public Message(ActionType actionType, DataType dataType)
	{
		this.actionType = actionType;
		this.dataType = dataType;
		this.value = 0;
		this.checksum = 0;
	}
	
	/**
	 * dataType stays null here, and calcChecksum and toBytes dereference it, so set it before
	 * calling validate, isValid or toBytes.
	 */
	public Message(ActionType type)
	{
		this.actionType = type;
		this.value = 0;
		this.checksum = 0;
	}
	
	public DataType getDataType()
	{
		return dataType;
	}
	
	public void setDataType(DataType dataType)
	{
		this.dataType = dataType;
	}
	
	@Override
	public String toString()
	{
		return "Message{" +
				"actionType=" + actionType +
				", dataType=" + dataType +
				", value=" + Byte.toUnsignedInt(value) +
				'}';
	}
	
	public ActionType getActionType()
	{
		return actionType;
	}
	
	public void setActionType(ActionType actionType)
	{
		this.actionType = actionType;
	}
	
	public byte getValue()
	{
		return value;
	}
	
	public void setValue(byte value)
	{
		this.value = value;
	}
	
	public byte getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(byte checksum)
	{
		this.checksum = checksum;
	}
	
	public void validate()
	{
		checksum = calcChecksum();
	}
	
	public boolean isValid()
	{
		return checksum == calcChecksum();
	}
	
	private byte calcChecksum()
	{
		// The sum is computed as an int and then cut to its low byte; value counts 43 times in
		// all. Example: action byte 1, TEMP (1) and value 2 give 23+84+5+18+2 = 132, stored as
		// byte -124.
		return (byte) ((actionType.getValue() * 0x17) + (value * 0x2A) + (0x05 * dataType.getValue()) +
				0x12 + value);
	}
	
	public byte[] toBytes()
	{
		return new byte[]{actionType.getValue(), dataType.getValue(), value, checksum};
	}
}
