/*
 * A checked exception for message system failures, with a text and optionally the cause.
 */
package ru.cymebex.cooler.controller.API;

/**
 * Исключение системы сообщений
 */
public class MessageException extends Exception
{
	public MessageException(String message)
	{
		super(message);
	}
	
	public MessageException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
