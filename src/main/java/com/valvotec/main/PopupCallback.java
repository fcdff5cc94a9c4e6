package com.valvotec.main;

/**
 * Used as a interface for defining callback methods
 */
interface PopupCallback {
	/*
	 * Used as a interface for defining callback methods 
	 */
	public void methodToCallBack(boolean isOK,String PopupReturn);
}
