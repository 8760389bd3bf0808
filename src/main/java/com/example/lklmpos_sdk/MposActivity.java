/*
 * An Android activity that serves as a test console for a card reader: each button in the
 * sale_trade layout triggers one call on a shared MPOSController, and the reader's results come
 * back through the listener methods the activity implements. onCreate must run first, because it
 * sets up the Bluetooth controller singleton and the MPOSController that every click handler uses.
 * onClick dispatches on the clicked view's id; the two DUKPT branches run on background threads,
 * and the others call the controller directly on the UI thread. Most callbacks only log or do
 * nothing; onCardSwipeDetected alone sends a further command.
 */
package com.example.lklmpos_sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.centerm.command.MPOSVersion;
import com.centerm.cpmpos.MPOSController;
import com.centerm.cpmpos.MPOSStateChangedListener;
import com.centerm.exception.MPOSException;
import com.centerm.mpos.bluetooth.BluetoothController;
import com.centerm.mpos.sdk.R;
import com.centerm.mpos.util.HexUtil;
import com.centerm.mpos.util.Log;
import com.centerm.mpos.util.StringUtil;

import java.io.File;

public class MposActivity extends Activity implements View.OnClickListener, BluetoothController.BluetoothStateListener, MPOSStateChangedListener {
    /**
     * Created in onCreate with the activity passed as both constructor arguments, so reader events
     * arrive at this activity's callbacks. Every click branch depends on it being non-null.
     */
    private MPOSController mposController;
    /**
     * Shared instance obtained from getInstance rather than constructed here; the clean-I/O button
     * calls stop() on it.
     */
    private BluetoothController manager;
    private Button swipe;
    private Button pinButton;
    private Button swipeD;
    private Button pinButtonD;
    private Button name;
    private Button devicesNo;
    private Button reset;
    private Button getDevicesNo;

    private Button updataCa;
    private Button updataAid;

    private Button PBOCstart;
    private Button PBOCsecond;
    private Button PBOCend;

    private Button getTime;
    private Button setTime;

    private Button updateApp;

    private Button input_tmk;
    private Button clean_IO;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_trade);
        manager = BluetoothController.getInstance();
        // The listener is registered before the MPOSController is built, so Bluetooth state
        // changes reach this activity from the start.
        manager.setBluetoothStateListener(this);
		mposController = new MPOSController(this,this);

        // Each button below is wired to the same onClick, which tells them apart by view id; a
        // button missing from this list never reacts to taps.
        swipeD = findViewById(R.id.curTipD);
        swipeD.setOnClickListener(this);

        pinButtonD = findViewById(R.id.pinD);
        pinButtonD.setOnClickListener(this);

        swipe = findViewById(R.id.curTip);
        swipe.setOnClickListener(this);

        pinButton = findViewById(R.id.pin);
        pinButton.setOnClickListener(this);

        name = findViewById(R.id.name);
        name.setOnClickListener(this);

        devicesNo = findViewById(R.id.devicesNo);
        devicesNo.setOnClickListener(this);

        getDevicesNo = findViewById(R.id.getDevicesNo);
        getDevicesNo.setOnClickListener(this);

        reset = findViewById(R.id.reset);
        reset.setOnClickListener(this);

        updataCa = findViewById(R.id.updataCa);
        updataCa.setOnClickListener(this);

        updataAid = findViewById(R.id.updataAid);
        updataAid.setOnClickListener(this);

        PBOCstart = findViewById(R.id.PBOCstart);
        PBOCstart.setOnClickListener(this);

        PBOCsecond = findViewById(R.id.PBOCsecond);
        PBOCsecond.setOnClickListener(this);

        PBOCend = findViewById(R.id.PBOCend);
        PBOCend.setOnClickListener(this);

        getTime = findViewById(R.id.getTime);
        getTime.setOnClickListener(this);

        setTime = findViewById(R.id.setTime);
        setTime.setOnClickListener(this);

        updateApp = findViewById(R.id.update_app);
        updateApp.setOnClickListener(this);

        input_tmk = findViewById(R.id.input_tmk);
        input_tmk.setOnClickListener(this);

        clean_IO = findViewById(R.id.clean_io_cache);
        clean_IO.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for every key code consumes all key events, not just back; only back also
		// finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}
	
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.curTipD) {
            // The DUKPT swipe runs on its own thread, so the click handler returns at once and any
            // waiting inside the SDK call happens off the UI thread.
            new Thread() {
                public void run() {
                    Log.i("MainActivity", "开启刷卡");

                    // Java zero-fills the array, so only index 4 is non-zero when it is passed as
                    // the amount argument below.
                    byte[] amt = new byte[6];


                    amt[4] = 0x01;

                    byte[] defineData = StringUtil.hexStr2Bytes("7828742873647241");
                    try {


                        // Both prompts are encoded as GBK. getBytes with a charset name declares
                        // UnsupportedEncodingException, which the broad catch absorbs together
                        // with any reader failure, leaving only a stack trace.
                        mposController.startSwipeDUKPT((byte) 0x03,
                                null,0, 60,
                                "消费".getBytes("GBK"), amt, defineData, 0, ("消费刷卡").getBytes("GBK"), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.start();
        } else if (v.getId() == R.id.pinD) {
            Log.i("MainActivity", "开始输密");
            new Thread() {
                public void run() {
                    try {
                        // Eight 0xff bytes form the first argument, and the amount is passed as a
                        // 12-character digit string rather than as bytes.
                        byte[] dataIK = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,};
                        mposController.startInputPIN(dataIK, 60, 6, 6, "转账",
                                "000000000010", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.start();
        } else if (v.getId() == R.id.curTip) {
            Log.i("MainActivity", "开启刷卡");
            byte[] amt = new byte[6];

            amt[4] = 0x01;

        } else if (v.getId() == R.id.pin) {
            Log.i("MainActivity", "开始输密");

            byte[] amt = new byte[6];

            amt[4] = 0x01;
        } else if (v.getId() == R.id.name) {
            Log.i("MainActivity", "设置蓝牙名称");

        } else if (v.getId() == R.id.devicesNo) {
            Log.i("MainActivity", "设置设备编号");

        } else if (v.getId() == R.id.getDevicesNo) {
            Log.i("MainActivity", "获取设备版本信息");
            try {
                // The version record is read once, and its fields are joined into one multi-line
                // debug entry. Only productId is a byte array, so only it goes through
                // byte2HexStr.
                MPOSVersion mVer= mposController.getMPOSVerion();
                Log.d("MposActivity", "sn:"+mVer.getCMPOSSN()
                        +"\n"+"vendorID:"+ mVer.getVendorID()
                        +"\n"+"hardwareVer:"+mVer.getHardWarever()
                        +"\n"+"softwareVer:"+mVer.getSoftwareVer()
                        +"\n"+"KSN:"+mVer.getKSN()
                        +"\n"+"MPOSModel:"+mVer.getMPOSModel()
                        +"\n"+"modulesStatus:"+mVer.getModulesStatus()
                        +"\n"+"isInit:"+mVer.isInit()
                        +"\n"+"productId"+StringUtil.byte2HexStr(mVer.getProductId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.reset) {
            Log.i("MainActivity", "复位");
            try {
                mposController.reset();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (v.getId() == R.id.updataCa) {
            Log.i("MainActivity", "更新公钥");
            try {
                // The literal is split across lines only for width. The pieces join into one hex
                // string before conversion, so editing any piece shifts every byte after it.
                byte[] caData = HexUtil.toBCD("9F0605A0000003339F220102DF050420211230DF060101DF070101"
                        +"DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD90"
                        +"7373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CA"
                        +"B2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F"
                        +"525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26"
                        +"DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A85"
                        +"49A03B87AB089D006F60852E4B8060");
                mposController.updateCA(2, caData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.updataAid) {
            Log.i("MainActivity", "更新aid");
            try {
                // As with the CA data, only the joined string matters; the line breaks fall at
                // arbitrary points.
                byte[] aidData = HexUtil.toBCD("9f0608a000000333010102df0101009f08020020df1105fc78fcf8f0df120"
                        +"5fc78fcf8f0df130500100000009f1b04000003e8df1504000000"
                        +"28df160150df170120df14039f3704df180101df2006000000030000"
                        +"df2106000000001000df190600000003000"
                        +"09f7b06000000030000");
                mposController.updateAID(2,aidData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.PBOCstart) {
            Log.i("MainActivity", "执行标准流程");
            try {
                // Bytes 0, 1 and 3 are set explicitly, and byte 2 stays zero from array
                // initialisation.
                byte[] tlvData = new byte[4];
                tlvData[0] = (byte) 0x8A;
                tlvData[1] = (byte) 0x02;
                tlvData[3] = (byte) 0x05;
                // The six hex characters become a three-byte amount, unlike the six-byte arrays
                // used in the swipe branches.
                byte[] amount = StringUtil.hexStr2Bytes("617278");
                try {
                    mposController.startPBOC(tlvData, amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.PBOCsecond) {
            Log.i("MainActivity", "执行二次授权");
            try {
                // The same four-byte value as in the PBOCstart branch is rebuilt here for the
                // second authorisation.
                byte[] tlvData = new byte[4];
                tlvData[0] = (byte) 0x8A;
                tlvData[1] = (byte) 0x02;
                tlvData[3] = (byte) 0x05;
                mposController.secondPBOC(tlvData);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (v.getId() == R.id.PBOCend) {
            Log.i("MainActivity", "结束流程");
            try {
                mposController.endPBOC(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.getTime) {
            Log.i("MainActivity", "获取时间");
            try {
                byte[] time = mposController.getTime();
                Log.i("当前时间：" + HexUtil.toString(time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.setTime) {
            Log.i("MainActivity", "设置时间");
            try {
                // The time goes out as the GBK bytes of a 14-digit string, one byte per digit.
                // This fixed value is written on every press, whatever the current clock shows.
                byte[] time = "20140509151515".getBytes("GBK");
                mposController.setTime(time);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.input_tmk) {

            // Three 16-byte values, each followed by a 4-byte check value. Each 32-character hex
            // string yields the 16 bytes that the matching length argument of 16 declares, so
            // changing a value's size means changing its 16 too.
            byte[] tdk = StringUtil.hexStr2Bytes("804AB7F9C7084DCA804AB7F9C7084DCA");
            byte[] tdk_CHECKVALUE = StringUtil.hexStr2Bytes("ADC67D84");
            byte[] mak = StringUtil.hexStr2Bytes("12CA412ABE8ABC3B12CA412ABE8ABC3B");
            byte[] makCHECKVALUE =  StringUtil.hexStr2Bytes("00962B60");
            byte[] pik =  StringUtil.hexStr2Bytes("1AE10F0FF08F0CE01AE10F0FF08F0CE0");
            byte[] pikCHECKVALUE =  StringUtil.hexStr2Bytes("82E13665");
            try {
                // After the leading byte and two ints, the arguments come in four-item groups:
                // index 0, 1 or 2, the length 16, the value and its check value. The boolean
                // result is only logged.
                boolean iker = mposController.disperseTDKey( (byte) 0,  0, 0,  16, tdk, tdk_CHECKVALUE, 1,  16, mak, makCHECKVALUE,  2,  16, pik, pikCHECKVALUE);
                Log.d("mpos",""+iker);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.update_app) { //软件升级
            // The path is the external storage root plus /cp/update. The File is handed over
            // without checking here that it exists.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cp/update";
            File file = new File(filePath);
            try {
                mposController.updateApp(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (v.getId() == R.id.clean_io_cache) {
            // This stops only the shared Bluetooth controller; mposController is left as it is.
            manager.stop();

        }
    }

    @Override
    public void onWaitingForCardSwipe() {

    }

    @Override
    public void onWaitingForPinEnter() {

    }

    @Override
    public void onCardSwipeDetected(int result) {
        // Only results 3 and 1 lead to any action; every other value is ignored.
        if (result == 3){
            Log.d(this.getClass(),"FE");
        }
        //执行pboc
        if (result == 1) {
            try {
                // A six-byte array with indexes 3 and 4 set to 1 goes out with null TLV data,
                // unlike the PBOCstart button, which sends a four-byte TLV and a three-byte
                // amount.
                byte[] pa = new byte[6];   pa[3] = 1;   pa[4]=1;
                mposController.startPBOC(null, pa);   //执行标准流程
            }catch (MPOSException mpos){
                 mpos.printStackTrace();
            }catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onPinEnterDetected(int result) {
        Log.d("输密事件："+result);
    }

    @Override
    public void onTimeout(int type) {
        Log.d(type+"模块超时");
    }

    @Override
    public void onPinInputCompleted(byte[] data, String randomNo, int pinBlockFormat) {
        // Only the PIN data is logged; randomNo and pinBlockFormat are dropped.
        Log.d("回调输密结果 pinBlock："+HexUtil.toString(data));
    }

    /**
     * This callback and the three below receive data and discard it.
     */
    @Override
    public void onTradeStart(byte[] data) {
    }

    @Override
    public void onPackReslut(byte[] data) {
    }

    @Override
    public void onUnPackReslut(byte[] tlvData) {
    }

    @Override
    public void onAllRecordData(byte[] tlvData) {

    }

    @Override
    public void onSecondPbocReslut(byte[] result) {
        // The second-authorisation result is only logged in hex; no further command follows.
        Log.i("PBOC二次授权结果："+HexUtil.toString(result));
    }

    @Override
    public void onDisconnectMPOS() {
    }

    @Override
    public void onInputPinCompleted(byte[] password) {
    }

    @Override
    public void onStateChange(int state) {
        // Only state 3 is logged; every other state goes to default and does nothing.
        switch (state) {
            case 3:
                Log.d(this.getClass(),"connected");
                break;

            default:
                break;
        }
    }

    @Override
    public void onUpdateResult(int total, boolean result) {
        // The toast shows only when total equals 100, and the result flag is never read, so a call
        // with result false still shows the success message.
        if (total == 100) {
            // The callback may come on any thread; the Toast is shown on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MposActivity.this, "升级成功！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Swipe details delivered to this callback are neither stored nor logged.
     */
    @Override
    public void onSwipeCompletedWithAll(String KSN, String usr, String pan, String expireDT, byte[] trackData,
                                        byte[] encryptData, byte[] dianTong) {
    }

    @Override
    public void onStartPbocReslut(byte[] result, String DF75Result, byte[] cusMac) {
    }

    @Override
    public void onSecondPbocDetected(int eventId) {
    }

    @Override
    public void onPbocDetected(int eventId) {
    }

}
