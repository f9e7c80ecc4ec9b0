package ru.cymebex.cooler.controller.API;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.cymebex.cooler.controller.Application;
import ru.cymebex.cooler.controller.EventSystem.EventHandler;
import ru.cymebex.cooler.controller.EventSystem.EventListener;

/**
 * Класс системы сообщений, позволяющей отправлять и принимать сообщения по протоколу и инициировать
 * различные высокоуровневые операции и события.
 */
@SuppressWarnings("UnusedReturnValue")
public abstract class MessageSystem
{
	/**
	 * One handler per action type; replies are routed only by the received message's action type.
	 */
	private final Map<ActionType, Handler> subscribers = new ConcurrentHashMap<>();
	private volatile long lastReceiveTime = 0;
	protected volatile boolean alive;
	
	public MessageSystem()
	{
		if(Application.DEBUG)
			SubscribeDebug();
		alive = true;
	}
	
	protected final void SubscribeDebug()
	{
		addListener(ActionType.ERROR, eventData ->
				System.err.println("Remote error received: " + ErrorCode.getByValue(eventData.getValue())));
	}
	
	/**
	 * Добавить обработчик событий на сообщения с заданным {@link ActionType}.
	 *
	 * @param type     Тип сообщения
	 * @param listener Обработчик
	 */
	public final void addListener(ActionType type, Listener listener)
	{
		Handler handler = subscribers.computeIfAbsent(type, t -> new Handler());
		handler.addListener(listener);
	}
	
	/**
	 * Удалить обработчик событий на сообщения с заданным {@link ActionType}.
	 *
	 * @param type     Тип сообщения
	 * @param listener Обработчик
	 */
	public final void removeListener(ActionType type, Listener listener)
	{
		if(!subscribers.containsKey(type))
			return;
		Handler handler = subscribers.get(type);
		handler.removeListener(listener);
	}
	
	/**
	 * Отправить в устройство сообщение протокола.
	 *
	 * @param message Сообщение протокола
	 */
	public abstract void sendMessage(Message message);
	
	/**
	 * Вернуть время последнего принятого сообщения.
	 *
	 * @return Время последнего принятого сообщения
	 */
	public final long getLastReceiveTime()
	{
		return lastReceiveTime;
	}
	
	protected final void OnMessageReceived(Message message)
	{
		// Updated for every delivered message, including unsolicited pings, so it reflects link
		// activity.
		lastReceiveTime = System.currentTimeMillis();
		Handler handler = subscribers.get(message.getActionType());
		if(handler != null)
			handler.invoke(message);
	}
	
	/**
	 * Закрытие системы сообщений
	 *
	 * @throws MessageException Исключение, возникающее, когда не удалось закрыть {@link MessageSystem}
	 */
	public final void close() throws MessageException
	{
		// Listeners are dropped before OnClose, so messages arriving during shutdown reach nobody.
		// alive turns false last; after that, new operations finish at once with successful still
		// false.
		for(Handler handler : subscribers.values())
			handler.removeAllListeners();
		subscribers.clear();
		OnClose();
		alive = false;
	}
	
	/**
	 * Вызывается при {@link MessageSystem#close()}
	 *
	 * @throws MessageException Исключение, возникающее, когда не удалось закрыть {@link MessageSystem}
	 */
	protected abstract void OnClose() throws MessageException;
	
	/**
	 * Начать {@link ru.cymebex.cooler.controller.API.Operation}, внутри которой устанавливается требуемое значение
	 *
	 * @param dataType Тип поля
	 * @param value    Значение поля
	 * @return Сама {@link ru.cymebex.cooler.controller.API.Operation}
	 */
	public final Operation setValue(DataType dataType, byte value)
	{
		WriteOperation op = new WriteOperation(dataType, value);
		op.start();
		return op;
	}
	
	/**
	 * Начать {@link ru.cymebex.cooler.controller.API.Operation}, внутри которой считывается требуемое значение
	 *
	 * @param dataType Тип поля
	 * @return Сама {@link ru.cymebex.cooler.controller.API.Operation}
	 */
	public final Operation getValue(DataType dataType)
	{
		ReadOperation op = new ReadOperation(dataType);
		op.start();
		return op;
	}
	
	/**
	 * Начать {@link ru.cymebex.cooler.controller.API.Operation}, внутри которой отправляется требуемая команда
	 *
	 * @param type Команда
	 * @return Сама {@link ru.cymebex.cooler.controller.API.Operation}
	 */
	public final Operation sendCommand(ActionType type)
	{
		// READ and WRITE need a data type and value; use getValue or setValue.
		if(type == ActionType.READ || type == ActionType.WRITE)
			throw new UnsupportedOperationException("Action type " + type + " is unsupported");
		CommandOperation op = new CommandOperation(type);
		op.start();
		return op;
	}
	
	private final static class Handler extends EventHandler<Listener, Message>
	{
	}
	
	private abstract class AbstractOperation implements Operation
	{
		/**
		 * Total retry window in milliseconds.
		 */
		private static final long Timeout = 10000;
		protected volatile boolean complete = false;
		protected volatile boolean successful = false;
		protected ActionType actionType = ActionType.UNKNOWN;
		protected DataType dataType = DataType.NONE;
		protected volatile byte value = 0;
		protected Listener listener = null;
		protected EventHandler<EventListener<Operation>, Operation> handler = new EventHandler<>();
		private volatile Thread executor = null;
		
		@Override
		public byte getValue()
		{
			return value;
		}
		
		@Override
		public boolean isComplete()
		{
			return complete;
		}
		
		@Override
		public boolean isSuccessful()
		{
			return successful;
		}
		
		@Override
		public void start()
		{
			// One run per start; interrupt() clears executor, which allows another start.
			if(executor != null)
				throw new IllegalStateException("Operation is started already");
			complete = false;
			executor = new Thread(this::run);
			executor.start();
		}
		
		@Override
		public void interrupt()
		{
			if(executor != null)
				executor.interrupt();
			executor = null;
			successful = false;
			complete = true;
		}
		
		@Override
		public void waitForReturn()
		{
			// Also returns if the thread ended without marking completion.
			while(!complete && executor != null && executor.isAlive())
				try
				{
					Thread.sleep(100);
				} catch(InterruptedException e)
				{
					throw new RuntimeException(e);
				}
		}
		
		protected void run()
		{
			// After close() the operation completes immediately, unsuccessful, and still notifies
			// its listeners.
			if(!alive)
			{
				complete = true;
				handler.invoke(this);
				return;
			}
			// The reply listener is registered before the first send, so a fast reply is not
			// missed.
			addListener(actionType, listener);
			long start = System.currentTimeMillis();
			// Resends every second until a matching reply sets successful; a 10000 ms window gives
			// up to 11 sends. Success is checked only after the sleep, so even an instant reply
			// takes about one second.
			while(System.currentTimeMillis() - start <= Timeout)
			{
				sendMessage(new Message(actionType, dataType, value));
				try
				{
					Thread.sleep(1000); //Задержка между попытками отправки
				} catch(InterruptedException e)
				{
					// interrupt() marks the operation complete itself.
					removeListener(actionType, listener);
					return;
				}
				if(successful)
					break;
			}
			removeListener(actionType, listener);
			complete = true;
			handler.invoke(this);
		}
		
		@Override
		public void addCompleteListener(EventListener<Operation> listener)
		{
			handler.addListener(listener);
			// A listener added after completion is invoked at once, so it is not missed.
			if(complete)
				listener.invoke(this);
		}
	}
	
	/**
	 * Read-операция.
	 */
	private final class ReadOperation extends AbstractOperation
	{
		public ReadOperation(DataType dataType)
		{
			super();
			actionType = ActionType.READ;
			this.dataType = dataType;
			listener = eventData ->
			{
				// All READ replies share one handler, so only the matching data type counts.
				if(eventData.getDataType() != dataType)
					return;
				successful = true;
				value = eventData.getValue();
			};
		}
	}
	
	/**
	 * Write-операция.
	 */
	private final class WriteOperation extends AbstractOperation
	{
		public WriteOperation(DataType dataType, byte value)
		{
			super();
			this.dataType = dataType;
			actionType = ActionType.WRITE;
			this.value = value;
			listener = eventData ->
			{
				// All WRITE replies share one handler, so only the matching data type counts.
				if(eventData.getDataType() == dataType)
					successful = true;
			};
		}
	}
	
	/**
	 * Custom-операция.
	 */
	private final class CommandOperation extends AbstractOperation
	{
		public CommandOperation(ActionType actionType)
		{
			super();
			this.actionType = actionType;
			listener = eventData ->
			{
				// dataType stays NONE here, so only replies carrying NONE count.
				if(eventData.getDataType() != dataType)
					return;
				successful = true;
			};
		}
	}
	
	public interface Listener extends EventListener<Message>
	{
	}
}
