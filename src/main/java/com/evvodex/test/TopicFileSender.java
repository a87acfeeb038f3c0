/*
 * Sends one fixed local file over a topic, using a sender built by FileTransFactory from a fixed
 * factory name, provider URL and topic. The constructor creates the sender; run connects, sets a
 * target path, sends the file and closes the sender in a finally block. main runs this on one
 * thread and waits for it to finish.
 */
package com.evvodex.test;

import com.evvodex.extention.file.FileSender;
import com.evvodex.extention.file.FileTransFactory;
import com.evvodex.extention.file.FileTransferException;
import com.evvodex.extention.file.ReceiverNotReadyException;
import com.evvodex.extention.file.ResponseNumberNotSatisfyException;

/**
 * 										<br>
 * 在主题方式下传送文件				<br>
 * 										<br>
 */
public class TopicFileSender implements Runnable {

	FileSender sender = null;

	public TopicFileSender() {
		try {
			sender=FileTransFactory.creatTopicSender("TopicConnectionFactory",
					"jmp://localhost:1111","testtopic");
		} catch (FileTransferException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}	 
	}

	public void run() {
		// A failed construction leaves sender null, in which case run returns without sending.
		if (sender == null) {
			return;
		}
		
		try {
			// Connect comes before setting the path and sending. close() is reached whether or
			// not the earlier steps succeeded.
			try {
				sender.connect();
				// In the Java literal each double backslash is one character, so the path set is
				// dir1\dir2.
				sender.setFilePath("dir1\\dir2");
				sender.send("D:\\down\\kis8.0.0.506sch.zip");
			} finally {
				sender.close();
			}
		} catch (FileTransferException e) {
			// Each of the three exception types is only printed, so run always returns normally
			// and main's join completes.
			System.out.println(e.getMessage());
		} catch (ReceiverNotReadyException e) {
			System.out.println(e.getMessage());
		}catch(ResponseNumberNotSatisfyException e){
			System.out.println(e.getMessage());
		}
	}

	public static void main(String args[])throws InterruptedException{
		Thread t=new Thread(new TopicFileSender());
		t.start();
		t.join();
	}
}
