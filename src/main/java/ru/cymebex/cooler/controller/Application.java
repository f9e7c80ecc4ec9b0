/*
 * Entry point: it reads debug mode from a system property and loads config.ini into the shared
 * properties. It then opens the main form or, with --cli, the console app.
 */
package ru.cymebex.cooler.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import ru.cymebex.cooler.controller.CLI.ConsoleApp;
import ru.cymebex.cooler.controller.UI.MainForm;

/**
 * Класс приложения
 */
public class Application
{
	/**
	 * Флаг указывает, включен ли режим отладки
	 */
	public static final boolean DEBUG;
	
	static
	{
		Properties props = System.getProperties();
		// Only the exact value true enables debug, as with -Ddebug=true; a missing key means
		// false.
		DEBUG = props.containsKey("debug") && props.getProperty("debug").equals("true");
		if(DEBUG)
			System.out.println("Debug mode is enabled");
	}
	
	/**
	 * Заголовок главной формы
	 */
	public static final String title = "Cooler configurator";
	/**
	 * Свойства приложения
	 */
	public static final Properties properties = new Properties();
	/**
	 * Флаг указывает, является ли хост ОС Windows
	 */
	public static final boolean WINDOWS_HOST = System.getProperty("os.name").toLowerCase().contains("windows");
	private static final File configFile;
	
	/**
	 * This block must stay below WINDOWS_HOST, which it reads.
	 */
	static
	{
		File location = new File(".");
		if(WINDOWS_HOST)
			try
			{
				// On Windows the config sits beside the jar or classes directory the app was
				// loaded from; elsewhere, or if that path does not exist, the working directory is
				// used.
				location = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile();
			} catch(URISyntaxException ignored)
			{}
		if(!location.exists())
			location = new File(".");
		configFile = new File(location, "config.ini");
	}
	
	public static void saveConfig() throws IOException
	{
		try(FileOutputStream stream = new FileOutputStream(configFile))
		{
			properties.store(stream, "");
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		// A missing config file leaves properties empty; a read error propagates out of main.
		if(configFile.exists())
			try(FileInputStream stream = new FileInputStream(configFile))
			{
				properties.load(stream);
			}
		boolean gui = true;
		for(String arg : args)
			if(arg.equals("--cli"))
			{
				gui = false;
				break;
			}
		if(gui)
		{
			MainForm mainForm = new MainForm();
			mainForm.setVisible(true);
		} else
			new ConsoleApp();
	}
}
