/*
 * Callback interface that receives an Android Address together with a message string.
 */
package com.valrivio.common.gps;

import android.location.Address;

public interface AddressCallback
{
	public void callback(Address addr, String msg);
}
