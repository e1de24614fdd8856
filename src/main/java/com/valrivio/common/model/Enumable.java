/*
 * Contract for values that expose both a string form and an integer form.
 */
package com.valrivio.common.model;

public interface Enumable
{
	public String toString();

	public int toInt();
}
