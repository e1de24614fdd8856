package com.valrivio.uiparts.wheelview;

/**
 * wheel view adapter interface
 * Wheel Adapter 接口
 * 将数据抽象和Wheel view的逻辑分开。
 */
public interface WheelAdapter {

	// Gets items count
	public int getItemsCount();
	// Gets a wheel item by index.
	
	public String getItem(int index);
	
	/**
	 * Returns the longest item length the adapter reports, for sizing the wheel.
	 */
	public int getMaximumLength();
}
