/*
 * Imitates WifiP2pManager through files in a folder instead of a radio: phones see each other's
 * services and form a group only through those files. Every ActionListener gets onSuccess, where
 * the real manager can report onFailure.
 */
package com.weltavex.crosstalk.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the Wi-Fi Direct radio: a Robolectric shadow of WifiP2pManager, for the tests and the start.
 * Phones are in range when they share a radio folder (setting crosstalk.radio; else a new temporary
 * folder each time the app initializes the radio). Each advertised service is a file there; a group forms
 * through the files "connect" (a phone connected) and "listening" (the group owner listens).
 * Settings: crosstalk.phone (this phone's name), crosstalk.groupOwner, crosstalk.ownerAddress (loopback).
 * Every ActionListener hears success on the main looper.
 */
@Implements(WifiP2pManager.class)
public class RadioShadow {
	private static Path radio;
	private static Handler handler;
	private static DnsSdServiceResponseListener serviceListener;
	private static boolean discovering;
	private static boolean formed;
	private static Set<String> reported = new HashSet<String>();
	private static WifiP2pInfo info;

	/** Puts a phone that advertises the service instanceName of registrationType in range. */
	public static void putInRange(String phone, String instanceName, String registrationType) {
		write(phone+".service", instanceName+"\n"+registrationType);
	}

	/** The other phone, group owner, listens: this phone's group forms. */
	public static void ownerListens() {
		write("listening", "4545");
	}

	private static String phone() {
		return System.getProperty("crosstalk.phone", "phone");
	}

	private static boolean groupOwner() {
		return Boolean.getBoolean("crosstalk.groupOwner");
	}

	private static void write(String file, String text) {
		try {
			Files.write(radio.resolve(file), text.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void answer(ActionListener listener) {
		if(listener!=null)
			handler.post(listener::onSuccess);
	}

	private static void tick() {
		try {
			if(discovering && serviceListener!=null) {
				try(DirectoryStream<Path> services = Files.newDirectoryStream(radio, "*.service")) {
					for(Path service : services) {
						String phone = service.getFileName().toString().replace(".service", "");
						if(!phone.equals(phone()) && reported.add(phone)) {
							String[] advertised = new String(Files.readAllBytes(service), "UTF-8").split("\n");
							WifiP2pDevice device = new WifiP2pDevice();
							device.deviceName = phone;
							device.deviceAddress = String.format("02:00:00:00:00:%02x", phone.hashCode()&0xff);
							device.status = WifiP2pDevice.AVAILABLE;
							serviceListener.onDnsSdServiceAvailable(advertised[0], advertised[1], device);
						}
					}
				}
			}
			if(!formed && Files.exists(radio.resolve(groupOwner() ? "connect" : "listening"))) {
				formed = true;
				info = new WifiP2pInfo();
				info.groupFormed = true;
				info.isGroupOwner = groupOwner();
				info.groupOwnerAddress = InetAddress.getByName(System.getProperty("crosstalk.ownerAddress", "127.0.0.1"));
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
						.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		handler.postDelayed(RadioShadow::tick, 200);
	}

	@Implementation
	protected Channel initialize(Context context, Looper looper, ChannelListener listener) {
		try {
			String shared = System.getProperty("crosstalk.radio");
			radio = (shared!=null) ? Paths.get(shared) : Files.createTempDirectory("radio");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		handler = new Handler(looper);
		serviceListener = null;
		discovering = false;
		formed = false;
		handler.postDelayed(RadioShadow::tick, 200);
		return ReflectionHelpers.newInstance(Channel.class);
	}

	@Implementation
	protected void addLocalService(Channel channel, WifiP2pServiceInfo service, ActionListener listener) {
		write(phone()+".service", ServiceInfoShadow.advertised);
		answer(listener);
	}

	/**
	 * Unlike the real manager, the TXT record listener is dropped and never called.
	 */
	@Implementation
	protected void setDnsSdResponseListeners(Channel channel, DnsSdServiceResponseListener services, DnsSdTxtRecordListener records) {
		serviceListener = services;
	}

	@Implementation
	protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
		answer(listener);
	}

	/**
	 * Ignores which request is passed and stops all service reporting; the real manager removes
	 * only the given request.
	 */
	@Implementation
	protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
		discovering = false;
		answer(listener);
	}

	@Implementation
	protected void discoverServices(Channel channel, ActionListener listener) {
		discovering = true;
		reported.clear();
		answer(listener);
	}

	@Implementation
	protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
		write("connect", config.deviceAddress);
		answer(listener);
	}

	/**
	 * Calls the listener at once on the calling thread, where the real manager answers later
	 * through the channel's looper; as owner it also writes the listening file.
	 */
	@Implementation
	protected void requestConnectionInfo(Channel channel, ConnectionInfoListener listener) {
		listener.onConnectionInfoAvailable(info);
		if(info.isGroupOwner)
			ownerListens();
	}

	@Implementation
	protected void cancelConnect(Channel channel, ActionListener listener) {
		formed = false;
		try {
			Files.deleteIfExists(radio.resolve("connect"));
			Files.deleteIfExists(radio.resolve("listening"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		answer(listener);
	}

	/**
	 * Changes nothing and reports success; the real call tears down the P2P group.
	 */
	@Implementation
	protected void removeGroup(Channel channel, ActionListener listener) {
		answer(listener);
	}

	/** Keeps the instance name and registration type that the app advertises. */
	@Implements(WifiP2pDnsSdServiceInfo.class)
	public static class ServiceInfoShadow {
		private static String advertised;

		@Implementation
		protected static WifiP2pDnsSdServiceInfo newInstance(String instanceName, String serviceType, Map<String, String> txtMap) {
			advertised = instanceName+"\n"+serviceType;
			return Shadow.directlyOn(WifiP2pDnsSdServiceInfo.class, "newInstance", ClassParameter.from(String.class, instanceName),
					ClassParameter.from(String.class, serviceType), ClassParameter.from(Map.class, txtMap));
		}
	}
}
