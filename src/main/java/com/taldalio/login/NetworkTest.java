/*
 * Lets the user pick a set of network tests, runs the checked ones one after another on a
 * background thread, and shows their results. The tests are a ping to the gateway host, a socket
 * test, a bandwidth test against the management host, a ping to an external host and a bandwidth
 * test against the external host. Pressing the run button starts a TestRunner. For each checked
 * test it sets testState to that test's START value, posts UI work that launches the test, and
 * then polls testState once a second. Only the result callbacks showPingResult,
 * showBandwidthResult and showSocketResult move testState to a finished value, so they must be
 * called for the runner to advance; testAborted, set in onPause, also ends each wait. The show and
 * reset methods pick internal or external views by checking whether testState holds the internal
 * START value.
 */
package com.taldalio.login;

import app.login.NetworkTestButtonsToggle;
import app.login.NetworkTestLoginCallback;
import app.network.BandwidthTestTask;
import app.network.GeneralUtils;
import app.network.PingTask;
import app.network.SocketTestTask;
import app.client.network.transfer.TransferClient;
import app.core.network.speedtest.SpeedTestWorker;
import app.net.status.TransferDirection;
import app.session.MgmtUrls;
import app.session.NuboParams;
import app.session.ConnectionState;

import android.app.Activity;
import android.os.Bundle;
import androidx.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.speedtest.FreshDownloadView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * Activity to show network tests.
 *
 */
public class NetworkTest extends Activity {

	// Logging constants
	private static final String						NETWORKTEST_LOG_FRAGMENT		= "client.NetworkTest";

	public static final int							ZERO							= 0;

	// CheckBoxes
	public CheckBox									pingCheck;
	public CheckBox									pingExtCheck;
	public CheckBox									bandwidthCheck;
	public CheckBox									bandwidthExtCheck;
	public CheckBox									socketCheck;

	// Test Controls
	public Button									runButton;

	// Ping Views
	public TextView									pingView;
	public TextView									summaryView;
	public TextView									pingServerView;

	// Ping (External) Views
	public TextView									pingExtView;
	public TextView									summaryExtView;
	public TextView									pingServerExtView;

	// Bandwidth Views
	public TextView									downloadView;
	public TextView									uploadView;
	public TextView									bandwidthServerView;
	public FreshDownloadView						bandwidthSpeedView;

	// Bandwidth (External) Views
	public TextView									extDownloadView;
	public TextView									extUploadView;
	public TextView									extBandwidthServerView;
	public FreshDownloadView						extSpeedTestView;

	public LinearLayout								pingLayout;
	public LinearLayout								pingExtLayout;
	public LinearLayout								bandwidthLayout;
	public LinearLayout								bandwidthExtLayout;
	public LinearLayout								socketLayout;

	// Socket Views
	public TextView									gatewayReturnView;
	public TextView									socketSummaryView;
	public TextView									socketServerView;

	/**
	 * Shared between the runner thread, which writes the START values, and the result callbacks,
	 * which write the finished values the runner waits for.
	 */
	public TestState								testState						= TestState.IDLE;
	/**
	 * False when no gateway IP is configured; in that case onCreate disables the socket test.
	 */
	public boolean									hasSecondaryHost				= true;

	public ScrollView								scrollView;

	// Tests
	public TestRunner								testThread;
	public BandwidthTestTask						bandwidthTask;
	public SocketTestTask							socketTestTask;

	// Test Related Variables
	public boolean									testAborted						= false;
	/**
	 * The management URL with any scheme prefix removed, used by the internal bandwidth test and
	 * shown as its hostname.
	 */
	public String									serverHost						= "";
	/**
	 * The gateway IP without its scheme, or serverHost when there is no gateway IP; the first ping
	 * test targets it.
	 */
	public String									secondaryServerHost				= "";
	/**
	 * Used by the external ping and by the upload step of the external bandwidth test.
	 */
	public String									externalHost;

	// Test State Definition
	public enum TestState {
		IDLE,

		// Ping Test
		PING_START,
		PING_FINISHED,

		// Ping (External) Test
		PING_EXT_START,
		PING_EXT_FINISHED,

		// Bandwidth Test
		BANDWIDTH_START,
		BANDWIDTH_FINISH,

		// Bandwidth (External) Test
		BANDWIDTH_EXT_START,
		BANDWIDTH_EXT_FINISH,

		// Socket Test
		SOCKET_START,
		SOCKET_FINISH,

		// Tests finished
		FINISH
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.network_test);

		// Get Views
		scrollView = findViewById(R.id.networkSv);
		pingCheck = findViewById(R.id.pingCb);
		pingExtCheck = findViewById(R.id.pingCbExt);
		bandwidthCheck = findViewById(R.id.bandwidthCb);
		bandwidthExtCheck = findViewById(R.id.bandwidthCbExt);
		socketCheck = findViewById(R.id.socketCb);
		runButton = findViewById(R.id.runTests);
		runButton.setOnClickListener(runTestsClickListener);
		pingView = findViewById(R.id.pingTV);
		summaryView = findViewById(R.id.summaryTV);
		pingServerView = findViewById(R.id.pingServerUrlTV);
		pingLayout = findViewById(R.id.pingLayout);
		pingExtView = findViewById(R.id.pingTVExt);
		summaryExtView = findViewById(R.id.summaryTVExt);
		pingServerExtView = findViewById(R.id.pingServerUrlTVExt);
		pingExtLayout = findViewById(R.id.pingLayoutExt);
		downloadView = findViewById(R.id.downloadTV);
		uploadView = findViewById(R.id.uploadTV);
		bandwidthServerView = findViewById(R.id.bandwidthServerUrlTV);
		bandwidthSpeedView = findViewById(R.id.pitt);
		bandwidthLayout = findViewById(R.id.bandwidthLayout);
		extDownloadView = findViewById(R.id.downloadTVExt);
		extUploadView = findViewById(R.id.uploadTVExt);
		extBandwidthServerView = findViewById(R.id.bandwidthServerUrlTVExt);
		extSpeedTestView = findViewById(R.id.pittExt);
		bandwidthExtLayout = findViewById(R.id.bandwidthLayoutExt);
		gatewayReturnView = findViewById(R.id.gwReturnTV);
		socketSummaryView = findViewById(R.id.SocketsummaryTV);
		socketServerView = findViewById(R.id.SocketserverUrlTV);
		socketLayout = findViewById(R.id.socketLayout);
		// The external tests' host (host or host:port); a preference of the same name overrides it.
		externalHost = PreferenceManager.getDefaultSharedPreferences(this).getString("network_test_ext_host", getString(R.string.network_test_ext_host));

		if (!TextUtils.isEmpty(serverHost = NuboParams.getInstance().getMgmtUrl())) {
			int start = serverHost.indexOf("://");
			if (start != -1 && serverHost.length() > 3) {
				serverHost = serverHost.substring(start + 3, serverHost.length());
			}
		} else {
			serverHost = "";
		}
		// Without a gateway IP the socket test is unchecked and locked, and the first ping falls
		// back to serverHost so it still has a target.
		if (!TextUtils.isEmpty(secondaryServerHost = NuboParams.getInstance().getGatewayIp())) {
			int start = secondaryServerHost.indexOf("://");
			if (start != -1 && secondaryServerHost.length() > 3) {
				secondaryServerHost = secondaryServerHost.substring(start + 3, secondaryServerHost.length());
			}
		} else {
			hasSecondaryHost = false;
			socketCheck.setChecked(false);
			socketCheck.setEnabled(false);
			secondaryServerHost = serverHost;
		}

		// In service mode the socket test is forced on and locked, and the external ping and both
		// bandwidth tests are forced off and locked; only the internal ping remains a user choice.
		if (NuboParams.withService) {
			socketCheck.setChecked(true);
			socketCheck.setEnabled(false);
			socketCheck.setClickable(false);
			pingExtCheck.setChecked(false);
			pingExtCheck.setEnabled(false);
			pingExtCheck.setClickable(false);
			bandwidthCheck.setChecked(false);
			bandwidthCheck.setEnabled(false);
			bandwidthCheck.setClickable(false);
			bandwidthExtCheck.setChecked(false);
			bandwidthExtCheck.setEnabled(false);
			bandwidthExtCheck.setClickable(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (NuboParams.getInstance().checkAntivirus) {
			GeneralUtils.checkAntivirus();
		}
		// Track the test screen session
		String screenTrack = Track.TrackEvent.NetworkTestOnResume.toString();
		Track.getInstance().trackSession(screenTrack, 1, "NetworkTest On Resume screen");
	}

	@Override
	public void onPause() {
		super.onPause();

		// clear the results
		clearResults();

		// Null checks allow for these custom views not being found in the layout.
		if (bandwidthSpeedView != null) {
			bandwidthSpeedView.reset();
		}
		if (extSpeedTestView != null) {
			extSpeedTestView.reset();
		}

		// The runner's wait loops poll this flag, so setting it lets a running sequence exit
		// within about one second without starting the tests after the running one.
		if (testThread != null) {
			testAborted = true;
		}

		// Stop all tests (if still running)
		new Thread(new Runnable() {
			@Override
			public void run() {
				// stop bandwidth test
				BandwidthTestTask task = bandwidthTask;
				if (task != null && task.client != null) {
					TransferClient client = task.client;
					SpeedTestWorker worker = client.worker;
					// Marks the worker as stopping before closing its connection, then shuts down
					// its three executors and waits briefly for each one.
					worker.transferDirection = TransferDirection.NONE;
					worker.forceClose = true;
					worker.closeConnection();
					worker = client.worker;
					worker.shutdownExecutors();
					try {
						ExecutorService executor = worker.progressExecutor;
						TimeUnit unit = TimeUnit.MILLISECONDS;
						executor.awaitTermination(500L, unit);
						worker.sendExecutor.awaitTermination(500L, unit);
						worker.receiveExecutor.awaitTermination(500L, unit);
					} catch (InterruptedException e) {
						// the test is being stopped anyway
					}
					bandwidthTask = null;
				}
				// stop ping test
				SocketTestTask socketTask = socketTestTask;
				// Stops the socket test if one is running, and drops the reference so a later
				// pause does not stop it again.
				if (socketTask != null) {
					socketTask.stop();
					socketTestTask = null;
				}
			}
		}).start();

		// Track the test screen session
		String screenTrack = Track.TrackEvent.NetworkTestOnPause.toString();
		Track.getInstance().trackSession(screenTrack, 1, "NetworkTest OnPause screen");
	}

	// Click listener for test check boxes
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();

		// Check which checkbox was clicked
		switch (view.getId()) {
		case R.id.pingCb:
			if (checked) {
				pingCheck.setChecked(true);
				checkAllBoxes();
			} else {
				pingCheck.setChecked(false);
			}
			break;
		case R.id.pingCbExt:
			if (checked) {
				pingExtCheck.setChecked(true);
				checkAllBoxes();
			} else {
				pingExtCheck.setChecked(false);
			}
			break;
		case R.id.bandwidthCb:
			if (checked) {
				bandwidthCheck.setChecked(true);
				checkAllBoxes();
			} else {
				bandwidthCheck.setChecked(false);
			}
			break;
		case R.id.bandwidthCbExt:
			if (checked) {
				bandwidthExtCheck.setChecked(true);
				checkAllBoxes();
			} else {
				bandwidthExtCheck.setChecked(false);
			}
			break;
		case R.id.socketCb:
			if (checked) {
				socketCheck.setChecked(true);
				checkAllBoxes();
			} else {
				socketCheck.setChecked(false);
			}
			break;
		}
	}

	// Internal Classes
	// Runs the checked tests one after another, waiting for each one to finish
	public class TestRunner extends Thread implements Runnable {
		public boolean	cleared	= false;

		@Override
		public void run() {
			// Disable Run Tests button
			runOnUiThread(new NetworkTestButtonsToggle(NetworkTest.this, false));
			// Reset so that a finished value left from an earlier run cannot end the new run's
			// first wait.
			testState = TestState.IDLE;

			// Begin Ping Test
			if (pingCheck.isChecked()) {
				testState = TestState.PING_START;
				// Views are touched and the test is launched, so this work is posted to the UI
				// thread while the runner stays here and polls.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clear any residual test results
						if(!cleared) {
							cleared = true;
							clearResults();
						}
						pingLayout.setVisibility(View.VISIBLE);

						// Run first ping test
						new PingTask(NetworkTest.this).execute(secondaryServerHost);
					}
				});
				// Ends when showPingResult sets PING_FINISHED or when testAborted is set; a result
				// is noticed up to one second after it arrives.
				while (true) {
					if (testState == TestState.PING_FINISHED || testAborted) {
						break;
					}
					try {
						sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Begin Socket Test
			if (socketCheck.isChecked() && !testAborted) {
				testState = TestState.SOCKET_START;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clear any residual test results
						if(!cleared) {
							cleared = true;
							clearResults();
							pingLayout.setVisibility(View.GONE);
							pingExtLayout.setVisibility(View.GONE);
							bandwidthLayout.setVisibility(View.GONE);
							bandwidthExtLayout.setVisibility(View.GONE);
						}
						socketLayout.setVisibility(View.VISIBLE);

						// Run socket test
						startSpeedTest(NetworkTest.this, false);
					}
				});
				while (true) {
					if (testState == TestState.SOCKET_FINISH || testAborted) {
						break;
					}
					try {
						sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Begin Bandwidth Test
			if (bandwidthCheck.isChecked() && !testAborted) {
				testState = TestState.BANDWIDTH_START;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clear any residual test results
						if(!cleared) {
							cleared = true;
							clearResults();
							pingLayout.setVisibility(View.GONE);
							pingExtLayout.setVisibility(View.GONE);
						}
						bandwidthSpeedView.setVisibility(View.VISIBLE);
						bandwidthLayout.setVisibility(View.VISIBLE);

						// Run bandwidth test
						startSpeedTest(NetworkTest.this, true);
					}
				});
				while (true) {
					if (testState == TestState.BANDWIDTH_FINISH || testAborted) {
						break;
					}
					try {
						sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Begin (External Domain) Ping Test
			if (pingExtCheck.isChecked() && !testAborted) {
				testState = TestState.PING_EXT_START;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clear any residual test results
						if(!cleared) {
							cleared = true;
							clearResults();
							pingLayout.setVisibility(View.GONE);
						}
						pingExtLayout.setVisibility(View.VISIBLE);

						// Run second ping test
						new PingTask(NetworkTest.this).execute(externalHost);
					}
				});
				while (true) {
					if (testState == TestState.PING_EXT_FINISHED || testAborted) {
						break;
					}
					try {
						sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Begin (External Domain) Bandwidth Test
			if (bandwidthExtCheck.isChecked() && !testAborted) {
				testState = TestState.BANDWIDTH_EXT_START;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clear any residual test results
						if(!cleared) {
							cleared = true;
							clearResults();
							pingLayout.setVisibility(View.GONE);
							pingExtLayout.setVisibility(View.GONE);
							bandwidthLayout.setVisibility(View.GONE);
						}
						extSpeedTestView.setVisibility(View.VISIBLE);
						bandwidthExtLayout.setVisibility(View.VISIBLE);

						// Run external bandwidth test
						startSpeedTest(NetworkTest.this, true);
					}
				});
				while (true) {
					if (testState == TestState.BANDWIDTH_EXT_FINISH || testAborted) {
						break;
					}
					try {
						sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Re-enable Run Tests button
			runOnUiThread(new NetworkTestButtonsToggle(NetworkTest.this, true));
		}
	}

	/**
	 * When wifiDisable is set and networkType is not 2, it opens WifiDisableActivity, found by
	 * name, instead of testing, and falls back to ErrorActivity if that class is missing. In that
	 * case no result arrives, so the runner waits until the pause caused by the new activity sets
	 * testAborted. Otherwise it builds the validation URL and starts a NetworkTestLoginCallback
	 * that carries the bandwidth flag.
	 */
	public static void startSpeedTest(final NetworkTest ntActivity, final boolean bandWidthTest) {
		final NuboParams clientParams = NuboParams.getInstance();

		if (clientParams.wifiDisable&&ConnectionState.getInstance().networkType != 2) {
			try {
				final Class<?> wifiAct = Class.forName("com.taldalio.login.WifiDisableActivity");
				GeneralUtils.startActivityForClass(ntActivity, wifiAct);
			} catch (ClassNotFoundException e) {
				Log.e(NETWORKTEST_LOG_FRAGMENT, "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
				GeneralUtils.startActivityForClass(ntActivity, ErrorActivity.class);
			}

		} else {
			// In service mode the SCM provisioning user id is used; otherwise the VaId is used.
			String userId = NuboParams.withService ? clientParams.getScmProvisioningUserId() : clientParams.getVaId();
			final String clientIdExistUrl = MgmtUrls.validateUrl(userId, clientParams.getDeviceId(), ClientApp.versionName,
					clientParams.hideNuboAppPackageName);
			final NetworkTestLoginCallback loginTask = new NetworkTestLoginCallback(ntActivity, false, clientIdExistUrl,
					null, bandWidthTest);
			loginTask.start();
		}
	}

	// Shows a bandwidth result; after the first step the next measurement is started
	public void showBandwidthResult(boolean isDownload, String result) {
		// Scrolls so the newest result is in view.
		scrollView.scrollTo(0, scrollView.getBottom());
		// BANDWIDTH_START selects the internal views; any other state selects the external views.
		// A download result starts a new BandwidthTestTask with false, stored so onPause can stop
		// it. The upload result writes the hostname and sets the finished state that releases the
		// runner.
		if (testState == TestState.BANDWIDTH_START) {
			if (isDownload) {
				downloadView.setText(result);
				bandwidthTask = new BandwidthTestTask(this, false);
				bandwidthTask.execute(serverHost);
			} else {
				uploadView.setText(result);
				bandwidthServerView.setText("hostname: " + serverHost);
				testState = TestState.BANDWIDTH_FINISH;
			}
		} else {
			if (isDownload) {
				extDownloadView.setText(result);
				bandwidthTask = new BandwidthTestTask(this, false);
				bandwidthTask.execute(externalHost);
			} else {
				extUploadView.setText(result);
				extBandwidthServerView.setText("hostname: " + externalHost);
				testState = TestState.BANDWIDTH_EXT_FINISH;
			}
		}
	}

	/**
	 * Restarts the progress animation and puts placeholder labels back. At the download step both
	 * labels are reset; at the upload step only the upload label is reset, so the download figure
	 * stays visible.
	 */
	public void resetBandwidthViews(boolean isDownload) {
		if (testState == TestState.BANDWIDTH_START) {
			bandwidthSpeedView.reset();
			bandwidthSpeedView.startProgress();

			if (isDownload) {
				downloadView.setText(getResources().getString(R.string.network_bandwidth_download));
			}
			uploadView.setText(getResources().getString(R.string.network_bandwidth_upload));

			if (isDownload)
				downloadView.setVisibility(View.VISIBLE);
			else
				uploadView.setVisibility(View.VISIBLE);
		} else {
			extSpeedTestView.reset();
			extSpeedTestView.startProgress();

			if (isDownload) {
				extDownloadView.setText(getResources().getString(R.string.network_bandwidth_download));
			}
			extUploadView.setText(getResources().getString(R.string.network_bandwidth_upload));

			if (isDownload)
				extDownloadView.setVisibility(View.VISIBLE);
			else
				extUploadView.setVisibility(View.VISIBLE);
		}
	}

	// Shows a ping result and marks the ping test as finished
	public void showPingResult(String server, String summary) {
		// PING_START selects the internal views; any other state, normally PING_EXT_START, selects
		// the external ones. Setting the finished state releases the runner's wait.
		if (testState == TestState.PING_START) {
			pingServerView.setText(server);
			summaryView.setText(summary);
			testState = TestState.PING_FINISHED;
		} else {
			pingServerExtView.setText(server);
			summaryExtView.setText(summary);
			testState = TestState.PING_EXT_FINISHED;
		}

	}

	// Utility function to check-off all boxes for testing
	public final void checkAllBoxes() {
		if (pingCheck.isChecked() && pingExtCheck.isChecked() && bandwidthCheck.isChecked()
				&& bandwidthExtCheck.isChecked() && socketCheck.isChecked()) {
			pingCheck.setChecked(true);
			pingExtCheck.setChecked(true);
			bandwidthCheck.setChecked(true);
			bandwidthExtCheck.setChecked(true);
			socketCheck.setChecked(true);
		}
	}

	/**
	 * Empties every result text and hides every result layout except pingLayout, whose visibility
	 * the runner sets itself.
	 */
	public final void clearResults() {
		// Clear results
		pingView.setText("");
		summaryView.setText("");
		pingServerView.setText("");
		pingExtLayout.setVisibility(View.GONE);
		pingExtView.setText("");
		summaryExtView.setText("");
		pingServerExtView.setText("");
		bandwidthLayout.setVisibility(View.GONE);
		bandwidthSpeedView.setVisibility(View.GONE);
		downloadView.setText("");
		uploadView.setText("");
		bandwidthServerView.setText("");
		bandwidthExtLayout.setVisibility(View.GONE);
		extSpeedTestView.setVisibility(View.GONE);
		extDownloadView.setText("");
		extUploadView.setText("");
		extBandwidthServerView.setText("");
		socketLayout.setVisibility(View.GONE);
		socketServerView.setText("");
		gatewayReturnView.setText("");
		socketSummaryView.setText("");
		socketServerView.setText("");
	}

	/**
	 * Setting SOCKET_FINISH releases the runner's wait for the socket test.
	 */
	public void showSocketResult(String summary, String server) {
		socketSummaryView.setText(summary);
		socketServerView.setText(server);
		scrollView.scrollTo(0, scrollView.getBottom());
		testState = TestState.SOCKET_FINISH;
	}

	//
	// Button Click Listeners
	//

	public View.OnClickListener	runTestsClickListener	= new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (v.getId() == R.id.runTests) {
														NuboParams clientParams = NuboParams.getInstance();
														// Applies the same network guard as startSpeedTest
														// before any test starts.
														if(clientParams.wifiDisable&&ConnectionState.getInstance().networkType != 2) {
															try {
																final Class<?> wifiAct = Class.forName("com.taldalio.login.WifiDisableActivity");
																GeneralUtils.startActivityForClass(NetworkTest.this, wifiAct);
															} catch (ClassNotFoundException e) {
																Log.e(NETWORKTEST_LOG_FRAGMENT, "WifiDisableActivity. Class Not Found Exception"+e.getMessage());
																GeneralUtils.startActivityForClass(NetworkTest.this, ErrorActivity.class);
															}
														} else {
															// Reset so an abort from a previous run does not
															// skip the tests of this one.
															testAborted = false;
															testThread = new TestRunner();
															testThread.start();
														}
													}
												}
											};
}
