/*
 * Stand-in for the cooler's controller board (a device, not rebuilt here). It speaks the program's
 * 4-byte frames on standard input and output, which stubs/cooler-device joins to a pseudo-terminal.
 * It keeps one value per data type, answers READ with the stored value, stores WRITE, answers SAVE,
 * REBOOT and PING with data type NONE, answers a bad checksum with ERROR, and pings every 500 ms.
 * SAVE keeps the settings in the file named by the first argument, loaded again at start.
 * Run with target/classes on the class path: java -cp target/classes stubs/CoolerDevice.java FILE
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.cymebex.cooler.controller.API.ActionType;
import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.ErrorCode;
import ru.cymebex.cooler.controller.API.Message;

public class CoolerDevice
{
	private static final Map<DataType, Byte> values = new ConcurrentHashMap<>();
	private static final OutputStream output = new FileOutputStream(FileDescriptor.out);
	private static final DataType[] settings = {DataType.START_TEMP, DataType.STOP_TEMP, DataType.MAX_TEMP,
			DataType.MIN_LEVEL, DataType.MAX_LEVEL};
	private static Path eeprom;
	
	public static void main(String[] args) throws IOException
	{
		values.put(DataType.TEMP, (byte) 32);
		values.put(DataType.LEVEL, (byte) 128);
		values.put(DataType.START_TEMP, (byte) 25);
		values.put(DataType.STOP_TEMP, (byte) 20);
		values.put(DataType.MAX_TEMP, (byte) 40);
		values.put(DataType.MIN_LEVEL, (byte) 10);
		values.put(DataType.MAX_LEVEL, (byte) 255);
		eeprom = Path.of(args[0]);
		if(Files.exists(eeprom))
		{
			byte[] saved = Files.readAllBytes(eeprom);
			for(int i = 0; i < settings.length; i++)
				values.put(settings[i], saved[i]);
		}
		Thread pinger = new Thread(() ->
		{
			while(true)
			{
				send(new Message(ActionType.PING, DataType.NONE, (byte) 0));
				try
				{
					Thread.sleep(500);
				} catch(InterruptedException e)
				{
					return;
				}
			}
		});
		pinger.setDaemon(true);
		pinger.start();
		DataInputStream input = new DataInputStream(System.in);
		byte[] frame = new byte[4];
		try
		{
			while(true)
			{
				input.readFully(frame);
				send(answer(new Message(frame)));
			}
		} catch(EOFException e)
		{
			System.exit(0);
		}
	}
	
	private static Message answer(Message message)
	{
		if(!message.isValid())
			return error(ErrorCode.ERR_INVALID_CHECKSUM);
		DataType dataType = message.getDataType();
		switch(message.getActionType())
		{
			case READ:
				if(!values.containsKey(dataType))
					return error(ErrorCode.ERR_UNKNOWN_DATA_TYPE);
				message.setValue(values.get(dataType));
				return message;
			case WRITE:
				if(!values.containsKey(dataType))
					return error(ErrorCode.ERR_UNKNOWN_DATA_TYPE);
				values.put(dataType, message.getValue());
				return message;
			case SAVE:
				byte[] saved = new byte[settings.length];
				for(int i = 0; i < settings.length; i++)
					saved[i] = values.get(settings[i]);
				try
				{
					Files.write(eeprom, saved);
				} catch(IOException e)
				{
					return error(ErrorCode.ERR_UNSUPPORTED_OPERATION);
				}
				// falls through: answered as REBOOT and PING are
			case REBOOT:
			case PING:
				message.setDataType(DataType.NONE);
				return message;
			default:
				return error(ErrorCode.ERR_UNKNOWN_ACTION_TYPE);
		}
	}
	
	private static Message error(ErrorCode code)
	{
		return new Message(ActionType.ERROR, DataType.NONE, code.getValue());
	}
	
	private static synchronized void send(Message message)
	{
		message.validate();
		try
		{
			output.write(message.toBytes());
			output.flush();
		} catch(IOException e)
		{
			System.exit(0);
		}
	}
}
