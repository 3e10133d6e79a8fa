package org.telvonia.f1readerapp;

import org.junit.Before;

/**
 * The base of the app's tests: each test starts as a fresh process does (NewsReaderActivity's static flags as
 * they are at start). The stand-in server runs already (stubserver.StubServer, a listener of the test run).
 */
public abstract class AppTest {

	@Before
	public void freshProcess() {
		NewsReaderActivity.refreshDisplay = true;
		NewsReaderActivity.saveState = true;
		NewsReaderActivity.refreshArticleList = false;
	}
}
