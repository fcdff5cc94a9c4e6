/*
 * Appends lines to, and reads whole files from, a file named relative to the external storage
 * root. Both methods act only when that storage reports MEDIA_MOUNTED, and both print and swallow
 * any exception, so read returns null when storage is absent or opening fails.
 */
package com.lorvatix.obd;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class FileProcess {

	public static void write(String msg, String name) {
		try { // 写入文件
			// 获取SDcard根目录
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) { // 检查SD卡是否存在
				File sdcardDir = Environment.getExternalStorageDirectory();
				// 以rw方式打开文件
				File catfile = new File(sdcardDir.getCanonicalPath() + "/" + name);
				RandomAccessFile raf = new RandomAccessFile(catfile, "rw");

				// Seeking to the current length makes each call append; "rw" creates a missing
				// file, whose length is then 0.
				raf.seek(catfile.length()); // 以append方式
				raf.write(msg.getBytes()); // 写入内容
				raf.write("\n".getBytes());
				raf.close();
			}
		} catch (Exception e) { // 抛出错例处理
			e.printStackTrace();
		}
	}

	public static String read(String name) {
		try { // 读出文件内容
			// 获取SDcard根目录
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) { // 检查SD卡是否存在
				String value;
				File sdcardDir = Environment.getExternalStorageDirectory();
				FileInputStream stream = new FileInputStream(
						sdcardDir.getCanonicalPath() + "/" + name);
				BufferedReader bufferedreader = new BufferedReader(
						new InputStreamReader(stream));

				StringBuilder stringbuilder = new StringBuilder("");
				// 分行读取
				while ((value = bufferedreader.readLine()) != null) {
					// readLine strips terminators, so each line gets "\n" back and the result
					// always ends with one; an empty file gives "".
					stringbuilder.append(value + "\n");
				}
				bufferedreader.close(); // 关闭资源
				return stringbuilder.toString();
			}
		} catch (Exception e) { // 抛出错例处理
			e.printStackTrace();
		}

		return null;
	}

}
