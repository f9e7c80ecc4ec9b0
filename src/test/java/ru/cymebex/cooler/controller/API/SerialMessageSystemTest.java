/*
 * Needs socat on the PATH. Two linked pseudo-terminals are created in a temporary directory. The
 * test writes raw bytes into the board end while SerialMessageSystem reads the host end, and
 * checks that a stream shifted by one byte yields no message until the receiver recovers.
 */
package ru.cymebex.cooler.controller.API;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerialMessageSystemTest
{
	/**
	 * A byte lost on the line misaligns every later frame: those are dropped, and after ten bad
	 * frames the input is flushed, so the next whole frame is received again.
	 */
	@Test
	void misalignedFramesAreDroppedUntilTheInputIsFlushed(@TempDir Path dir) throws Exception
	{
		Path board = dir.resolve("board");
		Path host = dir.resolve("host");
		// raw,echo=0 passes bytes unchanged and sends nothing back into the line.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + board, "pty,raw,echo=0,link=" + host)
				.inheritIO().start();
		MessageSystem system = null;
		try
		{
			// socat creates the links after starting, so this polls for them and fails at once if
			// socat has exited.
			while(!Files.exists(board) || !Files.exists(host))
			{
				assertTrue(socat.isAlive(), "socat did not start");
				Thread.sleep(50);
			}
			system = new SerialMessageSystem(SerialPort.getCommPort(host.toString()));
			BlockingQueue<Message> pings = new ArrayBlockingQueue<>(16);
			// PING messages are queued so the test can wait for one with a timeout.
			system.addListener(ActionType.PING, pings::add);
			
			Message ping = new Message(ActionType.PING, DataType.NONE, (byte) 7);
			ping.validate();
			try(OutputStream line = new FileOutputStream(board.toFile()))
			{
				// One leading byte, then twelve pings, 49 bytes in all. Read in 4-byte groups from
				// the start, every group straddles two pings, and twelve bad groups exceed the ten
				// that trigger a flush.
				byte[] misaligned = new byte[1 + 12 * 4];
				for(int i = 0; i < 12; i++)
					System.arraycopy(ping.toBytes(), 0, misaligned, 1 + 4 * i, 4);
				line.write(misaligned);
				line.flush();
				// Gives the receiver time to read and drop every group. A last receive time still
				// at 0 shows none was accepted.
				Thread.sleep(3000);
				assertEquals(0, system.getLastReceiveTime(), "a bad frame was delivered");
				
				line.write(ping.toBytes());
				line.flush();
				// A timeout makes a lost frame fail the assertion instead of blocking the test.
				Message received = pings.poll(5, TimeUnit.SECONDS);
				assertTrue(received != null && received.getValue() == 7, "the frame after the flush was lost");
			}
		} finally
		{
			// Runs even when an assertion fails, so the serial port is closed and socat is ended.
			if(system != null)
				system.close();
			socat.destroy();
		}
	}
}
