/*
 * Hosts three OBD pages in a ViewPager and owns the Bluetooth connection flow behind an action-bar
 * state icon. On start it either connects a demo device or, if a serial is bound, asks for
 * Bluetooth to be turned on, or reconnects to the remembered address when that device is still
 * paired. Tapping the icon lists the paired devices in a dialog, and picking one calls
 * connectBluetoothDevice. That method records the address that onReceiveStateChange later saves as
 * the default once the connection succeeds. A receiver registered between onStart and onStop
 * reconnects to the remembered address when the adapter reports it has turned on.
 */
package com.renvodor.carservice.ui.obd;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonOBDFragment;
import com.renvodor.carservice.ui.personal.FragmentBindHardware;
import com.renvodor.carservice.ui.personal.FragmentInbox;
import com.renvodor.carservice.ui.widget.FragmentAlertDialog;
import com.renvodor.common.InboxMessage;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.AppUser;
import com.renvodor.obd.OBDService;
import com.renvodor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FragmentOBDMain extends CommonOBDFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "FragmentOBDMain";

    private ImageView mStateView;

    private BluetoothAdapter mBluetoothAdapter;
    private ListView mBlueToothListView;
    private AlertDialog mBluetoothDialog;
    private ViewPager mViewPager;
    private FragmentOBDDashboard mFragmentOBDDashboard;
    private FragmentOBDRealtime mFragmentOBDRealtime;
    private FragmentOBDExtra mFragmentOBDExtra;
    private OBDFragmentAdapter mOBDFragmentAdapter;
    private BroadcastReceiver mBluetoothStatusReceiver;
    /**
     * Starts from the application's saved default; connectBluetoothDevice replaces it, and a
     * CONNECTED state saves it back as the default.
     */
    private String mClickedDeviceAddress = RenvodorApplication.getInstance().mDefaultBluetoothAddress;

    /**
     * Filled by onClick in the same order as the names shown in the dialog, so onItemClick can map
     * a row position straight to a device.
     */
    List<BluetoothDevice> mBondedDevicesList = new ArrayList<BluetoothDevice>();

    public static FragmentOBDMain newInstance(String title) {
        FragmentOBDMain f = new FragmentOBDMain();
        f.setTitle(title);
        return f;
    }

    public FragmentOBDMain() {
        // Null on hardware without Bluetooth; onStart and onClick both check for that before use.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothStatusReceiver = new BluetoothStatusChangeReceiver();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "FragmentOBDMain onAttach");
        // The adapter uses the child fragment manager, and its constructor creates the three page
        // fragments and stores them in this class's fields.
        mOBDFragmentAdapter = new OBDFragmentAdapter(getChildFragmentManager());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "FragmentOBDMain onCreate");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "FragmentOBDMain onCreateView");

        View view = inflater.inflate(R.layout.obd_main, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.pager_view);
        // With three pages, the pages next to the current one are kept alive.
        mViewPager.setOffscreenPageLimit(1);

        // Inflated with no parent because it becomes the menu item's action view in
        // onCreateOptionsMenu.
        mStateView = (ImageView) inflater
                .inflate(R.layout.obd_state, null, false);
        mBlueToothListView = (ListView) inflater.inflate(
                R.layout.obd_bluetoothlist, null);
        // The dialog is built once and reused; onClick swaps its list adapter before each show.
        // The negative button adds no action of its own.
        mBluetoothDialog = new AlertDialog.Builder(mContext).setTitle("请选择蓝牙适配器")
                .setView(mBlueToothListView)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "FragmentOBDMain onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        
        // Without this, onCreateOptionsMenu is not called and the state icon never appears.
        setHasOptionsMenu(true);
        mViewPager.setAdapter(mOBDFragmentAdapter);
        mStateView.setOnClickListener(this);
        mBlueToothListView.setOnItemClickListener(this);
    }
    
    @Override
    public void onStart() {
        Log.i(TAG, "FragmentOBDMain onStart");
        super.onStart();

        IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered while the fragment is started, so it still hears the adapter turn on while
        // the enable request below covers the screen, and unregistered again in onStop.
        mContext.registerReceiver(mBluetoothStatusReceiver, filter);
        
        // Demo mode connects the demo device without touching Bluetooth; real connections also
        // need a bound hardware serial.
        if (AppUser.mIsDemo) {
        	RenvodorApplication.getInstance().connectDemoDevice();
        } else if (!StringUtil.isEmpty(AppUser.mHardwareSerial)) {
            if (mBluetoothAdapter == null) {
                Toast.makeText(mContext, "未发现蓝牙适配器，请检查是否有蓝牙接口！",
                        Toast.LENGTH_SHORT).show();
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    // 如果 本地蓝牙没有开启，则开启
                    Intent intent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result of this request is not read here; when the adapter turns on,
                    // BluetoothStatusChangeReceiver makes the connection.
                    startActivityForResult(intent, 1);
                } else {
                    // Auto-connect happens only when the remembered address is still among the
                    // paired devices; otherwise the user must pick one from the icon's dialog.
                    if (mClickedDeviceAddress != null) {
                        //lookforbondeddevice
                        boolean deviceBonded = false;
                        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter
                                .getBondedDevices();
                        for (BluetoothDevice bondedDevice : bondedDevices) {
                            if (mClickedDeviceAddress.equals(bondedDevice
                                    .getAddress())) {
                                deviceBonded = true;
                            }
                        }
                        
                        if (deviceBonded) {
                            connectBluetoothDevice(mClickedDeviceAddress);
                        }

                    }

                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "FragmentOBDMain onResume");
    }

    @Override
    public void onPause() {
        Log.i(TAG, "FragmentOBDMain onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart; calling it without that registration would
        // throw.
        mContext.unregisterReceiver(mBluetoothStatusReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "FragmentOBDMain onDestroy");

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {
        Log.i(TAG, "FragmentOBDMain onCreateOptionsMenu");
        // The blank title is never seen, because the state image replaces it as the action view
        // and the item is always shown.
        MenuItem menuItem = menu.add("");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem.setActionView(mStateView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    	if (AppUser.mIsDemo) {
    		RenvodorApplication.getInstance().connectDemoDevice();
    	} else {
    		// The position indexes the list onClick built for the dialog; in demo mode the single
    		// row stands for the demo device.
    		BluetoothDevice bondedDevice = mBondedDevicesList.get(position);
    		String address = bondedDevice.getAddress();
    		connectBluetoothDevice(address);
    	}
        // Closes the chooser after every pick.
        mBluetoothDialog.cancel();

    }

    @Override
    public void onClick(View v) {
    	// Checks in order: demo mode, then a bound serial, then an adapter, then whether Bluetooth
    	// is on; only the last case lists real devices.
    	if (AppUser.mIsDemo) {
    		mBlueToothListView.setAdapter(new ArrayAdapter<String>(mContext,
    				R.layout.obd_bluetoothlist_item,new String[] {AppConfig.mDemoDeviceName}));
            mBlueToothListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    		mBlueToothListView.setItemChecked(0, true);
    		mBluetoothDialog.show();
    	} else if (StringUtil.isEmpty(AppUser.mHardwareSerial)) {
    		// Agreeing in this dialog leads to doPositiveClick, which opens the hardware binding
    		// screen.
    		FragmentAlertDialog.newInstance("绑定序列号", "您尚未绑定产品序列号,是否现在绑定?").show(getSupportFragmentManager(), "alert");
    	} else if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "未发现蓝牙适配器，请检查是否有蓝牙接口！",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                //init bonded device's list
                Set<BluetoothDevice> bondedDevices = mBluetoothAdapter
                        .getBondedDevices();

                // A value of -1 means the remembered device is not in the list. For example, if it
                // is the third paired device, i becomes 2 and that row is shown checked.
                int itemPosition = -1;
                // Cleared first so devices unpaired since the last tap do not stay behind.
                mBondedDevicesList.clear();

                for (BluetoothDevice bondedDevice : bondedDevices) {
                    mBondedDevicesList.add(bondedDevice);
                }

                if (mBondedDevicesList.size() > 0) {
                    String[] names = new String[mBondedDevicesList.size()];
                    for (int i = 0; i < mBondedDevicesList.size(); i++) {
                        names[i] = mBondedDevicesList.get(i).getName();
                        String address = mBondedDevicesList.get(i).getAddress();
                        // A null remembered address never matches, because equals returns false
                        // for it.
                        if (address.equals(mClickedDeviceAddress)) {
                            itemPosition = i;
                        }
                    }
                    mBlueToothListView.setAdapter(new ArrayAdapter<String>(
                            mContext, R.layout.obd_bluetoothlist_item, names));
                    mBlueToothListView
                            .setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    if (itemPosition > -1) {
                        mBlueToothListView.setItemChecked(itemPosition, true);
                    }

                    mBluetoothDialog.show();
                } else {
                    Toast.makeText(mContext, "没有发现已经配对的蓝牙适配器！",
                            Toast.LENGTH_SHORT).show();
                }

            } else {
                // 如果 本地蓝牙没有开启，则开启
                Intent intent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The same enable request as in onStart; the receiver connects once the adapter
                // turns on.
                startActivityForResult(intent, 1);

            }
        }
    }

    @Override
    public void doPositiveClick(String tag, Bundle args) {
        // Runs when the user agrees in the unbound-serial alert from onClick.
        addToBackStack(FragmentBindHardware.newInstance("适配器信息"));

    }


    private void connectBluetoothDevice(String address) {
        RenvodorApplication.getInstance().connectBluetoothDevice(address);
        // Stored before the outcome is known, so the CONNECTED branch of onReceiveStateChange can
        // save this address as the default.
        mClickedDeviceAddress = address;
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onReceiveStateChange(int state, int reason) {
        // Connecting and connected each set their own icon; every other state counts as a
        // disconnect, which resets the icon and shows a toast chosen by the reason.
        Log.i(TAG, "FragmentOBDMain onReceiveStateChage:" + state);

        switch (state) {
        case OBDService.CONNECT_STATE_CONNECTING:
            setProgressBarIndeterminateVisibility(true);
            mStateView.setImageResource(R.drawable.obd_state_2);
            break;
        case OBDService.CONNECT_STATE_CONNECTED:
            mStateView.setImageResource(R.drawable.obd_state_3);
            // Only an address that actually connected becomes the saved default used on the next
            // start.
            RenvodorApplication.getInstance().setDefaultBluetoothAddress(
                    mClickedDeviceAddress);
            setProgressBarIndeterminateVisibility(false);
            break;
        default:
            setProgressBarIndeterminateVisibility(false);
            mStateView.setImageResource(R.drawable.obd_state_1);
            
            switch(reason) {
            case OBDService.DISCONNECT_NO_ADAPTER:
            	 Toast.makeText(mContext, "蓝牙连接断开：未发现蓝牙适配器",
                         Toast.LENGTH_SHORT).show();
            	break;
            case OBDService.DISCONNECT_NOT_FOUND:
                Toast.makeText(mContext, "蓝牙连接断开：请尝试重新配对",
                        Toast.LENGTH_SHORT).show();
           	break;
            case OBDService.DISCONNECT_CONNECT_FAILED:
                Toast.makeText(mContext, "蓝牙连接断开：无法连接该蓝牙设备",
                        Toast.LENGTH_SHORT).show();
           	break;
            case OBDService.DISCONNECT_PROTOCOL_EXCEPTION:
                Toast.makeText(mContext, "蓝牙连接断开：读取ECU信息失败",
                        Toast.LENGTH_SHORT).show();
           	break;
            // Any reason not listed above gets a generic disconnect message.
            default:
            	Toast.makeText(mContext, "蓝牙连接断开",
                        Toast.LENGTH_SHORT).show();
            }
            
            
            break;
        }
    }

    @Override
    public void onReceiveMessage(InboxMessage msg) {
        // Any incoming message opens the inbox screen.
        addToBackStack(FragmentInbox.newInstance("收件箱"));
    }

    class OBDFragmentAdapter extends FragmentPagerAdapter {
        public OBDFragmentAdapter(FragmentManager fm) {
            super(fm);
            mFragmentOBDDashboard = new FragmentOBDDashboard();
            mFragmentOBDRealtime = new FragmentOBDRealtime();
            mFragmentOBDExtra = new FragmentOBDExtra();
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int index) {
            Log.i(TAG, "OBDFragmentAdapter getItem:" + index);

            CommonOBDFragment fragment = null;
            switch (index) {
            case 0:
                fragment = mFragmentOBDDashboard;
                break;
            case 1:
                fragment = mFragmentOBDRealtime;
                break;
            case 2:
                fragment = mFragmentOBDExtra;
                break;
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    // 监听蓝牙开关状态变化
    class BluetoothStatusChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, which matches no case.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.i(TAG, "Receice bluetooth status changed:" + state);

            switch (state) {
            case BluetoothAdapter.STATE_ON:

                // Unlike onStart, this reconnects without checking that the device is still
                // paired.
                if (mClickedDeviceAddress != null) {
                    connectBluetoothDevice(mClickedDeviceAddress);
                }
                break;
            }

        }
    }

}
