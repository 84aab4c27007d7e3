/*
 * Drives the Wi-Fi Direct side of the app on the main thread: it advertises a DNS-SD service named
 * CrosstalkPeer, lists peers with the same name in a fragment tagged "services", and connects to
 * the one the user picks. When connection info arrives, the group owner starts a
 * ServerAcceptThread and the other peer a ClientConnectThread, both given this activity's Handler.
 * handleMessage reacts to the session's messages by attaching it to a CrosstalkFragment, starting
 * the recorders and AudioMixer, or tearing down. onStatus is the shared teardown: it releases the
 * wake and Wi-Fi locks, cancels the connection and restarts discovery.
 */
package com.weltavex.crosstalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WiFiServiceDiscoveryActivity 	extends 	Activity 
							implements 	ConnectionInfoListener, 
									Handler.Callback,
									StatusListener,
									CrosstalkFragment.HandlerProvider,
									ServiceListFragment.ServiceSelectListener {
	// Vars and declaration
	
	private WifiP2pManager p2pManager;
	private WifiP2pManager.Channel channel;
	private WifiP2pDnsSdServiceRequest serviceRequest;
    	private final IntentFilter intentFilter = new IntentFilter();
	private BroadcastReceiver receiver = null;
	private CrosstalkFragment connectionFragment;
	private ServiceListFragment serviceListFragment;
	private WakeLock wakeLock;
	private WifiLock wifiLock;
	/**
	 * Created during construction on the main thread, so messages posted from session threads are
	 * handled in handleMessage on the main thread.
	 */
	private Handler handler = new Handler(this);
	private TextView statusText;
	/**
	 * Set in onStop and onPause, cleared in onRestart; onStatus reads it to decide whether a
	 * fragment transaction can be committed now.
	 */
	private boolean paused = false;
	/**
	 * Set when onStatus ran while paused, so that onRestart puts the service list back.
	 */
	private boolean restartPending = false;
	private boolean ownerReady = false;
	private AudioMixer fileRecorder = null;
	private boolean premiumCopy;
	/**
	 * Non-null once a peer is chosen; while set, the discovery listener stops filling the list and
	 * reconnects when that device is announced again. Message 1108 clears it.
	 */
	private ServiceEntry selectedService = null;
	private boolean connected = false;
	
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Advertises this device with a TXT record and starts discovery right away, without waiting
	 * for the add to succeed.
	 */
	private void addLocalService() {
		Map<String,String> record = new HashMap<String,String>();
			record.put("available","visible");
	
		WifiP2pDnsSdServiceInfo info = WifiP2pDnsSdServiceInfo.newInstance("CrosstalkPeer","_presence._tcp",record);
		p2pManager.addLocalService(channel, info, new ActionListener() {
			@Override
			public void onSuccess() {
				showStatus("Added Local Service");
			}

			@Override
			public void onFailure(int error) {
				showStatus("Failed to add a service");
			}
		});
		setupDiscovery();
	}
	
	private void setupDiscovery() {
		p2pManager.setDnsSdResponseListeners(channel,
			new DnsSdServiceResponseListener(){

				@Override
				public void onDnsSdServiceAvailable(String instanceName,
						String registrationType,
						WifiP2pDevice srcDevice) {
					// Only peers advertising the same instance name are considered, compared
					// without regard to case.
					if(instanceName.equalsIgnoreCase("CrosstalkPeer")) {
						ServiceListFragment servicelistfragment = (ServiceListFragment) getFragmentManager().findFragmentByTag("services");
							if(servicelistfragment!=null && selectedService==null) {
								ServiceListFragment.ServiceListAdapter adapter = (ServiceListFragment.ServiceListAdapter) servicelistfragment.getListAdapter();
								ServiceEntry entry = new ServiceEntry();
									entry.device = srcDevice;
									entry.instanceName = instanceName;
									entry.registrationType = registrationType;
								adapter.add(entry);
								adapter.notifyDataSetChanged();
								Log.d("crosstalk", "onBonjourServiceAvailable "+instanceName);
							} else {
								// Matching by device address retries a chosen peer each time
								// discovery reports it again, e.g. one that was not yet available.
								if((selectedService!=null) && (srcDevice.deviceAddress.equals(selectedService.device.deviceAddress))) {
									connectToService(selectedService);
								}
							}
					}
				}},
				
			new DnsSdTxtRecordListener() {

				@Override
				public void onDnsSdTxtRecordAvailable(String fullDomainName,
						Map<String, String> txtRecordMap, WifiP2pDevice srcDevice) {
				}}
			
		);
		
		// newInstance with no arguments asks for every DNS-SD service; the name check in the
		// listener narrows the results.
		serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
		addServiceRequest();
		discoverServices();
	}
	
	/**
	 * Opens a chooser for a plain-text feedback mail with recipients, copy recipients and subject
	 * filled in.
	 */
	private void doContact() {
		String[] TO = {"feedback@mail.example"};
		String[] CC = {"developer@mail.example"};
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_CC, CC);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Stereo Recorder feedback");
		emailIntent.setType("text/plain");

		startActivity(Intent.createChooser(emailIntent,getResources().getText(R.string.send_to)));
	}
	
	private void addServiceRequest() {
		// Removing the request first keeps repeated calls from onStatus and message 1112 from
		// stacking it; the null listener ignores the outcome.
		p2pManager.removeServiceRequest(channel, serviceRequest, null);
		p2pManager.addServiceRequest(channel, serviceRequest,
			new ActionListener() {

				@Override
				public void onSuccess() {
					showStatus("Added service discovery request");
				}

				@Override
				public void onFailure(int code) {
					showStatus("Failed adding service discovery request");
				}}
		);
	}
	
	private void discoverServices() {
		Log.d("crosstalk","Begin new service discovery.");
		p2pManager.discoverServices(channel, new ActionListener(){
			@Override
			public void onSuccess() {
				Log.d("crosstalk","Service discovery initiated");
				showStatus("Service discovery initiated");
			}

			@Override
			public void onFailure(int code) {
				Log.d("crosstalk", "Service discovery failed with code "+code);
				showStatus("Service discovery failed with code "+code);
			}}
		);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		Bundle extras = this.getIntent().getExtras();
		// The launching intent must carry extras, since getExtras returns null otherwise; a
		// missing PREMIUM_COPY key reads as false.
		premiumCopy = extras.getBoolean("PREMIUM_COPY");
		statusText = (TextView) findViewById(R.id.status_text);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		p2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
		// The main looper makes the P2P callbacks run on the UI thread, where showStatus can
		// update the TextView.
		channel = p2pManager.initialize(this, this.getMainLooper(),null);
		addLocalService();
		serviceListFragment = new ServiceListFragment();
		// The tag "services" is how the discovery listener, clearServiceList and onStatus find
		// this fragment again.
		getFragmentManager().beginTransaction().add(R.id.container_root,serviceListFragment,"services").commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_items, menu);
		menu.removeItem(R.id.atn_direct_enable);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.help:
				Intent intent = new Intent(this, HelpActivity.class);
				this.startActivity(intent);
				break;
				
			case R.id.atn_direct_discover:
				clearServiceList();
				// The discover item runs the full teardown in onStatus, which also clears the list
				// and restarts discovery.
				onStatus("UserInterfaceButton");
				break;
				
			case R.id.settings_edit:
				Log.d("crosstalk", "Call settings activity");
				Intent intent2 = new Intent(this,AppPreferences.class);
				this.startActivity(intent2);
				break;
				
			case  R.id.contactUs:
				doContact();
				break;
				
			case android.R.id.home:
				// Returns early so the home item is not passed on to the superclass.
				super.onBackPressed();
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(receiver==null) { // still registered when paused while connected
			receiver = new WifiP2pReceiver(p2pManager,channel,this);
			this.registerReceiver(receiver, intentFilter);
		}
	}
	
	@Override
	protected void onStop() {
		if((p2pManager!=null) && (channel!=null))	{
			 // Locks are held only during a session, so the group is removed on stop only when no
			 // session is running.
			 if((wakeLock==null) && (wifiLock==null)) {
				p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
					}
					@Override
					public void onFailure(int reason) {
						Log.d("crosstalk", "Disconnect failed. Reason :" + reason);
					}
				});
			}
		}
		super.onStop();
		paused = true;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Fragment frag = getFragmentManager().findFragmentByTag("services");
		if(frag!=null && (wakeLock==null) && (wifiLock==null)) {
		}
		// Applies the fragment swap that onStatus could not commit while the activity was stopped.
		if(restartPending) {
			getFragmentManager().beginTransaction().replace(R.id.container_root, serviceListFragment, "services").commit();
		}
		paused = false;
		restartPending = false;
	}
	
	public void onPause() {
	    super.onPause();
	    paused = true;
	    // While a session holds the locks the receiver stays registered, and onResume then skips
	    // registering a second one.
	    if((wakeLock==null) && (wifiLock==null)) {
	    	this.unregisterReceiver(receiver);
	    	receiver = null;
	    }
	}
	
	@Override
	public Handler getHandler(){
		return this.handler;
	}
	
	@Override
	public void connectToService(ServiceEntry entry) {
		selectedService = entry;
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = selectedService.device.deviceAddress;
		config.wps.setup = WpsInfo.PBC;
		if(serviceRequest!=null)
			p2pManager.removeServiceRequest(channel, serviceRequest,new ActionListener() {

				@Override
				public void onFailure(int code) {
				}

				@Override
				public void onSuccess() {
					
				}});
		if(selectedService.device.status==WifiP2pDevice.AVAILABLE) {
			p2pManager.connect(channel, config, new ActionListener() {
		
				@Override
				public void onSuccess() {
					Log.w("crosstalk", "Connect P2P: Connection to service succeded.");
					showStatus("Connecting to service");
		
				}
		
				@Override
				public void onFailure(final int reason) {
					Log.d("crosstalk", "Connect P2P: Connection to service failed with error "+reason);
					showStatus("Failed connecting to service");
				}
			});
		} else {
			Log.w("crosstalk", "Device not available. Status:"+selectedService.device.status);
		}
	}

	@Override
	public void onStatus(String callerTag) {
		// Stops recording in the connection fragment and in any fragment found under callerTag;
		// the cast assumes such a fragment is a CrosstalkFragment.
		if(connectionFragment!=null)
			connectionFragment.stopRecording();
		Fragment frag = this.getFragmentManager().findFragmentByTag(callerTag);
		if(frag!=null) {
			((CrosstalkFragment)frag).stopRecording();
			
		}
		// Both locks are acquired together in onConnectionInfoAvailable, so checking wakeLock
		// alone covers both; nulling them marks that no session is active.
		if(wakeLock!=null)	{
			wakeLock.release();
			wifiLock.release();
			wakeLock=null;
			wifiLock=null;
		}
		p2pManager.cancelConnect(channel, new ActionListener() {
		    @Override
		    public void onFailure(int reasonCode) {
		    	showStatus("Failed disconnection request -- "+reasonCode);
		    }
	
		    @Override
		    public void onSuccess() {
		    	showStatus("Connection closed.");
		    }
		});
		// Discovery restarts from an empty list so peers from the last search do not linger.
		clearServiceList();
		addServiceRequest();
		discoverServices();
		// A fragment transaction committed after the activity saved its state throws
		// IllegalStateException, so while paused the swap waits for onRestart.
		if(paused==false) { 
			// restore main fragment to view
			getFragmentManager().beginTransaction().replace(R.id.container_root, serviceListFragment, "services").commit();
		} else {
			restartPending = true; // flag for resume later
		}
		// The status line was hidden when the connection fragment appeared and is shown again with
		// the list.
		statusText.setVisibility(View.VISIBLE);
	}
	
	public void clearServiceList() {
		ServiceListFragment servicelistfragment = (ServiceListFragment) getFragmentManager().findFragmentByTag("services");
		if(servicelistfragment!=null) {
			ServiceListFragment.ServiceListAdapter adapter = (ServiceListFragment.ServiceListAdapter) servicelistfragment.getListAdapter();
			adapter.clear();
		}
	}

	public void showStatus(String text) {
		statusText.setText(text);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// AudioSession sends 1110 then 1109 after a handshake, 1108 when the session ends or the
		// handshake fails, and 1105 when the peer's version is too old. Returning true marks every
		// message handled.
		switch(msg.what) {
			case 1107:
				// Attaches a session without starting any recorder and marks the owner ready; file
				// errors from attaching are only logged.
				AudioSession session = (AudioSession) msg.obj;
				try {
					connectionFragment.attachSession(session);
				} catch  (FileNotFoundException e) {
					Log.d("crosstalk", "MY_HANDLE: "+e);
				} catch (IOException e) {
					Log.d("crosstalk", "MY_HANDLE: "+e);
				}
				ownerReady = true;
				break;
				
			case 1108:
				// Clears the chosen peer so discovery fills the list again, closes the session,
				// stops the mixer if one was started and runs the shared teardown.
				selectedService = null;
				connected = false;
				session = (AudioSession) msg.obj;
				session.closeStreams();
				if(fileRecorder!=null) // null when no recording started
					fileRecorder.stop();
				fileRecorder = null;
				onStatus("SocketDeath");
				break;
				
			case 1109:
				try {
					// Runs after 1110 because AudioSession queues that message first, so the
					// session is already attached here.
					connectionFragment.startRecording();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (MicException e) {
					e.printStackTrace();
				}
				break;
				
			case 1110:
				try {
					// The fragment gets the session and prepares its recorder before the session
					// starts the AudioMixer. A microphone failure shows an alert and tears the
					// session down; file errors are only printed.
					connectionFragment.attachSession((AudioSession) msg.obj);
					connectionFragment.prepareRecorder();
					fileRecorder = ((AudioSession) msg.obj).startRecording(premiumCopy);
				} catch (IllegalArgumentException | MicException e) {
					e.printStackTrace();
					new AlertDialog.Builder(this).setTitle("Microphone not available").setMessage(e.getMessage()).setPositiveButton(" OK ", null).show();
					onStatus("MicFailure");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
				
			case 1112:
				if(ownerReady==false)
					ownerReady = true;
				// Marks the link as up and resumes discovery with a fresh request.
				connected = true;
				addServiceRequest();
				discoverServices();
				break;
				
			case 1105:
				// Run has already returned without entering its loop, so this dialog is all that
				// follows a version mismatch.
				AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.setTitle("Incompatible versions");
					dialog.setMessage("The Stereo Recorder versions on the two phone are not compatable with each other. Please upgrade to the latest version.");
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, " OK ",new DialogInterface.OnClickListener() {
	  					@Override
	  					public void onClick(DialogInterface dialog, int which) {
	  					}
					});
					dialog.show();
				break;
				
			case 1111:
				ownerReady = true;
				break;
				
			default:
				break;
		};
		return true;		
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// The group owner listens through ServerAcceptThread and the other peer connects to the
		// owner's address. If the server socket cannot open, the method returns before taking
		// locks or changing fragments.
		if(info.isGroupOwner) {
			try {
				ServerAcceptThread serverThread = new ServerAcceptThread(this.getBaseContext(),this.getHandler());
				serverThread.start();
			} catch (CrosstalkException e) {
				Log.d("crosstalk", "Failed to create a server thread - "+e.getMessage());
				return;
			}
		}	else {
			ClientConnectThread clientThread = new ClientConnectThread(this.getBaseContext(),this.getHandler(),info.groupOwnerAddress);
			clientThread.start();
		}
		// Locks are taken once per connection; the partial wake lock keeps the CPU running and the
		// high-performance Wi-Fi lock keeps the radio out of power saving while audio streams.
		if(wakeLock==null) {
			PowerManager mgr = (PowerManager)getApplication().getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tota");
			wakeLock.acquire();
			WifiManager wMgr = (WifiManager)(getApplication().getSystemService(Context.WIFI_SERVICE));
			wifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "crosstalk");
			wifiLock.acquire();
		}
		// The connection fragment replaces the list without a tag, and the status line stays
		// hidden until onStatus shows it again.
		connectionFragment = new CrosstalkFragment();
		getFragmentManager().beginTransaction().replace(R.id.container_root, connectionFragment).commit();
		statusText.setVisibility(View.GONE);
	}
}
