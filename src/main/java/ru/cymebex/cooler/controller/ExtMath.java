package ru.cymebex.cooler.controller;

/**
 * Вспомогательные математические функции
 */
public final class ExtMath
{
	private ExtMath()
	{}
	
	/**
	 * The point at t between a and b; t = 0 gives a, t = 1 gives b.
	 */
	public static float lerp(float a, float b, float t)
	{
		return a + (b - a) * t;
	}
	
	/**
	 * The inverse of lerp: where value lies between a and b, 0 at a and 1 at b.
	 */
	public static float inverseLerp(float a, float b, float value)
	{
		return (value - a) / (b - a);
	}
	
	/**
	 * Note the order: the upper bound comes before the lower one.
	 */
	public static float clamp(float value, float max, float min)
	{
		return Math.max(min, Math.min(max, value));
	}
}
