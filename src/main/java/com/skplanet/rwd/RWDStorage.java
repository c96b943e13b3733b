package com.skplanet.rwd;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File management class of SDK
 * 
 */
public class RWDStorage {
	/**
	 * SDK root directory path
	 */
	private static final String SDK_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RWD";
	
	private static final String TAG = RWDStorage.class.getName();

	/**
	 * game log store directory
	 */
	public static final String GAME_LOG_FOLDER = "/gameLog";

	/**
	 * session log store directory
	 */
	public static final String SESSION_LOG_FOLDER = "/session";

	/**
	 * ad log store directory
	 */
	public static final String AD_LOG_FOLDER = "/adLog";

	public static final String AD_LOG_FILE_NAME = "adLog.dat";

	/**
	 * get SDK root directory path
	 * @return SDK root directory path
	 */
	public static final String getSdkRootPath() {
		// Creation is attempted on demand and its result is ignored, so the path comes back even
		// when the folder could not be made. A plain file at this path also counts as existing,
		// because isExistFolder only checks exists().
		if (!isExistFolder(SDK_ROOT_PATH))
			makeFolder(SDK_ROOT_PATH);

		return SDK_ROOT_PATH;
	}

	/**
	 * get game log store directory path
	 * @return game log store directory path
	 */
	public static final String getGameLogFolderPath() {
		String sdkRootPath = getSdkRootPath();

		if (sdkRootPath == null)
			return null;

		String gameLogFolder = sdkRootPath + GAME_LOG_FOLDER;

		if (!isExistFolder(gameLogFolder))
			makeFolder(gameLogFolder);

		return gameLogFolder;
	}

	/**
	 * get session log store directory path
	 * @return session log store directory path
	 */
	public static final String getSessionLogFolderPath() {
		String sdkRootPath = getSdkRootPath();

		if (sdkRootPath == null)
			return null;

		String sessionLogFolder = sdkRootPath + SESSION_LOG_FOLDER;

		if (!isExistFolder(sessionLogFolder))
			makeFolder(sessionLogFolder);

		return sessionLogFolder;
	}

	/**
	 * get ad log store directory path
	 * @return ad log store directory path
	 */
	public static final String getAdLogFolderPath() {
		String sdkRootPath = getSdkRootPath();

		if (sdkRootPath == null)
			return null;

		String adLogFolder = sdkRootPath + AD_LOG_FOLDER;

		if (!isExistFolder(adLogFolder))
			makeFolder(adLogFolder);

		return adLogFolder;
	}

	/**
	 * create directory
	 * 
	 * @param folderPath folder path for create
	 * @return true: success, false: failed or already have directory 
	 */
	public static boolean makeFolder(String folderPath) {
		File file = new File(folderPath);

		// Returns false for an existing directory too, so false does not mean the folder is
		// missing.
		if (file.exists() && file.isDirectory())
			return false;

		// mkdirs also creates any missing parent directories.
		return file.mkdirs();
	}
	
	/**
	 * check if the directory exists or not
	 * @param folderPath
	 * @return true: exist directory, false: not exist directory
	 */
	public static boolean isExistFolder(String folderPath) {
		File file = new File(folderPath);

		return file.exists();
	}

	/**
	 * get daily ad info file path
	 * @return daily ad info file path
	 */
	public static String getLogFilePath() {
		// Builds "<external storage>/RWD/adLog/adLog.dat", creating the folders along the way.
		String logPath = getAdLogFolderPath();
		logPath += "/";
		logPath += AD_LOG_FILE_NAME;

		return logPath;
	}

	/**
	 * delete file
	 * 
	 * @param filePath file path to delete
	 * @return true: file delete success, false: delete failed or there isn't file
	 */
	public static boolean deleteFile(String filePath) {
		if (filePath == null)
			return false;

		boolean deleteResult = false;
		File file = new File(filePath);

		if (file.exists()) {
			if (file.isDirectory()) {
				// listFiles returns null if the directory cannot be read. In that case only the
				// final delete is tried, and it fails on a non-empty directory.
				File[] files = file.listFiles();

				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							// Empties the subdirectory first, because File.delete only removes
							// empty directories. The delete below then removes the emptied
							// subdirectory.
							deleteFile(files[i].getAbsolutePath());
						}

						files[i].delete();
					}
				}
			}

			// Only this top-level delete decides the result. Failures on children are ignored
			// here.
			deleteResult = file.delete();
		}

		return deleteResult;
	}
	
	/**
	 * write string to file
	 * @param path file path 
	 * @param str string to write
	 * @param append True: add string to end of file
	 * 				 False: create new file. If there is a file, replace file
	 * @return write result
	 */
	public static synchronized boolean writeFile(String path, String str, boolean append) {
		boolean writeResult = false;
		BufferedWriter writer = null;

		try {
			File file = new File(path);

			// An existing file that is read-only gives false without any exception.
			if (!file.exists() || file.canWrite()) {
			    // With append false the file is truncated before writing.
			    writer = new BufferedWriter(new FileWriter(file, append));
			    writer.write(str);
			    writer.flush();
    
			    writeResult = true;
			}
		} catch (Exception e) {
			// Fail to create & write file.
			RWDLog.e(TAG, e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					RWDLog.e(TAG, e.getMessage());
					// A failed close returns false even after a successful write.
					return false;
				}
			}
		}
		
		return writeResult;
	}
	
	/**
	 * load game log file
	 * 
	 * @return key: game id, value: game log count
	 */
	static HashMap<String, Integer> loadGameLogFile() {
		// Returns null when storage is not mounted or the folder cannot be listed. An empty map
		// means the folder is there but has no lines.
		if (!RWDUtil.isAvailableSdcard())
			return null;

		File dir = new File(RWDStorage.getGameLogFolderPath());
		File files[] = dir.listFiles();

		HashMap<String, Integer> map = null; 

		if (files == null) {
			RWDLog.i(TAG, "game log file not found");
		} else {
			map = new HashMap<String, Integer>(); 

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory())
					continue;

				String gamelogPath = files[i].getPath();

				BufferedReader brd = null;

				try {
					brd = new BufferedReader(new FileReader(gamelogPath));
					
					// Each line is a key, and identical lines are counted across all files. For
					// example, lines "a", "b", "a" give {a=2, b=1}.
					while (true) {
						String line = brd.readLine();

						if (line == null)
							break;
						else {
							// Count game log data.
							if (map.containsKey(line)) {
								int count = map.get(line);
								map.put(line, count + 1);
							} else {
								map.put(line, 1);
							}
						}
					}
					
					brd.close();
					brd = null;
				} catch (Exception e) {
					// A file that fails partway keeps the counts already added from it.
					e.printStackTrace();
				} finally {
					if (brd != null) {
						try {
							brd.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return map;
	}

	/**
	 * load session log file
	 * 
	 * @return session log file string
	 */
	static ArrayList<String> loadSessionLogFile() {
		if (!RWDUtil.isAvailableSdcard())
			return null;

		File dir = new File(RWDStorage.getSessionLogFolderPath());
		File files[] = dir.listFiles();

		ArrayList<String> list = null;

		if (files == null) {
			RWDLog.i(TAG, "session log file not found");
		} else {
			list = new ArrayList<String>(); 

			// Lines are appended in listFiles order, which is not sorted.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory())
					continue;

				String sessionLogPath = files[i].getPath();

				BufferedReader brd = null;

				try {
					brd = new BufferedReader(new FileReader(sessionLogPath));
					
					while (true) {
						String line = brd.readLine();

						if (line == null)
							break;
						else {
							list.add(line);
						}
					}
					
					brd.close();
					brd = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (brd != null) {
						try {
							brd.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return list;
	}
	
	/**
	 * load daily ad info from local file
	 * @return daily ad info
	 *
	 */
	static final JSONObject loadDailyAdLog() {
		String logPath = getLogFilePath();
		File logFile = new File(logPath);
		String logFileStr = logFile.getPath();

		JSONObject json = null;
		BufferedReader brd = null;

		try {
			brd = new BufferedReader(new FileReader(logFileStr));
			// Only the first line is read. The file holds the single JSON object written by
			// updateChangedLogDate.
			String jsonString = brd.readLine();

			if (jsonString != null)
				json = new JSONObject(jsonString);

			brd.close();
			brd = null;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (brd != null) {
				try {
					brd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// A missing, empty or unparsable file falls back to "this time yesterday" for every key.
		// That date is not today, so isChangedLogDate reports a change for each key on first use.
		if (json == null) {
			json = new JSONObject();
			Calendar cal = Calendar.getInstance();
			// Calendar.add rolls over month and year boundaries. For example, 1 March becomes the
			// last day of February.
			cal.add(Calendar.DAY_OF_MONTH, -1);
			long timestamp = cal.getTime().getTime();

			try {
				json.put("banner", timestamp);
				json.put("featured", timestamp);
				json.put("icon", timestamp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return json;
	}
}
