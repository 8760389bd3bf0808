/*
 * Lets a tester pick one of thirty-nine terminal commands from a spinner and run it on a shared
 * Command object with fixed sample arguments. A click on the run view checks and sets the
 * isInteract flag, then starts a new worker thread for the chosen command, so the blocking call
 * stays off the UI thread. Workers report back through the handler. Message 0 shows the request
 * parameters, 1 shows the result and clears the flag, and 2 toasts the exception after the worker
 * has already cleared the flag. Clicks are refused while the flag is set, so at most one command
 * runs at a time.
 */
package com.example.lklmpos_sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.centerm.command.Command;
import com.centerm.command.MPOSVersion;
import com.centerm.mpos.sdk.R;
import com.centerm.mpos.util.HexUtil;
import com.centerm.mpos.util.StringUtil;

public class CommadTestActivity extends Activity implements OnClickListener{
	/**
	 * Shows the request parameters posted with what 0; it is only updated by workers that post
	 * such a message.
	 */
	private TextView tv_send;
	/**
	 * Shows the result posted with what 1, prefixed with a fixed label.
	 */
	private TextView tv_receive;
	/**
	 * The clickable view that runs the selected command; its click reaches onClick through the
	 * listener set in onCreate.
	 */
	private TextView tv_docommand;
	/**
	 * Created once in onCreate and shared by every worker thread; the isInteract guard keeps two
	 * workers from using it at the same time.
	 */
	private Command command;
	/**
	 * Spinner whose selected position becomes commandId; the order of its items must match the
	 * case numbers in onClick.
	 */
	private Spinner et_command;
	/**
	 * Written only by the spinner listener and read only in onClick, both on the UI thread.
	 */
	private int commandId;
	/**
	 * Volatile because workers write false from background threads while onClick reads and sets it
	 * on the UI thread.
	 */
	private volatile boolean isInteract;//是否有指令正在执行，执行期间不接受新的指令
	/**
	 * Created with the no-argument constructor in a field initializer, so it is bound to the
	 * Looper of the thread that builds the activity, and handleMessage runs there, where touching
	 * the views is allowed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 出错时 obj 为异常对象而不是字符串
			String message = msg.obj instanceof String ? (String) msg.obj : null;
			switch (msg.what) {
			case 0:
				
				// String concatenation turns a null message into the text "null" rather than
				// throwing.
				tv_send.setText("请求参数："+message);
				break;

			case 1:
				tv_receive.setText("函数调用结果:" + message);
				// On success this is the only place the flag is cleared, so the next command can
				// be run only after its result has been displayed.
				isInteract = false;
				break;

			case 2:
				// Workers always put the caught exception in obj for what 2, so this cast holds;
				// the flag was already cleared on the worker thread before this message was
				// posted.
				Exception e = (Exception) msg.obj;
				Toast.makeText(CommadTestActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they would return null.
		setContentView(R.layout.activity_command_test);
		command = new Command();
		tv_receive = findViewById(R.id.tv_receive);
		tv_send = findViewById(R.id.tv_send);
		tv_docommand = findViewById(R.id.tv_docommand);
		et_command = findViewById(R.id.et_command); 
		tv_docommand.setOnClickListener(this);
		// Each selection stores the raw position, so the spinner's item order directly decides
		// which case runs.
		et_command.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				commandId = position;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Falling back to 0 makes a click with no selection run getVersion.
				commandId = 0;

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_docommand) {
			// The check and the set both happen on the UI thread, so a second quick click sees
			// true and gets the toast instead of starting another worker.
			if(isInteract){
				Toast.makeText(this, "正在执行别的指令，请稍后再试！", Toast.LENGTH_SHORT).show();
			}else{
				// Set before the worker starts. Each branch only starts a thread and returns, so
				// the flag stays true until handler case 1, a worker's catch block, or
				// startDisperseTMK clears it.
				isInteract=true;
				// Positions 0 to 38 map one to one to the methods below in this order; inserting
				// or reordering spinner items means renumbering these cases.
				switch (commandId) {
				case 0:
					getVersion();
					break;
				case 1:
					disperseTMK();
					break;
				case 2:
					disperseTDK();
					break;
				case 3:
					startSwipeDUKPT();
					break;
				case 4:
					startSwipe();
					break;
				case 5:
					reportSwipeResult();
					break;
				case 6:
					getDUKPTData();
					break;
				case 7:
					getSwipeData();
					break;
				case 8:
					startInputDUKPT();
					break;
				case 9:
					startInput();
					break;
				case 10:
					startInputShowPan();
					break;
				case 11:
					reportPinResult();
					break;
				case 12:
					getPinDataDUKPT();
					break;
				case 13:
					getPinData();
					break;
				case 14:
					getTime();
					break;
				case 15:
					setTime();
					break;
				case 16:
					reset();
					break;
				case 17:
					updateCa();
					break;
				case 18:
					updateAID();
					break;
				case 19:
					startPBOC();
					break;
				case 20:
					reportPBOCResult();
					break;
				case 21:
					getPBOCData();
					break;
				case 22:
					startSecondPBOC();
					break;
				case 23:
					reportSecondPBOC();
					break;
				case 24:
					getSecondPBOC();
					break;
				case 25:
					endPBOC();
					break;
				case 26:
					ecashQuery();
					break;
				case 27:
					reportEcashResult();
					break;
				case 28:
					getEcashResult();
					break;
				case 29:
					setData();
					break;
				case 30:
					getData();
					break;
				case 31:
					calMac();
					break;
				case 32:
					updateApp();
					break;
				case 33:
					checkMac();
					break;
				case 34:
					getCheckVal();
					break;
				case 35:
					displayTer();
					break;
					case 36:
						disperseTMKCipher();
						break;
					case 37:
						startDisperseTMK();
						break;
					case 38:
						reportDisperseTMK();
						break;
				default:
					break;

				}
			}
		}
	}
	
	/**
	 * Starts TMK dispersal. Unlike every other worker it posts no message, so neither text view
	 * changes, and it clears the flag itself on both success and failure.
	 */
	private void startDisperseTMK(){
		new Thread(){
			
			public void run(){
				
				byte[] mkey = StringUtil.hexStr2Bytes("AD3D2B32ED031946932A4104E4613500");
				try {
					// The call's return value is not used; completion is seen only through the
					// flag being cleared.
					command.startDisperseTMK( (byte) 7, 0, 1, 60, mkey, null);
					isInteract = false;
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
				}
			}

			}.start();
	} 
	
	/**
	 * Posts the int result of the report call as a decimal string, for example 0 becomes "0".
	 */
	private void reportDisperseTMK(){
		new Thread(){
			public void run(){
				try {
					int result = command.reportDisperseTMKResult(60);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					// Clearing the flag before posting is needed because handler case 2 only shows
					// a toast and never resets it.
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Splits one decoded hex string into a key cipher and its trailing 4-byte check value before
	 * sending both.
	 */
	private void disperseTMKCipher() {
		new Thread() {
			public void run() {
				
				byte[] key = StringUtil.hexStr2Bytes("7A7E99CA7A663D9B9556D021");// 密钥密文+密钥校验码
				
				// The decoded array must be at least 4 bytes long; with 12 bytes, mkey gets 8 and
				// checkVal gets 4.
				byte[] mkey = new byte[key.length - 4];// 密钥密文
				byte[] checkVal = new byte[4];// 密钥校验码

				System.arraycopy(key, 0, mkey, 0, mkey.length);
				// The first copy takes bytes 0 to length minus 5, and this one takes the last 4
				// starting at mkey.length; for 12 bytes that is 0 to 7 and then 8 to 11.
				System.arraycopy(key, mkey.length, checkVal, 0, 4);
				
				try {
					// Uses the same leading (byte) 7, 0, 1 values that startDisperseTMK passes.
					boolean result = command.disperseTMKCipher((byte) 7, 0, 1, mkey, checkVal);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Encodes three lines of Chinese text as GBK and sends each with its own index (0, 1, 2), plus
	 * a final 60.
	 */
	private void displayTer() {
		new Thread() {
			public void run() {
				try {
					// GBK takes two bytes per Chinese character, so each five-character line
					// becomes 10 bytes; an unsupported charset throws inside the try and ends up
					// in the toast.
					byte[] secondData ="测试第二行".getBytes("GBK");
					byte[] thirdData = "测试第三行".getBytes("GBK");
					byte[] fourthData = "测试第四行".getBytes("GBK");
					boolean result = command.displayOnTerminal(0, secondData, 1, thirdData, 2, fourthData, 60);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Passes the fixed pair 0 and 113 and shows the returned bytes as hex text.
	 */
	private void getCheckVal() {
		new Thread() {
			public void run() {

				try {
					byte[] result = command.getCheckVal(0, 113);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace(); 
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Builds fixed-size buffers for a swipe request. No parameter message is posted, so tv_send
	 * keeps whatever the previous command left there.
	 */
	private void startSwipe() {
		new Thread() {
			public void run() {

				try {
					// The (byte) casts are needed because 0xFF is the int 255, which does not fit
					// a byte without a cast.
					byte[] fcode = new byte[]{
							(byte) 0xFF, (byte) 0xFF,(byte) 0xFF, (byte) 0xFF,
							(byte) 0xFF, (byte) 0xFF,(byte) 0xFF, (byte) 0xFF
					};
					// A zero-filled 10-byte buffer. The four GBK characters take 8 bytes at the
					// front and the last 2 stay zero; text longer than 10 bytes would make
					// arraycopy throw, and the catch would report it.
					byte[] tradeType = new byte[10];
					byte[] temp = "消费交易".getBytes("GBK");
					System.arraycopy(temp, 0, tradeType, 0, temp.length);

					// Six zero bytes of which only the last two are set; the same layout is built
					// in startSwipeDUKPT and startInputShowPan.
					byte[] amt = new byte[6];
					amt[4] = 0x20;
					amt[5] = 0x0c;
					
					byte[] defaultData = "消费刷卡".getBytes("GBK");
					
					boolean result = command.startSwipe((byte) 0x01, fcode, 1, 60, tradeType, amt, 0x01, defaultData, 1,1,
							0x00
							);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Checks a fixed MAC over the same 16 data bytes, algorithm type and key index that calMac
	 * uses, so running calMac first shows the value this data produces.
	 */
	private void checkMac() {
		new Thread() {
			public void run() {
				int algType = 2;
				int keyIndex = 0;
				byte[] mac = StringUtil.hexStr2Bytes("1232343445368698");// MAC
				byte[] data = new byte[] { 0x11, 0x16, 0x22, 0x21, 0x31, 0x41,
						0x14, 0x15, 0x12, 0x13, 0x32, 0x22, 0x23, 0x32, 0x25,
						0x23 };
				Message msgParam = new Message();
				msgParam.what = 0;
				// Posts "algType:keyIndex:dataHex", for example "2:0:" followed by the data hex;
				// the MAC being checked is not included.
				msgParam.obj = algType + ":" + keyIndex + ":" + StringUtil.byte2HexStr(data);
				handler.sendMessage(msgParam);
				
				try {
					boolean result = command.checkMac(algType, keyIndex, mac,
							data);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Each key string has 32 hex digits and is paired with the length 16 in the call, and each
	 * check value string has 8 hex digits.
	 */
	private void disperseTDK() {

		new Thread() {
			public void run() {
				byte[] tdk = StringUtil.hexStr2Bytes("804AB7F9C7084DCA804AB7F9C7084DCA");
				byte[] tdk_CHECKVALUE =StringUtil.hexStr2Bytes("ADC67D84");
				byte[] mak=StringUtil.hexStr2Bytes("12CA412ABE8ABC3B12CA412ABE8ABC3B");
				byte[] makCHECKVALUE =StringUtil.hexStr2Bytes("00962B60");
				byte[] pik=StringUtil.hexStr2Bytes("1AE10F0FF08F0CE01AE10F0FF08F0CE0");
				byte[] pikCHECKVALUE =StringUtil.hexStr2Bytes("82E13665");
				try {
					// After the leading byte the arguments come in three groups of index, length,
					// key and check value, in the order TDK, MAK, PIK.
					boolean result = command.disperseTDKey((byte)0x00, 0, 0, 16, tdk, tdk_CHECKVALUE,0,16,mak,makCHECKVALUE,0,16,pik,pikCHECKVALUE);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}
	
	/**
	 * Posts the parameters before the call, so tv_send changes even when update_app then throws.
	 */
	private void updateApp() {
		new Thread() {
			public void run() {
				byte request_state = 1;
				// Four zero bytes; both the offset and request_state are fixed, so each run sends
				// the same request.
				byte[] offset = new byte[4];
				byte[] data = null;
				Message msgParam = new Message();
				msgParam.what = 0;
				msgParam.obj = request_state+ ":" + StringUtil.byte2HexStr(offset) + ":" + StringUtil.byte2HexStr(data);
				handler.sendMessage(msgParam);
				try {
					byte[] result = command.update_app(request_state, offset,
							data);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Computes a MAC over a fixed 16-byte array and shows the returned bytes as hex.
	 */
	private void calMac() {
		new Thread() {
			public void run() {
				int algType = 2;
				int keyIndex = 0;
				byte[] data = new byte[] { 0x11, 0x16, 0x22, 0x21, 0x31, 0x41, 0x14, 0x15,
						0x12, 0x13, 0x32, 0x22, 0x23, 0x32, 0x25, 0x23 };
				Message msgParam = new Message();
				msgParam.what = 0;
				// Same "algType:keyIndex:dataHex" format as checkMac, built from identical values.
				msgParam.obj = algType + ":" + keyIndex + ":" + StringUtil.byte2HexStr(data);
				handler.sendMessage(msgParam);
				try {
					byte[] result = command.calMac(algType, keyIndex, data);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Reads with a 2-byte offset of zeros and a 2-byte length whose second byte is 0x08.
	 */
	private void getData() {
		new Thread() {
			public void run() {
				byte[] offset = new byte[2];
				byte[] length = new byte[2];
				length[1] = 0x08;
				Message msgParam = new Message();
				msgParam.what = 0;
				// The parameter text is the two arrays in hex, joined by a colon.
				msgParam.obj = StringUtil.byte2HexStr(offset) + ":" + StringUtil.byte2HexStr(length);
				handler.sendMessage(msgParam);
				
				try {
					byte[] result = command.getData(offset, length);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Writes with the same offset and length arrays that getData reads with, so getData can be
	 * used to inspect what was written.
	 */
	private void setData() {
		new Thread() {
			public void run() {
				byte[] offset = new byte[2];
				byte[] len = new byte[2];
				len[1] = 0x08;
				// Nine elements: the byte 0x08 followed by the eight bytes 0x01 to 0x08.
				byte[] data = new byte[] { 0x08, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
						0x08 };
				Message msgParam = new Message();
				msgParam.what = 0;
				msgParam.obj = StringUtil.byte2HexStr(offset) + ":" + StringUtil.byte2HexStr(len) + ":" + StringUtil.byte2HexStr(data);
				handler.sendMessage(msgParam);
				try {

					boolean result = command.setData(offset, len, data);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Fetches the query data and shows it as hex; it takes no arguments, so it sends the same
	 * request every time.
	 */
	private void getEcashResult() {
		new Thread() {
			public void run() {
				try {
					byte[] result = command.getECashQueryData();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void reportEcashResult() {
		new Thread() {
			public void run() {
				try {
					// The report call takes 60, like the other report calls here, and its boolean
					// becomes "true" or "false".
					boolean result = command.reportECahsQueryResult(60);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void ecashQuery() {
		new Thread() {
			public void run() {
				try {
					// 0x3c equals 60, the same value the report calls pass as a decimal literal.
					boolean result = command.query_e_cash((byte) 0x3c);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void endPBOC() {
		new Thread() {
			public void run() {
				Message msgParam = new Message();
				msgParam.what = 0;
				// The posted text "0" is written by hand to match the argument passed to endPBOC
				// below; change both together.
				msgParam.obj = "0";
				handler.sendMessage(msgParam);
				try {
					boolean result = command.endPBOC(0);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Shows the bytes returned for the second PBOC stage as hex.
	 */
	private void getSecondPBOC() {
		new Thread() {
			public void run() {
				try {
					byte[] result = command.getSecondPBOCData();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void reportSecondPBOC() {
		new Thread() {
			public void run() {
				try {
					// Same pattern as reportPBOCResult: a fixed 60 argument and a boolean result
					// shown as text.
					boolean result = command.reportSecondPBOCResult(60);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Builds the same 4-byte TLV array as startPBOC, but also posts it as a parameter message
	 * before the call.
	 */
	private void startSecondPBOC() {
		new Thread() {
			public void run() {
				byte[] tlvData = new byte[4];
				tlvData[0] = (byte) 0x8a;
				tlvData[1] = 0x02;
				// Index 2 is never assigned and keeps Java's default of zero.
				tlvData[3] = 0x05;
				Message msgParam = new Message();
				msgParam.what = 0;
				msgParam.obj = StringUtil.byte2HexStr(tlvData);
				handler.sendMessage(msgParam);
				try {
					boolean result = command.secondPBOC(tlvData);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void getPBOCData() {
		new Thread() {
			public void run() {
				try {
					// Returns the bytes of the first PBOC stage; the result is only shown, not
					// passed to any later command.
					byte[] result = command.getPBOCData();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void reportPBOCResult() {
		new Thread() {
			public void run() {
				try {
					// The boolean is turned into the text "true" or "false" for tv_receive.
					boolean result = command.reportPBOCResult(60);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void startPBOC() {
		new Thread() {
			public void run() {
				// Four bytes with index 2 left at zero; unlike startSecondPBOC, no parameter
				// message is posted.
				byte[] tlvData = new byte[4];
				tlvData[0] = (byte) 0x8a;
				tlvData[1] = 0x02;
				tlvData[3] = 0x05;
				try {
					boolean result = command.startPBOC(tlvData);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void updateAID() {
		new Thread() {
			public void run() {
				// The hex text is turned into bytes by HexUtil.toBCD and sent with the mode value
				// 0x02.
				byte[] aid = HexUtil
						.toBCD( "9f0608a000000333010102df0101009f08020020df1105fc78fcf8f0df1205fc78fcf8f0df130500100000009f1b04000003e8df150400000028df160150df170120df14039f3704df180101df2006000000030000df2106000000001000df19060000000300009f7b06000000030000");
				try {
					boolean result = command.updateAID(0x02, aid);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void updateCa() {
		new Thread() {
			public void run() {
				// Same conversion as updateAID, with the same 0x02 first argument, here passed to
				// updateCA.
				byte[] ca = HexUtil.toBCD( "9F0605A0000003339F220102DF050420211230DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060");
				try {
					boolean result = command.updateCA(0x02, ca);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void reset() {
		new Thread() {
			public void run() {
				try {
					// Takes no arguments; a failure shows up as the toast, and success as "true"
					// or "false".
					boolean result = command.reset();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void getTime() {
		new Thread() {
			public void run() {
				try {
					// The returned bytes are shown as hex text, not parsed.
					byte[] result = command.getTime();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void setTime() {
		new Thread() {
			public void run() {
				try {
					// The 14 ASCII digits encode to 14 bytes under GBK; the same literal is posted
					// separately as the parameter text, so both must be edited together.
					byte[] time = "20140509151515".getBytes("GBK");
					Message msgParam = new Message();
					msgParam.what = 0;
					msgParam.obj = "20140509151515";
					handler.sendMessage(msgParam);
					boolean result = command.setTime(time);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void getPinData() {
		new Thread() {
			public void run() {
				try {
					// Reads the PIN block and shows it as hex; nothing here checks that a PIN
					// input was started first.
					byte[] result = command.getPinData();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void getPinDataDUKPT() {
		new Thread() {
			public void run() {
				try {
					// The DUKPT variant of getPinData, with the same display path.
					byte[] result = command.getPinDUKPTData();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void reportPinResult() {
		new Thread() {
			public void run() {
				try {
					// Like reportSwipeResult, this returns an int rather than a boolean; it is
					// posted as decimal text.
					int result = command.reportInputPinResult(60);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Builds the same fcode, trade-type and amount buffers as startSwipe, then starts PIN input
	 * that also receives the PAN and display text.
	 */
	private void startInputShowPan() {
		new Thread() {
			public void run() {
				try {
					byte[] fcode = new byte[] { (byte) 0xff, (byte) 0xff,
							(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
							(byte) 0xff, (byte) 0xff };
					byte[] fmtPan = StringUtil.hexStr2Bytes("622583482738273");

					// 处理交易类型的传入
					byte[] transTp = new byte[10];
					// The copy fills 8 of the 10 bytes, and an encoding error or text longer than
					// 10 bytes is caught by the surrounding try.
					byte[] transTpBytes = "消费交易".getBytes("GBK");
					System.arraycopy(transTpBytes, 0, transTp, 0,
							transTpBytes.length);
					// 处理交易金额的传入
					byte[] amt = new byte[6];
					amt[4] = 0x20;
					amt[5] = 0x0c;
					byte[] defineData = "正在测试".getBytes("GBK");

					// This overload takes 60 in its fourth position, while startInputPin below
					// takes the same value as 0x3c in its second.
					boolean result = command.startInputPIN(fcode, 12, 4, 60, 0,
							fmtPan, transTp, amt, (byte) 1, defineData);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Unlike startInputShowPan, the buffers are built outside the try; only the call itself is
	 * guarded.
	 */
	private void startInput() {
		new Thread() {
			public void run() {
				byte[] fcode = new byte[] { (byte) 0xff, (byte) 0xff,
						(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
						(byte) 0xff, (byte) 0xff };

				byte[] fmtPan = StringUtil.hexStr2Bytes("622583482738273");
				try {
					// Passes 12 and 4 after 0x3c, the same pair startInputShowPan passes right
					// after fcode.
					boolean result = command.startInputPin(fcode, 0x3c, 12, 4,
							0x00, fmtPan);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * The DUKPT PIN start takes only fcode, 0x3c, 12 and 4, with no PAN.
	 */
	private void startInputDUKPT() {
		new Thread() {
			public void run() {
				byte[] fcode = new byte[] { (byte) 0xff, (byte) 0xff,
						(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
						(byte) 0xff, (byte) 0xff };

				try {
					boolean result = command.startInputPIN_DUKPT(fcode, 0x3c,
							12, 4);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void getSwipeData() {
		new Thread() {
			public void run() {
				try {
					// Shows the swipe data as hex; how long it waits for a card is decided inside
					// Command.
					byte[] result = command.getSwipeData();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void getDUKPTData() {
		new Thread() {
			public void run() {
				try {
					// The DUKPT counterpart of getSwipeData, with the same display path.
					byte[] result = command.getSwipeDUKPTData();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = StringUtil.byte2HexStr(result);
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void reportSwipeResult() {
		new Thread() {
			public void run() {
				try {
					// The int result is shown as decimal text, the same as reportPinResult.
					int result = command.reportSwipeResult(60);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Builds the same fcode, trade-type and amount buffers as startSwipe, and also decodes an
	 * extra hex block for the DUKPT call.
	 */
	private void startSwipeDUKPT() {
		new Thread() {
			public void run() {

				try {
					byte[] fcode = new byte[] { (byte) 0xFF, (byte) 0xFF,
							(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
							(byte) 0xFF, (byte) 0xFF };

					byte[] tradeType = new byte[10];
					byte[] temp = "消费交易".getBytes("GBK");
					System.arraycopy(temp, 0, tradeType, 0, temp.length);
					byte[] amt = new byte[6];
					amt[4] = 0x20;
					amt[5] = 0x0c;
					byte[] defaultData = "消费刷卡".getBytes("GBK");

					byte[] defineData = StringUtil
							.hexStr2Bytes("8323932983123456");
					// Both defineData and defaultData are passed, each followed by its own int.
					boolean result = command.startSwipeDUKPT((byte) 0x01,
							fcode, 1, 60, tradeType, amt, defineData, 1,
							defaultData, 1);
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	private void disperseTMK() {
		new Thread() {
			public void run() {
				try {
					// Unlike disperseTMKCipher, this call takes a 16-byte array and no separate
					// check value, with a leading (byte) 0x0b.
					boolean result = command
							.disperseTMK(
									(byte) 0x0b,
									0,
									new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
											0, 0, 0, 0, 0, 0 });
					Message msgRlt = new Message();
					msgRlt.what = 1;
					msgRlt.obj = "" + result;
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}

	/**
	 * Reads version information and shows two of its fields together.
	 */
	private void getVersion() {
		new Thread() {
			public void run() {
				try {
					MPOSVersion result = command
							.getMPOSVerion();
					Message msgRlt = new Message();
					msgRlt.what = 1;
					// The two fields are joined with no separator, so the boundary between them is
					// not visible in tv_receive; a null result throws here and is reported through
					// the catch.
					msgRlt.obj = result.getCMPOSSN() + result.getKSN();
					handler.sendMessage(msgRlt);
				} catch (Exception e) {
					e.printStackTrace();
					isInteract = false;
					Message msgRlt = new Message();
					msgRlt.what = 2;
					msgRlt.obj = e ;
					handler.sendMessage(msgRlt);
				}
			}
		}.start();
	}
}
