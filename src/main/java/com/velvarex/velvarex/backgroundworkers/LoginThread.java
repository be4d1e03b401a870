/*
 * Runs a login call off the UI thread and sends its outcome to a Handler as one Bundle holding
 * "status" and, on success, the user "id" and "profile".
 */
package com.velvarex.velvarex.backgroundworkers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.webservice.WebService;

public class LoginThread extends MelroraThread {
	private Handler handler;
	private String username;
	private String userpassword;
	private int[] response;

	public LoginThread(Handler handler, String username, String userpassword) {
		this.handler = handler;
		this.username = username;
		this.userpassword = userpassword;
		this.response = new int[2];
	}
	
	@Override
	public void run() {
		setRunning(true);
		// Stays STATUS_FAILED if the web call throws, so the handler still gets exactly one
		// message.
		int result = Constants.STATUS_FAILED;
		Bundle data = new Bundle(); 

		try {
			response = WebService.login(username, userpassword);

			// Any id of zero or more counts as success; a negative first element is passed on
			// unchanged as the status code.
			if (response[0] > -1) {
				result = Constants.STATUS_OK;
				// User id
				data.putInt("id", response[0]);
				// User profile
				data.putInt("profile", response[1]);
			} else {
				result = response[0];
			}
		} catch (Exception e) {}
		
		if (handler != null) {
			data.putInt("status", result);
			Message msg = handler.obtainMessage();
			
			msg.setData(data);
			handler.sendMessage(msg);
		}
		
		setRunning(false);
	}
}
