/*
 * Runs the treatment screen. The user picks a waveform (TENS, MASS or EMS), a front or back body
 * view and a body part, and each choice is written to the device as a one-byte BLE command. A part
 * dialog then hands off to BleCommunicationActivity. onCreate binds BluetoothLeService, registers
 * gattReceiver, restores the last mode and view from SharedPreferences and sends the restored mode
 * at once, so the application object's service list must already be filled by then. The mode and
 * view handlers share selectedWaveform, the three mode flags and beforeImageShown, which decide
 * which part buttons are enabled and which bytes the part handlers send. gattReceiver updates the
 * connected flags, refreshes the service list and raises the disconnect and low-battery dialogs.
 */
package com.torvovo.accurelief;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import configration.NavigationBarManager;

import databean.BluetoothGattBean;

import utils.BitmapUtils;
import utils.ReceiverHelper;

import java.util.ArrayList;

/**
 * This is the treatment page of treatment and pairing control activity.
 */

@SuppressWarnings("deprecation")
public class DeviceControlActivity extends BaseActivity implements View.OnClickListener{
	private SeekBar painLevelBar;
	private TextView okText;
	private TextView levelText;
	private ImageButton tensButton;
	private ImageButton massButton;
	private ImageButton emsButton;
	private ImageButton humanBeforeButton;
	private ImageButton humanBackButton;
	private AbsoluteLayout treatmentLayout;
	private Button neckButton;
	private Button leftShoulderButton;
	private Button rightShoulderButton;
	private Button leftArmButton;
	private Button leftElbowButton;
	private Button lumbarButton;
	private Button elbowButton;
	private Button leftLegButton;
	private Button leftKneeButton;
	private Button rightLegButton;
	private Button rightWristButton;
	private Button rightFootButton;
	private Button crusButton;
	private ImageView startButton;
	private ImageView closeButton;
	private ImageView partInfoButton;
	private LinearLayout seekBarLayout;
	/**
	 * Shared by every instance through the class. It is logged when a GATT connection broadcast
	 * arrives and reset to 0 by the part dialog's start button before BleCommunicationActivity
	 * opens.
	 */
	public static int deviceStrength;
	private NavigationBarManager navigationBar;

	/**
	 * A list of per-service lists: sendModeCommand casts gattServices.get(3) to a list and picks a
	 * characteristic from it by index. onCreate replaces this empty list with the application
	 * object's list, and the services-discovered broadcast rebuilds it.
	 */
	private ArrayList gattServices = new ArrayList();// 定义GATT service集合
	private String receivedData;
	private TextView modelLabel;
	private BluetoothGattBean gattBean;
	private ImageView backButton;
	private ImageButton planButton;
	private ImageButton settingsButton;
	/**
	 * Written by the 50 ms step of sendModeCommand and read by its 250 ms step.
	 */
	private int properties;
	private BluetoothLeService bleService;
	/**
	 * Reassigned by sendModeCommand, by the low-battery branch of gattReceiver and by the
	 * low-battery dialog. Both delayed steps of sendModeCommand read this field when they run, not
	 * when they are posted.
	 */
	private BluetoothGattCharacteristic characteristic;
	/**
	 * The disconnect dialog, built on the first disconnect and reused afterwards. It is dismissed
	 * when services are discovered again, in onStop and in onDestroy.
	 */
	private AlertDialog activeDialog;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted by
	 * sendModeCommand run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Starts true. A disconnect broadcast clears it and a services-discovered broadcast sets it
	 * again; the start button opens BleCommunicationActivity only while it is true.
	 */
	private boolean connected = true;
	/**
	 * Chooses the drawable in toggleHighlight; the TENS and EMS handlers set it back to false.
	 */
	private boolean partSelected = false;
	/**
	 * True while the front image is shown. The mode handlers use it to pick the body image and the
	 * set of part buttons to enable.
	 */
	private boolean beforeImageShown = true;

	/**
	 * Read only by the front-view touch handler, to choose between the TENS/MASS front image and
	 * the EMS one. The defaults stand for TENS, so onCreate sets the flags only in its EMS branch.
	 * After a restored MASS mode they still say TENS, which selects the same image and buttons
	 * that MASS would.
	 */
	private boolean tensSelected = true;
	private boolean massSelected = false;
	private boolean emsSelected = false;
	/**
	 * Lowercase mode name ("tens", "mass" or "ems") that the part handlers branch on, unlike the
	 * uppercase names stored in preferences. The empty string and null are handled like "tens".
	 */
	private String selectedWaveform="";

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_treatment);
	}

	/**
	 * Highlights the button of the stored mode, and an empty stored mode counts as TENS. Any value
	 * other than TENS, MASS, EMS or empty leaves the buttons as they are.
	 */
	private void highlightWaveform() {
		if (getTreatMode().equals("TENS") || getTreatMode().equals("")) {
			setWaveformBackgrounds(R.drawable.tens_select, R.drawable.mass_unselect, R.drawable.ems_unselect);
		} else if (getTreatMode().equals("MASS")) {
			setWaveformBackgrounds(R.drawable.tens_unselect, R.drawable.mass_select, R.drawable.ems_unselect);
		} else if (getTreatMode().equals("EMS")) {
			setWaveformBackgrounds(R.drawable.tens_unselect, R.drawable.mass_unselect, R.drawable.ems_select);
		}
	}

	/**
	 * Enables the seven back-view parts. It only enables, so callers run disableAllParts first to
	 * switch off the front-view buttons.
	 */
	private void enableBackParts() {
		neckButton.setEnabled(true);
		rightShoulderButton.setEnabled(true);
		lumbarButton.setEnabled(true);
		leftElbowButton.setEnabled(true);
		leftLegButton.setEnabled(true);
		crusButton.setEnabled(true);
		rightFootButton.setEnabled(true);
	}

	/**
	 * Enables the six front-view parts used by TENS and MASS.
	 */
	private void enableFrontParts() {
			leftShoulderButton.setEnabled(true);
			leftArmButton.setEnabled(true);
			elbowButton.setEnabled(true);
			leftKneeButton.setEnabled(true);
			rightLegButton.setEnabled(true);
			rightWristButton.setEnabled(true);
	}

	/**
	 * Disables all thirteen part buttons. Every view or mode switch starts here before enabling a
	 * single set.
	 */
	private void disableAllParts(){
		neckButton.setEnabled(false);
		leftShoulderButton.setEnabled(false);
		rightShoulderButton.setEnabled(false);
		leftArmButton.setEnabled(false);
		leftElbowButton.setEnabled(false);
		rightLegButton.setEnabled(false);
		lumbarButton.setEnabled(false);
		leftLegButton.setEnabled(false);
		crusButton.setEnabled(false);
		rightFootButton.setEnabled(false);
		elbowButton.setEnabled(false);
		leftKneeButton.setEnabled(false);
		rightWristButton.setEnabled(false);
	}

	/**
	 * The EMS front view enables four of the six front parts and leaves the elbow and left knee
	 * off; the click handlers for those two have no EMS branch.
	 */
	private void enableEmsFrontParts() {
		leftShoulderButton.setEnabled(true);
		leftArmButton.setEnabled(true);
		rightLegButton.setEnabled(true);
		rightWristButton.setEnabled(true);
	}

	/**
	 * Clears the highlight of all thirteen parts. findViewById on a view whose own id matches
	 * returns that view, so each call styles the button itself; the same holds for the other
	 * findViewById(...).setBackground calls on buttons and layouts here.
	 */
	private void resetPartBackgrounds() {
		neckButton.findViewById(R.id.neck).setBackground(BitmapUtils.getDrawable(this, R.drawable.transparent));
		leftShoulderButton.findViewById(R.id.left_shoulder).setBackground(
				BitmapUtils.getDrawable(this, R.drawable.transparent));
		leftArmButton.findViewById(R.id.left_arm).setBackground(BitmapUtils.getDrawable(this, R.drawable.transparent));
		leftElbowButton.findViewById(R.id.left_elbow).setBackground(
				BitmapUtils.getDrawable(this, R.drawable.transparent));
		rightShoulderButton.findViewById(R.id.right_shoulder).setBackground(
				BitmapUtils.getDrawable(this, R.drawable.transparent));
		rightLegButton.findViewById(R.id.right_leg).setBackground(BitmapUtils.getDrawable(this, R.drawable.transparent));
		lumbarButton.findViewById(R.id.lumbar).setBackground(BitmapUtils.getDrawable(this, R.drawable.transparent));
		leftLegButton.findViewById(R.id.left_leg).setBackground(BitmapUtils.getDrawable(this, R.drawable.transparent));
		crusButton.findViewById(R.id.crus).setBackground(BitmapUtils.getDrawable(this, R.drawable.transparent));
		rightWristButton.findViewById(R.id.right_wrist).setBackground(
				BitmapUtils.getDrawable(this, R.drawable.transparent));
		elbowButton.findViewById(R.id.elbow).setBackground(BitmapUtils.getDrawable(this, R.drawable.transparent));
		leftKneeButton.findViewById(R.id.left_knee).setBackground(
				BitmapUtils.getDrawable(this, R.drawable.transparent));
		rightFootButton.findViewById(R.id.right_foot).setBackground(
				BitmapUtils.getDrawable(this, R.drawable.transparent));
	}

	/**
	 * Binds to the BLE service and finishes the activity if the service cannot be initialized.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to BluetoothLeService.LocalBinder to reach the service. If
			// initialize reports failure, the activity finishes.
			bleService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!bleService.initialize()) {
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// From here, and until onServiceConnected first runs, bleService is null. Of its
			// users, only the services-discovered branch of gattReceiver checks for that.
			bleService = null;
		}
	};

	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Branches on the action string. Actions in the filter with no branch here, such as
			// connecting or write, are ignored.
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				// A new connection only logs deviceStrength.
				Log.e("设备强度", String.valueOf(deviceStrength));
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Clears both the local and the application connected flag, so the part dialog's
				// start button stops navigating, then shows the disconnect dialog.
				connected = false;
				Log.e("蓝牙", "断开连接");
				gattBean.setConnected(false);
				showDisconnectDialog();
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Rebuilds the service list after a reconnect and shares it through the
				// application object, which sendModeCommand and later screens index into. Before
				// the service is bound, the list it had is shared.
				if (bleService != null) {
					gattServices = bleService.buildGattServiceData(bleService.getSupportedGattServices());
				}
				BluetoothGattBean gatt = (BluetoothGattBean) getApplication();
				gatt.setGattServices(gattServices);
				connected = true;
				gatt.setConnected(true);
				if (activeDialog != null) {
					activeDialog.dismiss();
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_CHANGE".equals(action)) {
				// A notification equal to one fixed value switches off notifications on
				// characteristic 6 of the fourth service and shows the low-battery dialog, whose
				// OK button switches them on again. Other values are ignored.
				receivedData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				if (receivedData.equals("64668736-033f-9393-6ca2-0e9401adeb3200")) {
					characteristic = (BluetoothGattCharacteristic) ((ArrayList) gattServices.get(3)).get(6);
					bleService.setCharacteristicNotification(characteristic, false);
					showLowBatteryDialog();
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// Read results are only logged.
				receivedData = intent.getStringExtra("com.example.bluetooth.le.READ_DATA");
				Log.e("读取设备notify", receivedData);
			}
		}
	};


	/**
	 * Builds the filter for the broadcasts sent by the BLE service.
	 * 
	 * @return intent filter
	 */
	private static IntentFilter createGattFilter() {
		// Eight actions are listened for; gattReceiver acts on five of them and ignores the other
		// three.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_CHANGE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_WRITE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");
		return intentFilter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bindService connects asynchronously, so bleService is still null when onCreate reaches
		// sendModeCommand; that method touches the service only from its delayed steps.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		// Paired with unregisterReceiver in onDestroy.
		ReceiverHelper.register(this, gattReceiver, createGattFilter());

		backButton = findViewById(R.id.treat_backbtn);
		modelLabel = findViewById(R.id.treat_model);
		planButton = findViewById(R.id.planfun);
		settingsButton = findViewById(R.id.settingsfun);

		tensButton = findViewById(R.id.TENS);
		massButton = findViewById(R.id.MASS);
		emsButton = findViewById(R.id.EMS);
		humanBeforeButton = findViewById(R.id.human_before);
		humanBackButton = findViewById(R.id.human_back);
		treatmentLayout = findViewById(R.id.treatment);
		neckButton = findViewById(R.id.neck);
		leftShoulderButton = findViewById(R.id.left_shoulder);
		rightShoulderButton = findViewById(R.id.right_shoulder);
		leftArmButton = findViewById(R.id.left_arm);
		leftElbowButton = findViewById(R.id.left_elbow);
		lumbarButton = findViewById(R.id.lumbar);
		elbowButton = findViewById(R.id.elbow);
		leftLegButton = findViewById(R.id.left_leg);
		leftKneeButton = findViewById(R.id.left_knee);
		rightLegButton = findViewById(R.id.right_leg);
		rightWristButton = findViewById(R.id.right_wrist);
		rightFootButton = findViewById(R.id.right_foot);
		crusButton = findViewById(R.id.crus);
		navigationBar = new NavigationBarManager(this);

		// The application object's list must already hold at least four services here.
		// sendModeCommand below indexes it at once, before any services-discovered broadcast can
		// reach this screen.
		gattBean = (BluetoothGattBean) getApplication();
		gattServices = gattBean.gattServices;
		modelLabel.setText("ACRL-9100");

		// A view keeps one click listener, so the anonymous listeners set further down replace
		// these for the back, mode and part buttons. treatmentLayout keeps this one, whose onClick
		// is empty.
		backButton.setOnClickListener(this);
		tensButton.setOnClickListener(this);
		massButton.setOnClickListener(this);
		emsButton.setOnClickListener(this);
		treatmentLayout.setOnClickListener(this);
		neckButton.setOnClickListener(this);
		leftShoulderButton.setOnClickListener(this);
		rightShoulderButton.setOnClickListener(this);
		leftArmButton.setOnClickListener(this);
		lumbarButton.setOnClickListener(this);
		elbowButton.setOnClickListener(this);
		leftArmButton.setOnClickListener(this);
		lumbarButton.setOnClickListener(this);
		leftLegButton.setOnClickListener(this);
		rightWristButton.setOnClickListener(this);
		rightLegButton.setOnClickListener(this);
		rightFootButton.setOnClickListener(this);
		crusButton.setOnClickListener(this);
		// All parts start disabled; the restore branch below enables the set for the stored mode
		// and view.
		disableAllParts();

		// Restores the stored mode: empty or TENS takes the first branch, MASS the second, and
		// every other value, EMS included, the last. The mode is written to the application object
		// but not saved again, since the stored value is what chose it.
		if(getTreatMode().equals("")||getTreatMode().equals("TENS")){
			setWaveformBackgrounds(R.drawable.tens_select, R.drawable.mass_unselect, R.drawable.ems_unselect);
			// A stored view of empty or "before" means the front. saveBeforeImage writes "after"
			// for the back, and any other value also shows the back.
			if (getBeforeImage().equals("") || getBeforeImage().equals("before")) {
				treatmentLayout.setBackground(BitmapUtils.getDrawable(this, R.drawable.human_img_before));
				humanBeforeButton.findViewById(R.id.human_before).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_fore_selected));
				humanBackButton.findViewById(R.id.human_back).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_back));
				enableFrontParts();
				beforeImageShown = true;
			} else {
				treatmentLayout.setBackground(BitmapUtils.getDrawable(this, R.drawable.human_img_back));
				humanBeforeButton.findViewById(R.id.human_before).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_fore_normal));
				humanBackButton.findViewById(R.id.human_back).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_back_selected));
				enableBackParts();
				beforeImageShown = false;
			}
			selectedWaveform = "tens";
			// Writes waveform byte 0x01 to characteristic 3 of the fourth service.
			sendModeCommand(3, (byte) 0x01);
			gattBean.setTreatMode("TENS");
		}else if(getTreatMode().equals("MASS")){
			setWaveformBackgrounds(R.drawable.tens_unselect, R.drawable.mass_select, R.drawable.ems_unselect);
			if (getBeforeImage().equals("") || getBeforeImage().equals("before")) {
				treatmentLayout.setBackground(BitmapUtils.getDrawable(this, R.drawable.human_img_before));
				humanBeforeButton.findViewById(R.id.human_before).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_fore_selected));
				humanBackButton.findViewById(R.id.human_back).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_back));
				enableFrontParts();
				beforeImageShown = true;
			} else {
				treatmentLayout.setBackground(BitmapUtils.getDrawable(this, R.drawable.human_img_back));
				humanBeforeButton.findViewById(R.id.human_before).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_fore_normal));
				humanBackButton.findViewById(R.id.human_back).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_back_selected));
				enableBackParts();
				beforeImageShown = false;
			}
			selectedWaveform = "mass";
			sendModeCommand(3, (byte) 0x03);
			gattBean.setTreatMode("MASS");
		}else {
			setWaveformBackgrounds(R.drawable.tens_unselect, R.drawable.mass_unselect, R.drawable.ems_select);
			if (getBeforeImage().equals("") || getBeforeImage().equals("before")) {
				// The EMS front view uses its own body image and the four EMS front parts.
				treatmentLayout.setBackground(BitmapUtils.getDrawable(this, R.drawable.human_img_ems));
				humanBeforeButton.findViewById(R.id.human_before).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_fore_selected));
				humanBackButton.findViewById(R.id.human_back).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_back));
				enableEmsFrontParts();
				beforeImageShown = true;
			} else {
				treatmentLayout.setBackground(BitmapUtils.getDrawable(this, R.drawable.human_img_back));
				humanBeforeButton.findViewById(R.id.human_before).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_fore_normal));
				humanBackButton.findViewById(R.id.human_back).setBackground(
						BitmapUtils.getDrawable(this, R.drawable.human_back_selected));
				enableBackParts();
				beforeImageShown = false;
			}
			selectedWaveform = "ems";
			tensSelected = false;
			massSelected = false;
			emsSelected = true;
			sendModeCommand(3, (byte) 0x02);
			gattBean.setTreatMode("EMS");
		}
		Log.e("选择的波形为",selectedWaveform);
		// Applies the same waveform highlight again, taken from the stored mode.
		highlightWaveform();
		// Back returns to MainActivity with a fade and finishes this screen.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceControlActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		});

		neckButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each part handler clears all highlights, marks the tapped part, writes a
				// body-part byte to characteristic 2 and opens the part dialog, with the pain
				// slider shown only for TENS. With MASS every part sends 0x01, and the neck sends
				// 0x01 in all three modes.
				resetPartBackgrounds();
				toggleHighlight(neckButton, R.id.neck);

				if (selectedWaveform==null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("neck", R.layout.neck_guide, true, R.layout.neck_partinfo);
				} else if (selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("neck", R.layout.neck_guide, false, R.layout.neck_partinfo);
				}else{
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("neck", R.layout.neck_guide, false, R.layout.neck_partinfo);
				}
			}
		});

		leftShoulderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// Shoulders send 0x04 for TENS and EMS.
				toggleHighlight(leftShoulderButton, R.id.left_shoulder);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x04);
					showPartDialog("shoulder", R.layout.shoulder_guide, true, R.layout.shoulder_partinfo);
				}else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("shoulder", R.layout.shoulder_guide, false, R.layout.shoulder_partinfo);
				}else{
					sendModeCommand(2, (byte) 0x04);
					showPartDialog("shoulder", R.layout.shoulder_guide, false, R.layout.shoulder_partinfo);
				}
			}
		});

		rightShoulderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// Same bytes as the left shoulder, with the right-shoulder guide layout; both
				// shoulders report "shoulder" as the part name.
				toggleHighlight(rightShoulderButton, R.id.right_shoulder);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x04);
					showPartDialog("shoulder", R.layout.right_shoulder_guide, true, R.layout.shoulder_partinfo);
				}else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("shoulder", R.layout.right_shoulder_guide, false, R.layout.shoulder_partinfo);
				}else{
					sendModeCommand(2, (byte) 0x04);
					showPartDialog("shoulder", R.layout.right_shoulder_guide, false, R.layout.shoulder_partinfo);
				}
			}
		});

		leftArmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// The left arm sends 0x03 for TENS and EMS.
				toggleHighlight(leftArmButton, R.id.left_arm);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x03);
					showPartDialog("arm", R.layout.arm_guide, true, R.layout.left_arm_partinfo);
				} else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("arm", R.layout.arm_guide, false, R.layout.left_arm_partinfo);
				}else{
					sendModeCommand(2, (byte) 0x03);
					showPartDialog("arm", R.layout.arm_guide, false, R.layout.left_arm_partinfo);
				}
			}
		});

		leftElbowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// Here the byte differs between TENS (0x06) and EMS (0x03), and the dialog reuses
				// the arm guide layout.
				toggleHighlight(leftElbowButton, R.id.left_elbow);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x06);
					showPartDialog("left_elbow", R.layout.arm_guide, true, R.layout.left_elbow_partinfo);
				} else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("left_elbow", R.layout.arm_guide, false, R.layout.left_elbow_partinfo);
				}else{
					sendModeCommand(2, (byte) 0x03);
					showPartDialog("left_elbow", R.layout.arm_guide, false, R.layout.left_elbow_partinfo);
				}
			}
		});

		rightWristButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// The wrist sends 0x03 for TENS and EMS.
				toggleHighlight(rightWristButton, R.id.right_wrist);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x03);
					showPartDialog("wrist", R.layout.wrist_guide, true, R.layout.right_wrist_partinfo);
				} else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("wrist", R.layout.wrist_guide, false, R.layout.right_wrist_partinfo);
				}else{
					sendModeCommand(2, (byte) 0x03);
					showPartDialog("wrist", R.layout.wrist_guide, false, R.layout.right_wrist_partinfo);
				}
			}
		});

		elbowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// There is no EMS branch: neither the EMS front set nor the back set enables this
				// button, so a click comes only with TENS or MASS. TENS sends 0x06.
				toggleHighlight(elbowButton, R.id.elbow);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x06);
					showPartDialog("elbow", R.layout.elbow_guide, true, R.layout.elbow_partinfo);
				} else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("elbow", R.layout.elbow_guide, false, R.layout.elbow_partinfo);
				}
			}
		});

		lumbarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// Lumbar sends 0x02 for TENS and EMS, and its EMS branch is tested before MASS.
				toggleHighlight(lumbarButton, R.id.lumbar);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x02);
					showPartDialog("lumbar", R.layout.lumbar_guide, true, R.layout.lumbar_partinfo);
				} else if(selectedWaveform.equals("ems")) {
					sendModeCommand(2, (byte) 0x02);
					showPartDialog("lumbar", R.layout.lumbar_guide, false, R.layout.lumbar_partinfo);
				}else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("lumbar", R.layout.lumbar_guide, false, R.layout.lumbar_partinfo);
				}
			}
		});

		leftLegButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// Legs, crus and foot all send 0x05 for TENS and EMS. The two legs share the "leg"
				// part name but use different guide and info layouts.
				toggleHighlight(leftLegButton, R.id.left_leg);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x05);
					showPartDialog("leg", R.layout.left_leg_guide, true, R.layout.left_leg_partinfo);
				} else if(selectedWaveform.equals("ems")) {
					sendModeCommand(2, (byte) 0x05);
					showPartDialog("leg", R.layout.left_leg_guide, false, R.layout.left_leg_partinfo);
				}else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("leg", R.layout.left_leg_guide, false, R.layout.left_leg_partinfo);
				}
			}
		});

		rightLegButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				toggleHighlight(rightLegButton, R.id.right_leg);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x05);
					showPartDialog("leg", R.layout.leg_guide, true, R.layout.right_leg_partinfo);
				} else if(selectedWaveform.equals("ems")) {
					sendModeCommand(2, (byte) 0x05);
					showPartDialog("leg", R.layout.leg_guide, false, R.layout.right_leg_partinfo);
				}else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("leg", R.layout.leg_guide, false, R.layout.right_leg_partinfo);
				}
			}
		});

		leftKneeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				// Like the elbow, the knee is not enabled under EMS, so only TENS (0x06) and MASS
				// branches exist.
				toggleHighlight(leftKneeButton, R.id.left_knee);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x06);
					showPartDialog("knee", R.layout.knee_guide, true, R.layout.knee_partinfo);
				} else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("knee", R.layout.knee_guide, false, R.layout.knee_partinfo);
				}
			}
		});

		crusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				toggleHighlight(crusButton, R.id.crus);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x05);
					showPartDialog("crus", R.layout.crus_guide, true, R.layout.crus_partinfo);
				} else if(selectedWaveform.equals("ems")) {
					sendModeCommand(2, (byte) 0x05);
					showPartDialog("crus", R.layout.crus_guide, false, R.layout.crus_partinfo);
				}else if(selectedWaveform.equals("mass")) {
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("crus", R.layout.crus_guide, false, R.layout.crus_partinfo);
				}
			}
		});

		rightFootButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPartBackgrounds();
				toggleHighlight(rightFootButton, R.id.right_foot);
				if (selectedWaveform == null||selectedWaveform.equals("tens") || selectedWaveform.equals("")) {
					sendModeCommand(2, (byte) 0x05);
					showPartDialog("foot", R.layout.foot_guide, true, R.layout.foot_partinfo);
				} else if (selectedWaveform.equals("ems")) {
					sendModeCommand(2, (byte) 0x05);
					showPartDialog("foot", R.layout.foot_guide, false, R.layout.foot_partinfo);
				}else if (selectedWaveform.equals("mass")){
					sendModeCommand(2, (byte) 0x01);
					showPartDialog("foot", R.layout.foot_guide, false, R.layout.foot_partinfo);
				}
			}
		});

		tensButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching mode clears the part highlights and the part flag, and re-enables the
				// parts of the current view for TENS. It then writes 0x01 to characteristic 3 and
				// saves TENS both in preferences, for the next onCreate, and in the application
				// object.
				selectedWaveform="tens";
				resetPartBackgrounds();
				setWaveformBackgrounds(R.drawable.tens_select, R.drawable.mass_unselect, R.drawable.ems_unselect);
				if (beforeImageShown) {
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_before));
					disableAllParts();
					enableFrontParts();
				} else {
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_back));
					disableAllParts();
					enableBackParts();
				}
				tensSelected = true;
				massSelected = false;
				emsSelected = false;
				partSelected = false;
				sendModeCommand(3, (byte) 0x01);
				saveTreatMode("TENS");
				gattBean.setTreatMode("TENS");
			}
		});

		massButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works like the TENS handler, but sends byte 0x03 and saves MASS.
				selectedWaveform="mass";
				resetPartBackgrounds();
				setWaveformBackgrounds(R.drawable.tens_unselect, R.drawable.mass_select, R.drawable.ems_unselect);
				if (beforeImageShown) {
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_before));
					disableAllParts();
					enableFrontParts();
				} else {
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_back));
					disableAllParts();
					enableBackParts();
				}
				tensSelected = false;
				massSelected = true;
				emsSelected = false;
				sendModeCommand(3, (byte) 0x03);
				saveTreatMode("MASS");
				gattBean.setTreatMode("MASS");
			}
		});

		emsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// EMS writes 0x02. On the front view it shows the EMS image and enables only the
				// four EMS front parts.
				selectedWaveform="ems";
				setWaveformBackgrounds(R.drawable.tens_unselect, R.drawable.mass_unselect, R.drawable.ems_select);
				resetPartBackgrounds();
				if (beforeImageShown) {
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_ems));
					disableAllParts();
					enableEmsFrontParts();
				} else {
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_back));
					disableAllParts();
					enableBackParts();
				}
				tensSelected = false;
				massSelected = false;
				emsSelected = true;
				partSelected = false;
				sendModeCommand(3, (byte) 0x02);
				saveTreatMode("EMS");
				gattBean.setTreatMode("EMS");
			}
		});

		humanBackButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A touch listener runs for each motion event of a touch, so this runs several
				// times per tap. Returning false leaves the event to normal handling. The back
				// view uses the same image and seven parts in every mode and is stored as "after".
				humanBeforeButton.findViewById(R.id.human_before).setBackground(
						BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_fore_normal));
				humanBackButton.findViewById(R.id.human_back).setBackground(
						BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_back_selected));
				treatmentLayout.findViewById(R.id.treatment).setBackground(
						BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_back));
				resetPartBackgrounds();
				disableAllParts();
				enableBackParts();
				beforeImageShown = false;
				saveBeforeImage("after");
				return false;
			}
		});

		humanBeforeButton.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The front view's image and enabled parts follow the mode flags, with the EMS
				// image and the four EMS parts when EMS is set; it is stored as "before".
				humanBeforeButton.findViewById(R.id.human_before).setBackground(
						BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_fore_selected));
				humanBackButton.findViewById(R.id.human_back).setBackground(
						BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_back));
				resetPartBackgrounds();
				if (tensSelected){
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_before));
					disableAllParts();
					enableFrontParts();
				}
				else if (massSelected) {
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_before));
					disableAllParts();
					enableFrontParts();
				}
				else if (emsSelected){
					treatmentLayout.findViewById(R.id.treatment).setBackground(
							BitmapUtils.getDrawable(DeviceControlActivity.this, R.drawable.human_img_ems));
					disableAllParts();
					enableEmsFrontParts();
				}
				beforeImageShown = true;
				saveBeforeImage("before");
				return false;
			}
		});

		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens SettingActivity and finishes this screen.
				Intent intent = new Intent(DeviceControlActivity.this, SettingActivity.class);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				startActivity(intent);
				finish();
			}
		});

		planButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens PlanActivity and finishes this screen.
				Intent intent = new Intent(DeviceControlActivity.this, PlanActivity.class);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Unregisters the BLE receiver, unbinds the BLE service and dismisses the disconnect dialog.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver and the binding taken in onCreate, so broadcasts and the service
		// connection stop reaching this activity.
		unregisterReceiver(gattReceiver);
		unbindService(serviceConnection);
		if (activeDialog != null)
			activeDialog.dismiss();
		Log.e("界面销毁", "------------");
	}

	
	
	/**
	 * This method used to show disconnected dialog.
	 */

	public void showDisconnectDialog() {
		// The isFinishing guard keeps a dialog from being shown on an activity that is being
		// finished.
		if (!this.isFinishing()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View dialogView = View.inflate(getApplicationContext(), R.layout.disconnect, null);
			builder.setCancelable(false);
			builder.setView(dialogView);
			okText = dialogView.findViewById(R.id.ok);

			// The dialog is built only once, so later disconnects show the same dialog again with
			// its first inflated view.
			if (activeDialog == null) {
				activeDialog = builder.create();
			}

			okText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// OK leaves for MainActivity and finishes this screen.
					activeDialog.dismiss();
					Intent intent = new Intent(DeviceControlActivity.this, MainActivity.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			});
			activeDialog.show();
		}
	}
	
	/**
	 * This is the listener used for the buttons of the exit prompt shown on the back key.
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				// moveTaskToBack leaves the task running in the background instead of finishing
				// it. The case falls through into BUTTON_NEGATIVE, which only breaks.
				case DialogInterface.BUTTON_POSITIVE:
					moveTaskToBack(true);
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * This method used for show fragments after click each human body parts.
	 * @param partText parts text
	 * @param impulseLayout impulse layout
	 * @param isTens whether the pain level bar is shown
	 * @param partInfoLayout parts info layout
	 */
	public void showPartDialog(final String partText,int impulseLayout,boolean isTens,int partInfoLayout) {
		if (!this.isFinishing()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View dialogView = View.inflate(getApplicationContext(), impulseLayout, null);
			builder.setCancelable(false);
			builder.setView(dialogView);
			// Sets SYSTEM_UI_FLAG_HIDE_NAVIGATION on the activity window's attributes, not on the
			// dialog's window.
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			window.setAttributes(params);
			// These fields are overwritten on every call and point at the views of the newest part
			// dialog.
			painLevelBar = dialogView.findViewById(R.id.painlevel);
			levelText = dialogView.findViewById(R.id.level);
			seekBarLayout = dialogView.findViewById(R.id.seekbarlayout);
			// INVISIBLE hides the slider but keeps its space in the layout.
			if (isTens) {
				seekBarLayout.setVisibility(View.VISIBLE);
			} else {
				seekBarLayout.setVisibility(View.INVISIBLE);
			}
			// Each dialog starts at level 0 and writes "0" to the application object. setProgress
			// runs before the listener is attached, so it does not reach onProgressChanged; setMax
			// then limits the range to 0..10.
			painLevelBar.setProgress(0);
			gattBean.setPainLevel(String.valueOf(0));
			painLevelBar.setMax(10);
			painLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The label changes only when the finger lifts, while the stored level follows
					// every change.
					levelText.setText("Pain level: " + seekBar.getProgress());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					BluetoothGattBean gatt=(BluetoothGattBean)getApplication();
					// Stores the level as a string; moving the slider to 7, for example, stores
					// "7".
					gatt.setPainLevel(String.valueOf(seekBar.getProgress()));
				}
			});
			final AlertDialog dialog = builder.create();
			startButton = dialogView.findViewById(R.id.startbutton);
			closeButton = dialogView.findViewById(R.id.close);
			partInfoButton = dialogView.findViewById(R.id.partinfo);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing only dismisses the dialog; the part byte written before it opened
					// stays sent.
					dialog.dismiss();
				}
			});

			partInfoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a second dialog with the part's info layout on top of the part dialog;
					// its OK dismisses only itself.
					final AlertDialog.Builder builder = new AlertDialog.Builder(DeviceControlActivity.this);
					final View dialogView = View.inflate(DeviceControlActivity.this.getApplicationContext(),
							partInfoLayout, null);
					builder.setCancelable(false);
					builder.setView(dialogView);

					okText = dialogView.findViewById(R.id.ok);

					final AlertDialog partInfoDialog = builder.create();
					okText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							partInfoDialog.dismiss();
						}
					});
					partInfoDialog.show();
				}
			});

			startButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hands the current service list to the application object before leaving.
					BluetoothGattBean bean = (BluetoothGattBean) getApplication();
					bean.setGattServices(gattServices);
					// The strength is reset before each treatment.
					deviceStrength=0;
					dialog.dismiss();
					// When disconnected, the dialog only closes. Otherwise the part name is saved
					// in preferences, passed as the HUMAN_PART extra, and this screen finishes.
					if (connected) {
						Intent intent = new Intent(DeviceControlActivity.this, BleCommunicationActivity.class);
						saveHumanPart(partText);
						intent.putExtra("HUMAN_PART", partText);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						finish();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * This method used for show low battery dialog.
	 */
	public void showLowBatteryDialog(){
		if (!this.isFinishing()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View dialogView = View.inflate(getApplicationContext(), R.layout.lowbatterydialog, null);
			builder.setCancelable(false);
			builder.setView(dialogView);
			final AlertDialog dialog = builder.create();
			okText = dialogView.findViewById(R.id.ok);
			okText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-enables notifications on the characteristic that gattReceiver switched
					// off, so the same low-battery value can arrive again. It also replaces the
					// shared characteristic field.
					characteristic = (BluetoothGattCharacteristic) ((ArrayList) gattServices.get(3)).get(6);
					bleService.setCharacteristicNotification(characteristic, true);
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * This method used to save the shown human body image (front or back).
	 * @param beforeValue partImage before or after
	 */
	public void saveBeforeImage(String beforeValue) {
		// commit writes synchronously, so the value is stored when the method returns;
		// getBeforeImage reads the same name and key.
		SharedPreferences preferences = getSharedPreferences("BeforeImg", MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("beforeImg", beforeValue);
		editor.commit();
	}

	/**
	 * This method used to save current treatmen part.
	 * @param partValue part value
	 */
	public void saveHumanPart(String partValue) {
		// Not read back in this class; the part name also travels as an intent extra.
		SharedPreferences preferences = getSharedPreferences("humanPart", MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("humanpart", partValue);
		editor.commit();
	}
	
	/**
	 * This method used to save current treatment mode.
	 * @param modeValue current treatment mode
	 */
	public void saveTreatMode(String modeValue) {
		// Read back by getTreatMode in the next onCreate and by highlightWaveform.
		SharedPreferences preferences = getSharedPreferences("treatMode", MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("treatmode", modeValue);
		editor.commit();
	}

	/**
	 * This method used to read the last shown human body image (front or back).
	 */
	public String getBeforeImage() {
		SharedPreferences preferences = getSharedPreferences("BeforeImg", MODE_PRIVATE);
		// Returns "" when nothing was saved, which onCreate treats as the front view.
		return preferences.getString("beforeImg", "");
	}

	/**
	 * This method used to read the last treatment mode.
	 */
	public String getTreatMode() {
		SharedPreferences preferences = getSharedPreferences("treatMode", MODE_PRIVATE);
		// Returns "" when nothing was saved, which onCreate and highlightWaveform treat as TENS.
		return preferences.getString("treatmode", "");
	}

	/**
	 * Takes drawable ids in TENS, MASS, EMS order; callers pass one select drawable and two
	 * unselect ones.
	 */
	public void setWaveformBackgrounds(int tensDrawable, int massDrawable, int emsDrawable) {
		tensButton.findViewById(R.id.TENS).setBackground(BitmapUtils.getDrawable(this, tensDrawable));
		massButton.findViewById(R.id.MASS).setBackground(BitmapUtils.getDrawable(this, massDrawable));
		emsButton.findViewById(R.id.EMS).setBackground(BitmapUtils.getDrawable(this, emsDrawable));
	}

	/**
	 * Paints the part transparent when partSelected is true and human_btn when it is false.
	 * Neither branch changes the flag, so the part stays highlighted until resetPartBackgrounds
	 * runs.
	 */
	public void toggleHighlight(Button partButton, int partId) {
		if (partSelected) {
			partButton.findViewById(partId).setBackground(BitmapUtils.getDrawable(this, R.drawable.transparent));
			partSelected = true;
		} else {
			partButton.findViewById(partId).setBackground(BitmapUtils.getDrawable(this, R.drawable.human_btn));
			partSelected = false;
		}
	}

	/**
	 * Sends a one-byte command to characteristic characteristicIndex of the fourth discovered
	 * service. Index 3 takes the waveform (0x01 TENS, 0x02 EMS, 0x03 MASS) and index 2 takes the
	 * body part. The service list from the application object must already be filled. With fewer
	 * than four services, or too few characteristics, ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public void sendModeCommand(final int characteristicIndex,final byte modeCommand) {
		// For example, sendModeCommand(2, 0x05) takes characteristic 2 of the fourth service at
		// once. It turns on that characteristic's notifications at +50 ms and writes the single
		// byte 0x05 at +250 ms, both on the main thread.
		characteristic = (BluetoothGattCharacteristic) ((ArrayList) gattServices.get(3)).get(characteristicIndex);
		// Notification is enabled after 50 ms and the command is written after 250 ms
		handler.postDelayed(new Runnable() {
			public void run() {
				if (characteristic != null) {
					// Saved for the write step that runs 200 ms later.
					properties = characteristic.getProperties();
					bleService.setCharacteristicNotification(characteristic, true);
				}
			}
		}, 50);

		handler.postDelayed(new Runnable() {
			public void run() {
				byte[] value = new byte[1];
				value[0] = modeCommand;
				if ((properties | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					if (characteristic != null) {
						// setValue stores the byte on the characteristic object, and
						// writeCharacteristic asks the service to send it.
						characteristic.setValue(value);
						bleService.writeCharacteristic(characteristic);
					}
				}
			}
		}, 250);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Shows the exit prompt when the back key is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// setButton and setButton2 fill the positive and negative buttons, which exitListener
		// receives as BUTTON_POSITIVE and BUTTON_NEGATIVE. Returning false reports no key as
		// handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A new dialog is built on every back press.
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle("System Prompt");
			dlg.setMessage("The software will run in the background.");
			dlg.setButton("YES", exitListener);
			dlg.setButton2("NO", exitListener);
			dlg.show();
		}
		return false;
	}

	/**
	 * Dismisses the disconnect dialog when the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (activeDialog != null)
			activeDialog.dismiss();
	}

	/**
	 * Receives clicks only from views still registered with this activity, such as
	 * treatmentLayout, and ignores them.
	 */
	@Override
	public void onClick(View view) {

	}
}
