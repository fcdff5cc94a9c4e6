/*
 * Sends every level to the "BB_LOGS" SLF4J logger: only e(String) writes at error level, every
 * other method writes at info, and the Throwable overloads log just the message.
 */
package com.lorvatix.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtil {
	/**
	 * This is private and never reassigned, so in practice only a null message suppresses output.
	 */
	private static boolean isDebug = true;
	static Logger logger = LoggerFactory.getLogger("BB_LOGS");
	public static final String TAG_GF = "gf";
	public static final String TAG_MMX = "mmx";

	public static void v(String msg) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
	public static void v(String msg,Throwable tr) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
	public static void d(String msg) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
	public static void d(String msg,Throwable tr) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
	public static void i(String msg) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
	public static void i(String msg,Throwable tr) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
	public static void w(String msg) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
	public static void w(String msg,Throwable tr) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
	public static void e(String msg) {
		if(isDebug && msg != null){
			logger.error(msg);
		}
	}
	public static void e(String msg,Throwable tr) {
		if(isDebug && msg != null){
			logger.info(msg);
		}
	}
}
