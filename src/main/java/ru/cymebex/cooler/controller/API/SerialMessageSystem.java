/*
 * Runs the protocol over a serial port at 9600 baud. A reader thread waits for whole four-byte
 * frames and passes valid ones to OnMessageReceived. After ten invalid frames it drains the input
 * to resynchronise.
 */
package ru.cymebex.cooler.controller.API;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.cymebex.cooler.controller.Application;

public final class SerialMessageSystem extends MessageSystem
{
	private final SerialPort port;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final Thread readingThread;
	
	public SerialMessageSystem(SerialPort port) throws MessageException
	{
		super();
		this.port = port;
		// Failing to open the port aborts construction with MessageException before any thread
		// starts.
		if(!port.openPort())
			throw new MessageException("Failed to open serial port");
		port.setBaudRate(9600);
		inputStream = port.getInputStream();
		outputStream = port.getOutputStream();
		readingThread = new Thread(() ->
		{
			// Counts invalid frames since the last drain; valid frames do not reset it.
			int errors = 0;
			while(!Thread.interrupted())
			{
				Message message;
				try
				{
					// Waits until a full frame's four bytes are available before reading one.
					if(inputStream.available() < 4)
					{
						try
						{
							Thread.sleep(100);
						} catch(InterruptedException e)
						{
							return;
						}
						continue;
					}
					message = readMessage();
				} catch(MessageException | IOException e)
				{
					// A read error ends the loop and reaches alive = false, after which new
					// operations complete at once without success.
					break;
				}
				if(message.isValid())
				{
					if(Application.DEBUG && message.getActionType() != ActionType.ERROR)
						System.out.println("<<< Message received: " + message);
					OnMessageReceived(message);
				} else
				{
					System.err.println("Invalid message received: " + message);
					errors++;
					if(errors >= 10)
					{
						errors = 0;
						System.err.println("Too many errors. Cleaning stream buffer...");
						try
						{
							while(inputStream.available() > 0)
								inputStream.read();
						} catch(IOException e)
						{
							break;
						}
					}
				}
				try
				{
					// Paces reading to at most one frame per 100 ms.
					Thread.sleep(100);
				} catch(InterruptedException e)
				{
					return;
				}
			}
			alive = false;
		});
		readingThread.start();
	}
	
	/**
	 * Synchronized so that frames from concurrent operation threads are written one at a time
	 * rather than interleaved; the checksum is stamped before writing.
	 */
	@Override
	public synchronized void sendMessage(Message message)
	{
		message.validate();
		if(Application.DEBUG)
			System.out.println(">>> Message sent: " + message);
		try
		{
			outputStream.write(message.toBytes());
		} catch(IOException e)
		{
			System.err.println("Failed to send message: " + message);
			e.printStackTrace(System.err);
		}
	}
	
	private Message readMessage() throws MessageException
	{
		byte[] buffer = new byte[4];
		try
		{
			inputStream.read(buffer, 0, 4);
		} catch(IOException e)
		{
			throw new MessageException("Failed to read message", e);
		}
		return new Message(buffer);
	}
	
	@Override
	protected void OnClose()
	{
		// Stops the reader first, then closes both streams, ignoring close errors, and finally
		// closes the port.
		readingThread.interrupt();
		try
		{
			inputStream.close();
		} catch(IOException ignored)
		{}
		try
		{
			outputStream.close();
		} catch(IOException ignored)
		{}
		port.closePort();
	}
}
