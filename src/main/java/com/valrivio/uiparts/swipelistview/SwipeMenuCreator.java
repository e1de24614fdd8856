package com.valrivio.uiparts.swipelistview;

/**
 * Class to initial SwipeMenu in a ListViewCell.
 *
 */
public interface SwipeMenuCreator {

    /**
     * Called to fill the given menu with its items.
     */
    void create(SwipeMenu menu);
}
