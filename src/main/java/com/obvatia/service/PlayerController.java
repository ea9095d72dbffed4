/*
 * Operations a client uses to bind, start, drive and release the playback service.
 */
package com.obvatia.service;

import android.os.Bundle;

public interface PlayerController {

	boolean bind();

	void playFile(String xmlpath, String filename, boolean resume);

	void stop();

	boolean start();

	void release();

	void sendCommand(int what, Bundle bundle);
	

}
