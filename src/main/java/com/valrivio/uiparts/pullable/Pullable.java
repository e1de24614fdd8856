package com.valrivio.uiparts.pullable;

/**
 * 可以下拉刷新或上拉加载的视图必须实现此接口
 */
public interface Pullable
{
	/**
	 * 判断是否可以下拉，如果不需要下拉功能可以直接return false
	 * 
	 * @return true如果视图目前滑到顶部，或者不需要下拉功能; 否则，返回false
	 */
	public boolean canPullDown();

	/**
	 * 判断是否可以上拉，如果不需要上拉功能可以直接return false
	 * 
	 * @return true如果视图目前滑到底部，或者不需要上拉功能; 否则，返回false
	 */
	public boolean canPullUp();
}
