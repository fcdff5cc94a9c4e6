package com.valvotec.main;

/**
 * Removes the item that is dragged and dropped
 */
public interface RemoveListener {
	/**
	 * Removes the item that is dragged and dropped
	 */
    public void onRemove(int which);
	
}
