package com.peldatra.android.support.ibridge;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TimerTask;

import org.junit.Test;

/**
 * The link's retry timer against the session's queue.
 */
public class BridgeSessionTest {
	@Test
	public void aRetryThatBeganAsTheQueueWasResetSendsNothingAndDoesNotThrow() {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		BridgeSession session = new BridgeSession(new LinkFrameCodec(new ByteArrayInputStream(new byte[0]), sent));
		session.sendRequest(1, null);
		TimerTask retry = session.pending.get(0).retryTask;
		session.reset();
		// the timer had taken the task before reset() cancelled it (an exception here ends the timer's
		// thread, which ends the app)
		retry.run();
		assertEquals(0, sent.size());
	}
}
