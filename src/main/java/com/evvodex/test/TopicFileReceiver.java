/*
 * Receives a file published on a topic, using a receiver built by FileTransFactory from a fixed
 * factory name, provider URL and topic. The constructor creates the receiver; run attaches a
 * listener that prints progress as a percentage, connects, receives into File.separator, and
 * closes in a finally block. main runs this on one thread and waits for it.
 */
package com.evvodex.test;

import com.evvodex.extention.file.FileReceiver;
import com.evvodex.extention.file.FileTransFactory;
import com.evvodex.extention.file.FileTransferException;
import com.evvodex.extention.file.ProgressEvent;
import com.evvodex.extention.file.ProgressListener;

import java.io.File;

/**
 * 										<br>
 * 在主题方式下接收文件				<br>
 * 										<br>
 */
public class TopicFileReceiver implements Runnable {
	FileReceiver receiver = null;
	public TopicFileReceiver() {
		try {
			receiver=FileTransFactory.creatTopicReceiver("TopicConnectionFactory",
					"jmp://localhost:1111","testtopic");
		} catch (FileTransferException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}	 
	}

	public void run() {
		// A failed construction leaves receiver null, in which case run does nothing.
		if (receiver == null) {
			return;
		}
		try {
			ProgressListener  pl=new ProgressListener(){
				public void notifyEvent(ProgressEvent pe){
					// Division is done in double before scaling and truncating, so 512 of 2048
					// units gives 25.
					int percent=(int)((double)pe.getTransfered()/pe.getTotal()*100);
					System.out.println("进度:"+percent+"%");
				}
			};
			receiver.addListeners(pl);
			try {
				receiver.connect();
				receiver.receive(File.separator); 
			} finally {
				// Reached whether connect or receive succeeded or threw, so the receiver is always
				// closed once connected or attempted.
				receiver.close(); 
			}
			
		} catch (FileTransferException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}    
	}
	public static void main(String args[])throws InterruptedException{
		Thread t=new Thread(new TopicFileReceiver());
		t.start();
		t.join();
	}
}
