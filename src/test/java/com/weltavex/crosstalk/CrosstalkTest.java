/*
 * Robolectric tests that drive the app through its real entry path: start() runs the Launcher and
 * builds the discovery activity from the intent it starts. RadioShadow stands in for Wi-Fi Direct,
 * so a peer is put in range by writing into its folder, and MicSource feeds AudioRecord from a
 * WAV. Socket tests use real loopback port 4545, which a session from an earlier test may still
 * hold. await advances the main looper and real time together, so UI work and background threads
 * both progress.
 */
package com.weltavex.crosstalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltavex.crosstalk.stubs.MicSource;
import com.weltavex.crosstalk.stubs.Phone;
import com.weltavex.crosstalk.stubs.RadioShadow;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrosstalkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<WiFiServiceDiscoveryActivity> controller;
	private WiFiServiceDiscoveryActivity activity;

	/**
	 * setup runs create, start and resume; building from the Launcher's intent keeps its
	 * PREMIUM_COPY extra.
	 */
	private void start() {
		Robolectric.buildActivity(Launcher.class).setup();
		Intent intent = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(WiFiServiceDiscoveryActivity.class, intent).setup();
		activity = controller.get();
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds, each 100 ms of looper time and 50 ms of real sleep (about 10 s real)
		// before the final assert fails.
		for(int i=0;i<200 && !condition.getAsBoolean();i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
	}

	private Fragment screen() {
		return activity.getFragmentManager().findFragmentById(R.id.container_root);
	}

	private ListView peers() {
		return ((ServiceListFragment) activity.getFragmentManager().findFragmentByTag("services")).getListView();
	}

	/** Port 4545, once an earlier test's session has let it go. */
	private static ServerSocket take4545() throws Exception {
		// i counts failures: the bind is tried 51 times, 100 ms apart (about 5 s), and the 51st
		// BindException is thrown.
		for(int i=0;;i++)
			try {
				return new ServerSocket(4545);
			} catch (BindException e) {
				if(i==50)
					throw e;
				Thread.sleep(100);
			}
	}

	private void tapPeer(boolean groupOwner) throws InterruptedException {
		// Set before start() so the first radio tick already sees it.
		System.setProperty("crosstalk.groupOwner", ""+groupOwner);
		start();
		RadioShadow.putInRange("peer", "CrosstalkPeer", "_presence._tcp");
		await(() -> peers().getCount()==1);
		shadowOf(peers()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Connecting to service", status());
	}

	private void joinPeerAsOwner() throws InterruptedException {
		tapPeer(true);
		await(() -> screen() instanceof CrosstalkFragment);
	}

	/** A 16-bit mono WAV whose samples all have one value. */
	static void writeWav(File file, int sampleRate, int frames, short value) throws IOException {
		// frames is the sample count, so the file is 44 + 2*frames bytes; e.g. 7000 frames give
		// 14044 bytes.
		short[] samples = new short[frames];
		Arrays.fill(samples, value);
		Phone.writeWav(file, sampleRate, samples);
	}

	static short[] readSamples(File wav) throws IOException {
		byte[] bytes = new FileInputStream(wav).readAllBytes();
		short[] samples = new short[(bytes.length-44)/2];
		// Little-endian: the low byte is masked so it is not sign-extended, while the high byte
		// keeps its sign; e.g. bytes 0x30, 0xF8 give -2000.
		for(int i=0;i<samples.length;i++)
			samples[i] = (short)((bytes[44+2*i]&0xff)|(bytes[45+2*i]<<8));
		return samples;
	}

	@Test
	public void startAdvertisesAndDiscovers() {
		start();
		// Default true makes the check fail if the extra were missing; Store answers unpaid, so
		// the value is false.
		assertFalse(activity.getIntent().getBooleanExtra("PREMIUM_COPY", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Service discovery initiated", status());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.atn_direct_enable));
		assertEquals(4, menu.size());
		assertEquals("Discover", menu.findItem(R.id.atn_direct_discover).getTitle());
	}

	@Test
	public void findsOnlyCrosstalkPeersAndDiscoverLooksAgain() throws Exception {
		start();
		// Only the _presence._tcp service appears; the printer's service is not listed.
		RadioShadow.putInRange("other", "PrinterService", "_ipp._tcp");
		RadioShadow.putInRange("peer", "CrosstalkPeer", "_presence._tcp");
		await(() -> peers().getCount()==1);
		assertEquals("peer", ((ServiceEntry) peers().getItemAtPosition(0)).device.deviceName);
		// Discover clears the list; RadioShadow forgets reported phones on discoverServices, so
		// the same peer comes back.
		shadowOf(activity).clickMenuItem(R.id.atn_direct_discover);
		assertEquals(0, peers().getCount());
		await(() -> peers().getCount()==1);
	}

	@Test
	public void joiningAsOwnerListensOn4545() throws Exception {
		joinPeerAsOwner();
		assertEquals(View.GONE, activity.findViewById(R.id.status_text).getVisibility());
		new Socket("127.0.0.1", 4545).close();
	}

	@Test
	public void joiningAsClientConnectsToTheOwner() throws Exception {
		// The test plays the group owner by holding 4545 before the app tries to connect.
		try(ServerSocket owner = take4545()) {
			tapPeer(false);
			// Writes the listening file, so the client's group forms in RadioShadow with the owner
			// on loopback.
			RadioShadow.ownerListens();
			await(() -> screen() instanceof CrosstalkFragment);
			owner.setSoTimeout(10000);
			// accept returns only if the app connected within 10 s; otherwise a
			// SocketTimeoutException fails the test.
			owner.accept().close();
		}
	}

	@Test
	public void portTakenIsLoggedWithoutCrash() throws Exception {
		// The port stays held through the tap, so the app cannot listen on it.
		ServerSocket taken = take4545();
		tapPeer(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen() instanceof ServiceListFragment);
		taken.close();
	}

	@Test
	public void olderPeerGetsIncompatibleVersionsDialog() throws Exception {
		joinPeerAsOwner();
		try(Socket peer = new Socket("127.0.0.1", 4545)) {
			// The long 19 goes out in little-endian byte order, since DataOutputStream writes
			// big-endian.
			new DataOutputStream(peer.getOutputStream()).writeLong(Long.reverseBytes(19));
			await(() -> ShadowAlertDialog.getLatestAlertDialog()!=null);
		}
		assertEquals("Incompatible versions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void peerDroppingInSetupWhileAwayEndsTheSessionAndKeepsOneReceiver() throws Exception {
		joinPeerAsOwner();
		// The peer connects and hangs up while the activity is stopped.
		controller.pause().stop();
		new Socket("127.0.0.1", 4545).close();
		// The status line comes back once the session has ended.
		await(() -> activity.findViewById(R.id.status_text).getVisibility()==View.VISIBLE);
		controller.restart().resume();
		assertTrue(screen() instanceof ServiceListFragment);
		// Exactly one WifiP2pReceiver may be registered after the stop-and-restart cycle.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof WifiP2pReceiver).count());
	}

	@Test
	public void recordsBothPhonesAndSavesStereoAtTheLowerRate() throws Exception {
		File mic = new File(app.getCacheDir(), "mic.wav");
		// Own mic: 441000 frames at 44100 Hz, ten seconds at value 1000, played by every
		// AudioRecord made from here on.
		writeWav(mic, 44100, 441000, (short)1000);
		MicSource.play(mic.getPath());
		joinPeerAsOwner();
		// the second phone: its own settings, and its session a clock second before the app's
		Context peerPhone = new ContextWrapper(app) {
			@Override
			public SharedPreferences getSharedPreferences(String name, int mode) {
				// Redirecting every preferences file to one named peer gives this phone settings
				// apart from the app's.
				return super.getSharedPreferences("peer", mode);
			}
		};
		// The saved WAV is expected at this lower rate.
		PreferenceManager.getDefaultSharedPreferences(peerPhone).edit().putString("sampleRate", "22050").commit();
		Socket socket = new Socket();
		AudioSession peer = new AudioSession(peerPhone, socket, new Handler(Looper.getMainLooper(), msg -> {
			if(msg.what==1109) { // the peer's mic: one second at -2000
				try {
					AudioSession session = (AudioSession) msg.obj;
					// 22050 samples at 22050 Hz make one second; reverseBytes makes each sample
					// little-endian on the stream.
					for(int i=0;i<22050;i++)
						session.getWriter().writeShort(Short.reverseBytes((short)-2000));
					session.getWriter().flush();
					session.startPlayback();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return true;
		}), null, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		socket.connect(new InetSocketAddress("127.0.0.1", 4545));
		new Thread(peer).start();
		ProgressBar level = (ProgressBar) activity.findViewById(R.id.level);
		// The peer's level rises above 0 only after its audio reaches the app.
		await(() -> level.getProgress() > 0);
		socket.setSoLinger(true, 0); // the peer hangs up with audio unread: the app sees a reset
		peer.closeStreams();
		File folder = app.getExternalFilesDir(null);
		// savedWav returns a file only once its data size matches its length, so a half-written
		// WAV is not read.
		await(() -> Phone.savedWav(folder)!=null);
		assertTrue(screen() instanceof ServiceListFragment);
		byte[] header = new FileInputStream(Phone.savedWav(folder)).readNBytes(28);
		// Offset 22 holds the channel count and 24 the sample rate; two bytes suffice, as 22050
		// fits in 16 bits.
		assertEquals(2, header[22]);
		assertEquals(22050, (header[24]&0xff)|((header[25]&0xff)<<8));
		short[] samples = readSamples(Phone.savedWav(folder));
		// Frame 0: the left side is the own mic at 1000, the right side the peer at -2000.
		assertEquals(1000, samples[0]);
		assertEquals(-2000, samples[1]);
		int peerSamples = 0;
		// Right-channel samples sit at odd indexes.
		for(int i=1;i<samples.length;i+=2)
			peerSamples += samples[i]==-2000 ? 1 : 0;
		assertEquals(22050, peerSamples); // each block once
	}

	@Test
	public void mixerPutsOwnMicLeftPadsThePeerAndCutsAFreeCopyAt60s() throws Exception {
		String basePath = new File(app.getFilesDir(), "mix").getPath();
		// The inputs are WAVs, so their 44-byte headers match what AudioMixer skips: 7000 own
		// frames of 1 and 10 peer frames of 2, at 100 Hz.
		writeWav(new File(basePath+".raw4"), 100, 7000, (short)1);
		writeWav(new File(basePath+".raw3"), 100, 10, (short)2);
		for(boolean premiumCopy : new boolean[] {false, true}) {
			AudioMixer mixer = new AudioMixer(app, basePath, premiumCopy, 100);
			Thread thread = new Thread(mixer);
			thread.start();
			// stop may run before run() waits; the flag is checked first, so join still returns.
			mixer.stop();
			thread.join();
			short[] samples = readSamples(new File(basePath+".wav"));
			// Free: 60 s * 100 Hz = 6000 frames, 12000 samples; premium keeps all 7000 frames,
			// 14000 samples.
			assertEquals(premiumCopy ? 14000 : 12000, samples.length);
			assertEquals(1, samples[0]);
			// Index 19 is the peer's tenth and last sample; index 21, the right side of frame 10,
			// is padding.
			assertEquals(2, samples[19]);
			assertEquals(0, samples[21]);
			// The second-last sample is the left side of the last frame, still own audio.
			assertEquals(1, samples[samples.length-2]);
		}
	}

	@Test
	public void settingsStoreTheSampleRate() {
		start();
		// The settings menu item starts AppPreferences; building it from that intent runs its real
		// onCreate.
		shadowOf(activity).clickMenuItem(R.id.settings_edit);
		AppPreferences settings = Robolectric.buildActivity(AppPreferences.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((ListPreference) settings.findPreference("sampleRate")).setValue("8000");
		assertEquals("8000", PreferenceManager.getDefaultSharedPreferences(app).getString("sampleRate", null));
	}

	@Test
	public void helpOpensTheHelpScreen() {
		start();
		shadowOf(activity).clickMenuItem(R.id.help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(help.findViewById(android.R.id.content).isShown());
	}

	@Test
	public void contactOpensAnEmailChooser() {
		start();
		shadowOf(activity).clickMenuItem(R.id.contactUs);
		// The email intent is wrapped inside the chooser as EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Stereo Recorder feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void upGoesBack() {
		start();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
