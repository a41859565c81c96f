/*
 * Records a short microphone clip to a temporary file in the app cache, plays it back, and hands
 * its path to AlarmService through the AidlTink interface. The layout, button wiring and service
 * bind happen inside the first Runnable given to requestPermission. When the service connects,
 * cacheDirectory is set and the files already in it are deleted; createTempAudioFile needs that
 * directory before any recording can start. Start creates a MediaRecorder and a Timer that stops
 * it after seven seconds, and stop, play, save and finish move between states by toggling which
 * buttons are enabled. Finish sends the file to MyIntentService for deletion.
 */
package com.lorvirio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import alarm.ui.PermissionActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**录音、试听并通过AlarmService保存录音
 * 创建/删除临时文件
 */
public class RecordActivity extends PermissionActivity implements View.OnClickListener {
	/**
	 * Created on the first bind and nulled on unbind, so the next bindAlarmService builds a fresh
	 * one.
	 */
	private AlarmConnection connection = null;
	/**
	 * Set in onServiceConnected and nulled on disconnect; the save button calls putTink on it.
	 */
	private AidlTink alarmService = null;
	TextView statusText;
	Button stopButton;
	Button startButton;
	Button playButton;
	Button finishButton;
	Button saveButton;
	/**{@link #releaseRecorder()}
	 */
	MediaRecorder recorder;
	/**
	 * Static, so a single player is shared across instances of this activity. Each play press
	 * releases the previous player before creating another, and onDestroy releases it.
	 */
	static MediaPlayer sharedPlayer;
	/**
	 * Created on the main thread with the activity, so work posted to it from the Timer thread
	 * runs there and can touch views.
	 */
	Handler handler = new Handler();
	//是否正在录音
	private boolean recording;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * The latest recording. It outlives stop so that play and save can use it, and the next start
	 * deletes and replaces it.
	 */
	File audioFile;
	File cacheDirectory;
	/**是否已经成功绑定Service.
	 */
	private boolean bound;
	
	/**检查bound属性以防重复bindService()
	 */
	private void bindAlarmService(){
		// The result of bindService is kept in bound, so a failed bind leaves the flag clear and a
		// later call tries again.
		if(!this.bound){
			if(this.connection==null){
				if(BootScreenActivity.debugTrace) Log.w("录音", this.getClass().getSimpleName()+"  new 绑定对象");
				this.connection = new AlarmConnection();
			}
			Intent serviceIntent=new Intent(this,AlarmService.class);
			serviceIntent.setAction("MHb_Tink");
			this.bound = this.bindService(serviceIntent, this.connection, BIND_AUTO_CREATE);
			if(BootScreenActivity.debugTrace) Log.w("录音", this.getClass().getSimpleName()+"  bindService(,,)绑定服务");
		}
	}
	
	/**删除上一次录音的临时文件.
	 */
	private boolean deleteAudioFile(){
		if(BootScreenActivity.debugTrace) if(this.audioFile!=null) Log.e("录制前", "缓存文件"+this.audioFile.getAbsolutePath());
		try{
			// Short-circuit order: delete runs only for a non-null, existing file. A missing file,
			// a failed delete or an exception all give false.
			if(this.audioFile!=null&&this.audioFile.exists()&&this.audioFile.delete()){
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**通过反射给MediaPlayer设置SubtitleController.
	 * @param context
	 */
	@SuppressLint("PrivateApi")
	private MediaPlayer createMediaPlayer(Context context){
		// Uses reflection to find hidden android.media classes, builds a SubtitleController with a
		// null time provider and listener, and gives its mHandler field a Handler made on the
		// calling thread. It then attaches the controller with setSubtitleAnchor. Any lookup or
		// invocation failure is caught, and the plain player is returned on every path.
		MediaPlayer player = new MediaPlayer();
		try{
			Class<?> mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
			Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
			Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
			Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");
			Constructor<?> constructor = subtitleControllerClass.getConstructor(Context.class, mediaTimeProviderClass, listenerClass);
			Object subtitleController = constructor.newInstance(context, null, null);
			Field f = subtitleControllerClass.getDeclaredField("mHandler");
			f.setAccessible(true);
			try{
				f.set(subtitleController, new Handler());
			}catch(IllegalAccessException e){
				e.printStackTrace();
				if(BootScreenActivity.debugTrace) Log.w("MediaPlayer", "return 2");
				return player;
			}finally{
				// Runs before the early return as well, so the field's accessibility is reset on
				// both paths.
				f.setAccessible(false);
			}
			Method m = player.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, anchorClass);
			m.invoke(player, subtitleController, null);
		}catch(Exception e){
			if(BootScreenActivity.debugTrace) Log.e("TAG", "getMediaPlayer crash ,exception = " + e);
		}
		if(BootScreenActivity.debugTrace) Log.w("MediaPlayer", "return 3");
		return player;
	}

	private File provideCacheDirectory(){
		return this.getCacheDir();
	}

	/**
	 * Timers are cancelled before the recorder is released, so no later scheduled run reaches it.
	 * The timer task itself also calls this.
	 */
	private void stopRecordingAndTimers(){
		if(this.timer!=null){
			this.timer.cancel();
		}
		if(this.timerTask!=null){
			this.timerTask.cancel();
		}
		releaseRecorder();
	}


	private void unbindAlarmService(){
		if(this.connection!=null&&this.bound){
			this.unbindService(this.connection);
			this.connection = null;
			this.bound=false;
			if(BootScreenActivity.debugTrace) Log.w("计米器闹钟", this.getClass().getSimpleName()+"请求解除绑定");
		}
	}


	/**
	 * Synchronized because it is reached from the main thread (stop, finish, failed start) and
	 * from the Timer thread. stop() is called only while recording, since MediaRecorder.stop
	 * throws on a recorder that never started. Exceptions there are logged, and release still
	 * runs.
	 */
	private synchronized void releaseRecorder(){
		if(this.recorder==null) return;
		try{
			this.recorder.setOnInfoListener(null);
			this.recorder.setPreviewDisplay(null);
			if(this.recording) this.recorder.stop();
			this.recording = false;
		}catch(Exception e){
			if(BootScreenActivity.debugTrace) Log.e("录音",Log.getStackTraceString(e));
		}
		this.recorder.release();
		this.recorder = null;
	}

	/**
	 * Returns null until the service connection has set cacheDirectory, or when createTempFile
	 * fails; a failure also shows the exception text in a toast. createTempFile adds its own
	 * random part to the prefix, so two files created within the same second still get distinct
	 * names.
	 */
	public File createTempAudioFile(){
		if(this.cacheDirectory==null) return null;
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd_hhmmss", Locale.getDefault());
		String format = s.format(new Date());
		File f = null;
		try{
			f = File.createTempFile("recording_" + format, ".m4a", this.cacheDirectory);
		}catch(IOException e){
			e.printStackTrace();
			if(BootScreenActivity.debugTrace) Log.e("录音",Log.getStackTraceString(e));
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
		if(BootScreenActivity.debugTrace) Log.w("录音", f!=null?f.getAbsolutePath():"null");
		return f;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The first Runnable sets the layout, wires every button to onClick, sets the start state
		// and binds the service. The second shows a toast and finishes.
		super.requestPermission(3,
		Manifest.permission.RECORD_AUDIO,new Runnable(){
			@Override
			public void run(){
				setContentView(R.layout.record);
				RecordActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				RecordActivity.this.statusText = RecordActivity.this.findViewById(R.id.statusTextView1);
				RecordActivity.this.statusText.setText("准备");
				RecordActivity.this.stopButton = RecordActivity.this.findViewById(R.id.recordStop);
				RecordActivity.this.startButton = RecordActivity.this.findViewById(R.id.recordStart);
				RecordActivity.this.playButton = RecordActivity.this.findViewById(R.id.recordPlay);
				RecordActivity.this.finishButton = RecordActivity.this.findViewById(R.id.recordFinish);
				RecordActivity.this.saveButton = RecordActivity.this.findViewById(R.id.recordSave);
				RecordActivity.this.startButton.setOnClickListener(RecordActivity.this);
				RecordActivity.this.stopButton.setOnClickListener(RecordActivity.this);
				RecordActivity.this.playButton.setOnClickListener(RecordActivity.this);
				RecordActivity.this.finishButton.setOnClickListener(RecordActivity.this);
				RecordActivity.this.saveButton.setOnClickListener(RecordActivity.this);
				// Only start and finish are usable at first, since there is no file yet to play or
				// save.
				RecordActivity.this.startButton.setEnabled(true);
				RecordActivity.this.stopButton.setEnabled(false);
				RecordActivity.this.playButton.setEnabled(false);
				RecordActivity.this.saveButton.setEnabled(false);
				RecordActivity.this.bindAlarmService();
				
			}
		}, new Runnable(){
			@Override
			public void run(){
				Toast.makeText(RecordActivity.this, "需要录音权限", Toast.LENGTH_LONG).show();
				RecordActivity.this.finish();
			}
		});
		
	}

	@Override
	protected void onDestroy(){

		// Released directly without stop(), rather than through releaseRecorder.
		if(this.recorder!=null){
			this.recorder.release();
			this.recorder = null;
		}
		if(sharedPlayer!=null){
			sharedPlayer.release();
			sharedPlayer = null;
		}
		this.unbindAlarmService();
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view){
		switch(view.getId()){
			case R.id.recordFinish:
				// Stops any recording, asks MyIntentService with action "dele" to remove the temp
				// file (passed as a Serializable extra), then closes the activity.
				this.stopRecordingAndTimers();
				if(this.audioFile!=null) {
					Intent serviceIntent=new Intent(this,MyIntentService.class);
					serviceIntent.setAction("dele");
					serviceIntent.putExtra("del",this.audioFile);
					this.startService(serviceIntent);
				}
				this.finish();
				break;
			case R.id.recordStop:
				this.stopRecordingAndTimers();
				this.statusText.setText("准备播放");
				this.playButton.setEnabled(true);
				this.stopButton.setEnabled(false);
				this.startButton.setEnabled(true);
				this.saveButton.setEnabled(true);
				break;
			case R.id.recordSave:
				// Saving needs an existing file; the service receives an empty string and the
				// file's absolute path.
				if(this.audioFile==null||!this.audioFile.exists()){
					Log.e("录音","fili--null?");
					break;
				}
				try{
					this.alarmService.putTink("",this.audioFile.getAbsolutePath());
				}catch(RemoteException e){
					e.printStackTrace();
				}
				this.statusText.setText("准备");
				this.playButton.setEnabled(true);
				this.stopButton.setEnabled(false);
				this.startButton.setEnabled(true);
				this.saveButton.setEnabled(false);
				break;
			case R.id.recordPlay:
				// Each press builds a fresh player for the current file. prepareAsync returns at
				// once, and the prepared listener below starts playback.
				if(RecordActivity.sharedPlayer!=null){
					RecordActivity.sharedPlayer.release();
				}
				RecordActivity.sharedPlayer = RecordActivity.this.createMediaPlayer(this);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
					RecordActivity.sharedPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}else{
					AudioAttributes.Builder builder =new AudioAttributes.Builder();
					builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
					RecordActivity.sharedPlayer.setAudioAttributes(builder.build());
				}
				try{
					RecordActivity.sharedPlayer.setDataSource(this.audioFile.getAbsolutePath());
					//asynchronous !!!注意
					RecordActivity.sharedPlayer.prepareAsync();
				}catch(Exception e){
					if(BootScreenActivity.debugTrace) Log.e("录音",e.toString());
				}
				RecordActivity.sharedPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
					@Override
					public void onPrepared(MediaPlayer p){
						RecordActivity.sharedPlayer.start();
						RecordActivity.this.statusText.setText("播放中...");
						RecordActivity.this.playButton.setEnabled(false);
						RecordActivity.this.stopButton.setEnabled(false);
						RecordActivity.this.startButton.setEnabled(false);
						RecordActivity.this.finishButton.setEnabled(false);
					}
				});
				// Restores every button, including finish, which the prepared listener disabled
				// during playback.
				RecordActivity.sharedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer p){
						// reset, not stop: after an error the player is idle, where stop throws.
						p.reset();
						RecordActivity.this.playButton.setEnabled(true);
						RecordActivity.this.stopButton.setEnabled(false);
						RecordActivity.this.startButton.setEnabled(true);
						RecordActivity.this.saveButton.setEnabled(true);
						RecordActivity.this.finishButton.setEnabled(true);
						RecordActivity.this.statusText.setText("播放完毕");
					}
				});
				// Returning false makes MediaPlayer go on to call the completion listener, which
				// restores the buttons.
				RecordActivity.sharedPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
					@Override
					public boolean onError(MediaPlayer p,int what,int extra){
						RecordActivity.this.setTitle("我爱你");
						RecordActivity.sharedPlayer.reset();
						return false;
					}
				});
				break;
			case R.id.recordStart:
				//没有deleteAudioFile()也不设置为null
				if(RecordActivity.this.audioFile!=null){
					if(!RecordActivity.this.deleteAudioFile()){
						if(BootScreenActivity.debugTrace) Log.e("录音", "未能删除");
					}
				}
				// Configured in the order MediaRecorder requires: source, output format, encoder,
				// output file, then prepare and start. On error, the listener resets the recorder.
				this.recorder = new MediaRecorder();
				this.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener(){
					@Override
					public void onError(MediaRecorder mediaRecorder,int what,int extra){
						if(BootScreenActivity.debugTrace) Log.e("录音","onERROR");
						mediaRecorder.reset();

					}
				});
				this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				this.recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// The file is created only after the recorder is configured. With no cache
				// directory yet, the recorder is released and the press does nothing more.
				this.audioFile = this.createTempAudioFile();
				if(this.audioFile==null){
					this.recorder.release();
					break;
				}
				this.recorder.setOutputFile(this.audioFile.getAbsolutePath());
				// A 7000 ms cap on the recorder itself, matching the timer scheduled below.
				this.recorder.setMaxDuration(7*1000);
				try{
					this.recorder.prepare();
				}catch(Exception e){
					if(BootScreenActivity.debugTrace) Log.e("录制MediaRecorder",e.toString());
					this.statusText.setText("录制没准备好");
					Toast.makeText(this,"录制没准备好",Toast.LENGTH_LONG).show();
					this.releaseRecorder();
					return;
				}
				try{
					this.recorder.start();
				}catch(Exception e){
					if(BootScreenActivity.debugTrace) Log.e("录制MediaRecorder",e.toString());
					this.statusText.setText("录制未能启动");
					Toast.makeText(this,"录制未能启动",Toast.LENGTH_LONG).show();
					this.releaseRecorder();
					return;
				}

				this.recording = true;
				this.statusText.setText("录制中...");
				this.playButton.setEnabled(false);
				this.stopButton.setEnabled(true);
				this.startButton.setEnabled(false);
				this.saveButton.setEnabled(false);
				// The task runs on the Timer's own thread. It stops the recorder there and posts
				// the view updates through handler to the main thread. The recording check means a
				// stop that already happened leaves it nothing to do.
				this.timer = new Timer();
				//最长录制7秒后自动停止
				this.timerTask = new TimerTask(){
					@Override
					public void run(){
						if(RecordActivity.this.recording){
							//录音转入播放阶段
							RecordActivity.this.stopRecordingAndTimers();
							handler.post(new Runnable(){
									@Override
									public void run(){
										RecordActivity.this.statusText.setText("录制完成");
										RecordActivity.this.playButton.setEnabled(true);
										RecordActivity.this.stopButton.setEnabled(false);
										RecordActivity.this.startButton.setEnabled(true);
										RecordActivity.this.saveButton.setEnabled(true);
									}
								});
						}
					}
				};
				this.timer.schedule(this.timerTask,7*1000);
				break;
		}
	}





	/**
	 * The body is empty and never calls super, so the back key does nothing; leaving goes through
	 * the finish button, which also deletes the temp file.
	 */
	@Override

	public void onBackPressed(){

	}

	/**
	 * Acts only for a component whose short class name ends in AlarmService. It wraps the binder
	 * as AidlTink, sets cacheDirectory, and tries to delete every file already there, logging each
	 * success or failure.
	 */
	private class AlarmConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			if(name.getShortClassName().endsWith("AlarmService")){
				RecordActivity.this.alarmService = AidlTink.Stub.asInterface(service);
				if(BootScreenActivity.debugTrace) Log.w("计米器闹钟",this.getClass().getSimpleName()+"  onServiceConnected()获得service对象"+RecordActivity.this.alarmService.getClass());
				RecordActivity.this.cacheDirectory=RecordActivity.this.provideCacheDirectory();
				if(RecordActivity.this.cacheDirectory!=null){
					Log.w("录音","缓存在："+RecordActivity.this.cacheDirectory.getAbsolutePath());
					File[] files = RecordActivity.this.cacheDirectory.listFiles();
					if(files!=null)
					for(File file:files){
						if(file.delete()) {
							if(BootScreenActivity.debugTrace) Log.w("录音","删除"+file.getAbsolutePath());
						}else{
							if(BootScreenActivity.debugTrace) Log.e("录音","未能删除"+file.getAbsolutePath());
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			if(BootScreenActivity.debugTrace) Log.w("计米器闹钟", this.getClass().getSimpleName()+"  onServiceDisconnected()删除stub对象");
			// unbindAlarmService resets connection and bound; the stub is then dropped.
			RecordActivity.this.unbindAlarmService();
			RecordActivity.this.alarmService = null;
		}
	}
}
