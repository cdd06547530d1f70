/*
 * Thread that uses the static session to view an issue twice on one command runner, interrupting
 * after each execute and releasing the runner at the end. The session must be assigned before
 * start() is called.
 */
package com.oblevan.api.test;

import com.oblevan.api.CmdRunner;
import com.oblevan.api.Command;
import com.oblevan.api.IntegrationPoint;
import com.oblevan.api.Session;
import com.oblevan.api.response.Response;

public class TestMultipleThreads extends Thread {
	public static IntegrationPoint ipServer; // create Server integration point

 public static IntegrationPoint ipClient; // create integration point

	public static Session session;

	public TestMultipleThreads() {
		super("TestCase");
	}

	public void run() {
		try {
			// Each thread makes its own command runner from the shared session; any exception is
			// printed and then ends the thread.
			CmdRunner cmdRunner = session.createCmdRunner();
			Command cmd = new Command("im", "viewissue");
			cmd.addSelection("1");
			Response res = cmdRunner.execute(cmd);
			cmdRunner.interrupt();
			res = cmdRunner.execute(cmd);
			cmdRunner.interrupt();
			cmdRunner.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
