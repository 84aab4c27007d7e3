package com.weltavex.crosstalk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltavex.crosstalk.CrosstalkFragment;
import com.weltavex.crosstalk.Launcher;
import com.weltavex.crosstalk.R;
import com.weltavex.crosstalk.ServiceListFragment;
import com.weltavex.crosstalk.WavHeader;
import com.weltavex.crosstalk.WiFiServiceDiscoveryActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Host runner for one phone of the two-phone start (stubs/two-phones.sh runs two, each in its own JVM,
 * with JUnitCore). It does the host's and the user's part: builds the launcher, starts the activity that
 * the launcher asks for, idles the main looper, taps the other phone in the list and, after
 * crosstalk.seconds of recording, selects Discover (both as the client), waits for the saved WAV and
 * copies it to crosstalk.out/PHONE.wav. It prints what the phone's screen shows on the way.
 * Settings: crosstalk.phone, crosstalk.groupOwner, crosstalk.mic (a 16-bit mono WAV; a tone by default),
 * crosstalk.seconds, crosstalk.out, and RadioShadow's.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	private final String phone = System.getProperty("crosstalk.phone", "phone");
	private WiFiServiceDiscoveryActivity activity;
	private String shown = "";

	/** Writes a 16-bit mono WAV file. */
	public static void writeWav(File file, int sampleRate, short[] samples) throws IOException {
		try(DataOutputStream output = new DataOutputStream(new FileOutputStream(file))) {
			WavHeader header = new WavHeader(output);
			header.initHeader();
			header.sampleRate = sampleRate;
			header.dataSize = samples.length*2;
			header.writeHeaderStream();
			for(short sample : samples)
				output.writeShort(Short.reverseBytes(sample));
		}
	}

	/** The WAV file that the app has saved whole in folder, or null. */
	public static File savedWav(File folder) {
		for(File wav : folder.listFiles((dir, name) -> name.endsWith(".wav"))) {
			try(RandomAccessFile file = new RandomAccessFile(wav, "r")) {
				file.seek(40);
				if(file.length()==44L+Integer.reverseBytes(file.readInt()))
					return wav;
			} catch (IOException e) {
				// not written yet
			}
		}
		return null;
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		for(int i=0;!condition.getAsBoolean();i++) {
			if(i==600)
				throw new AssertionError("phone "+phone+" waited a minute");
			idle();
		}
	}

	private void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(100);
		Fragment screen = activity.getFragmentManager().findFragmentById(R.id.container_root);
		String now;
		if(screen instanceof CrosstalkFragment)
			now = "recording screen, peer level "+((ProgressBar) activity.findViewById(R.id.level)).getProgress();
		else {
			now = "status: "+((TextView) activity.findViewById(R.id.status_text)).getText()+"; list:";
			ListAdapter peers = ((ServiceListFragment) activity.getFragmentManager().findFragmentByTag("services")).getListAdapter();
			for(int i=0;i<peers.getCount();i++)
				now += " "+peers.getItem(i);
		}
		if(!now.equals(shown))
			System.out.println("["+phone+"] "+(shown = now));
	}

	private boolean recording() {
		return activity.getFragmentManager().findFragmentById(R.id.container_root) instanceof CrosstalkFragment;
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		boolean client = !Boolean.getBoolean("crosstalk.groupOwner");
		String mic = System.getProperty("crosstalk.mic", "");
		if(mic.isEmpty()) { // a tone: 440 Hz on the group owner, 660 Hz on the client
			short[] tone = new short[44100*(Integer.getInteger("crosstalk.seconds", 5)+10)];
			for(int i=0;i<tone.length;i++)
				tone[i] = (short)(8000*Math.sin(2*Math.PI*(client ? 660 : 440)*i/44100));
			mic = new File(app.getCacheDir(), "tone.wav").getPath();
			writeWav(new File(mic), 44100, tone);
		}
		MicSource.play(mic);
		Robolectric.buildActivity(Launcher.class).setup();
		activity = Robolectric.buildActivity(WiFiServiceDiscoveryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		if(client) {
			ServiceListFragment list = (ServiceListFragment) activity.getFragmentManager().findFragmentByTag("services");
			await(() -> list.getListAdapter().getCount() > 0);
			System.out.println("["+phone+"] taps "+list.getListAdapter().getItem(0));
			shadowOf(list.getListView()).performItemClick(0);
		}
		await(this::recording);
		for(int i=0;i<Integer.getInteger("crosstalk.seconds", 5)*10 && recording();i++)
			idle();
		if(client) {
			System.out.println("["+phone+"] selects Discover");
			shadowOf(activity).clickMenuItem(R.id.atn_direct_discover);
		}
		File folder = app.getExternalFilesDir(null);
		await(() -> savedWav(folder)!=null && !recording());
		Path out = Paths.get(System.getProperty("crosstalk.out", "recordings"));
		Files.createDirectories(out);
		Path saved = Files.copy(savedWav(folder).toPath(), out.resolve(phone+".wav"), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("["+phone+"] saved "+saved.toAbsolutePath());
	}
}
