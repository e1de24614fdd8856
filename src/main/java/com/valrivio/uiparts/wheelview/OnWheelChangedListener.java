package com.valrivio.uiparts.wheelview;

/**
 * Wheel changed listener interface.
 * 当wheel数值改变之后，改变的监听
 * <p>The onChanged() method is called whenever current wheel positions is changed:
 * 当前滚轮私有变量被改变的时候调用，在以下地方调用。
 * <ul>
 * <li> New Wheel position is set</li>
 * <li> Wheel view is scrolled</li>
 * </ul>
 */
public interface OnWheelChangedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * 当选择的条目改变时调用
	 * @param wheel the wheel view whose state has changed
	 * @param oldValue the old value of current item
	 * @param newValue the new value of current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
