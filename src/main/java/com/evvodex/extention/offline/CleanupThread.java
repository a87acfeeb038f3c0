/*
 * Runs forever, checking the local hour each time round; while it equals cleanupHour, it asks the
 * file store to drop records and files uploaded at or before now minus retentionMillis.
 */
package com.evvodex.extention.offline;

import java.sql.SQLException;
import java.util.Calendar;

public class CleanupThread extends Thread {
	long retentionMillis; 
	int cleanupHour;
	FileStore fileStore;
	public CleanupThread(FileStore store,int startClock,long millis){
		fileStore = store;
		retentionMillis = millis;
		cleanupHour = startClock;
	}
	public void run() {
		while(true){
			Calendar now = Calendar.getInstance();
			if(now.get(Calendar.HOUR_OF_DAY) != cleanupHour){
				synchronized(this){
					try {
						// Waits up to one hour between hour checks; an interrupt only ends the
						// wait early.
						wait(60*60*1000);
					} catch (InterruptedException e) {
					}					
				}
				continue;
			}
			try {
				fileStore.cleanExpired(now.getTimeInMillis()-retentionMillis);
			} catch (SQLException e) {
				e.printStackTrace();
			}						
		}
	}
}
