/*
 * Contract for an asynchronous MessageSystem request: poll isComplete and isSuccessful, block in
 * waitForReturn or add a completion listener, then read getValue.
 */
package ru.cymebex.cooler.controller.API;

import ru.cymebex.cooler.controller.EventSystem.EventListener;

/**
 * Интерфейс операции, использующейся в {@link ru.cymebex.cooler.controller.API.MessageSystem}.
 */
public interface Operation
{
	boolean isComplete();
	
	boolean isSuccessful();
	
	void start();
	
	void interrupt();
	
	void waitForReturn();
	
	byte getValue();
	
	void addCompleteListener(EventListener<Operation> listener);
}
