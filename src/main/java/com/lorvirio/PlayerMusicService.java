package com.lorvirio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

public class PlayerMusicService extends Service {

    static boolean stopped=false;
    static boolean playing=false;
    private MediaPlayer mediaPlayer;//闹钟铃声
    //播放音乐逻辑
    private void setupPlayer() {
        //创建媒体播放器对象
        mediaPlayer=MediaPlayer.create(this,R.raw.jing);
        //设置循环播放
        mediaPlayer.setLooping(true);
    }

    // 开始执行播放逻辑
    private void startPlayback() {
        if(mediaPlayer!=null) mediaPlayer.start();
    }
    //停止播放逻辑
    private void stopPlayback(){
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        // Setup Service
        super.onCreate();
        setupPlayer();
        playing=true;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        stopPlayback();
        playing=false;
        // The service restarts itself on destroy unless stopped is true or the power mode
        // is 0. To stop it for good, set stopped before stopping the service.
        if(!stopped && AlarmService.currentPowerMode>0) {
            Log.e("计米器闹钟","音乐重启");
            startService(new Intent(this,PlayerMusicService.class));
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //执行播放逻辑，这里新起一个线程执行播放
        new Thread(new Runnable() {
            @Override
            public void run() {
                startPlayback();
            }
        }).start();
        // Each start command clears stopped, re-enabling the restart in onDestroy.
        stopped=false;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
