/*
 * Shows depth, speed and "ten" readings that arrive over UDP. onStart sets the running flag and
 * starts a thread that listens on port 1026, splits each datagram into key=value lines and posts
 * each known value to the static handler, which writes it into the matching TextView. With no
 * data, a timeout message blinks the status text instead. onStop clears the flag, so the loop ends
 * within one receive timeout and the socket is closed.
 */
package net.velvatec.tiger;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class MainActivity extends ActionBarActivity {
	static TextView DepthView,SpeedView,TenView,StatusView;
	
	private volatile boolean running;
    private static final int DEPTH_TAG=1, SPEED_TAG=2, TEN_TAG=3, TIMEOUT_TAG=4;
    /**
     * Set by the receiver thread just before posting DEPTH_TAG; the handler applies whatever value
     * is current when it runs.
     */
    private static int depth_color;
    private static boolean flash;
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case DEPTH_TAG:
					DepthView.setTextColor(depth_color);
					DepthView.setText((String) msg.obj);
					StatusView.setText("");
					break;
				case SPEED_TAG:
					SpeedView.setText((String) msg.obj);
					StatusView.setText("");
					break;
				case TEN_TAG:
					TenView.setText((String) msg.obj);
					StatusView.setText("");
					break;
				case TIMEOUT_TAG:
					//没有数据时闪烁显示"未连接"
					if(flash) { StatusView.setText("未连接"); }
					else StatusView.setText("");
					// Toggled on every timeout, so with no data the status alternates between
					// "未连接" and blank once per second.
					flash = !flash;
					break;
			}
			super.handleMessage(msg);
		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		DepthView = (TextView)findViewById(R.id.depth);
		SpeedView = (TextView)findViewById(R.id.speed);
		TenView = (TextView)findViewById(R.id.ten);
		StatusView = (TextView)findViewById(R.id.status);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		running = true;
		//开始接收数据
		new Thread() {
			@Override
			public void run() {
				byte [] inBuf = new byte[1500];
				//待收字节包
				final DatagramPacket inPacket = new DatagramPacket(inBuf, inBuf.length);

				DatagramSocket inSocket;
				try {
					inSocket = new DatagramSocket(1026);
					while(running){
						try {
							// Each 1000 ms without a packet, receive throws
							// SocketTimeoutException, an IOException, which posts TIMEOUT_TAG and
							// lets the loop recheck running.
							inSocket.setSoTimeout(1000);
							Message message = new Message();
							try{
								inSocket.receive(inPacket);
								int where, where2;
								// Only the received length is decoded, because inBuf is reused
								// across packets.
								String msg = new String(inBuf, 0, inPacket.getLength());
								//每行格式为 key=value
								while((where = msg.indexOf("\n")) >= 0 ){
									String part = msg.substring(0, where);
									msg = msg.substring(where+1);
									String key, value;
									// Lines without "=" are skipped; the value is everything after
									// the first "=", so "depth=1=2" gives "1=2".
									if((where2 = part.indexOf("=")) < 0) continue;
									message = new Message();
									// -1 marks an unknown key, which is not sent.
									message.what = -1;
									key = part.substring(0, where2);
									value = part.substring(where2 + 1);
									switch (key) {
										case "depth":
											depth_color = Color.rgb(223, 134, 35);
											message.what = DEPTH_TAG;
											break;
										case "updown":
											// "updown" shares DepthView with "depth" but is shown
											// in yellow, not orange.
											depth_color = Color.YELLOW;
											message.what = DEPTH_TAG;
											break;
										case "speed":
											message.what = SPEED_TAG;
											break;
										case "ten":
											message.what = TEN_TAG;
											break;
									}
									if(message.what >= 0){
										message.obj = value;
										handler.sendMessage(message);
									}
								}
							}catch(IOException e){
								message.what = TIMEOUT_TAG;
								handler.sendMessage(message);
							}
						} catch (SocketException e) {
							e.printStackTrace();
						}
					}
					inSocket.close();
				} catch (SocketException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onStop() {
		running = false;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Backgrounds the task instead of finishing it; onStop then halts receiving until the
		// activity starts again.
		moveTaskToBack(true);
	}

}
