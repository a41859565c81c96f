/*
 * Loads alarm sounds into a six-stream SoundPool and plays them, holding audio focus while any
 * play is active. Construction builds the pool, reads a saved name-to-path map of recordings, and
 * registers three raw resources and then each recording whose file exists; only after that does it
 * set up the AudioManager. Recordings are copied into the app's files directory and added, renamed
 * or disabled in both the in-memory maps and the saved file. SoundBank channels play a named sound
 * after a delay. Every play is stopped by a Timer seven seconds after it starts, and the last one
 * to stop abandons focus.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import alarm.ui.ParcelableItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 声音播放器类，负责管理铃声的加载、播放和管理
 * 支持内置铃声和用户自定义铃声
 */
class SoundPlayer {
    /**
     * Built first by initSoundPool. loadSounds returns early when it is null, and in that case
     * neither built-in nor user sounds are registered.
     */
    SoundPool soundPool; // 声音池，用于播放音频
    /**
     * Keys are consecutive ints taken from soundCounter: 0 to 2 for the built-ins, then one per
     * loaded user file. No method here removes entries; removeRecording only disables them.
     */
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, ParcelableItem> sounds = new HashMap<>(); // 存储所有可用铃声的映射表 (ID -> 铃声项)
    SoundBank[] channels = new SoundBank[6]; // 声音通道数组
    
    /**
     * Keys are bare names without the numeric prefix shown in sounds. loadUserSoundMap replaces
     * the whole map with the one read from fileName.
     */
    private HashMap<String, String> userSounds = new HashMap<>(); // 用户自定义铃声映射表 (名称 -> 路径)
    /**
     * Holds the last key used in sounds. Each new entry pre-increments it, so after the built-ins
     * it is 2.
     */
    private int soundCounter = 0; // 声音计数器，用于生成唯一声音ID
    /**
     * Name of the private app file that stores the serialized userSounds map.
     */
    private String fileName = "nameAndPath"; // 用户铃声映射表的文件名
    private Context context; // 上下文对象，用于访问系统资源
    /**
     * Set by setupAudio, which runs after the sounds are loaded; the Timer tasks that request or
     * abandon focus dereference it.
     */
    private AudioManager audioManager; // 音频管理器，用于处理音频焦点
    private AudioAttributes audioAttributes; // 音频属性
    private AudioFocusRequest focusRequest; // 音频焦点请求（Android 8.0+使用）
    
    // 音频焦点变化监听器
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        /**
         * 音频焦点变化回调（空实现）
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * Every play is cut off this many milliseconds after it starts, regardless of clip length; a
     * 10 s clip stops at 7 s.
     */
    private final Long delayMillis = 7000L; // 开始播放后停止播放的延时（毫秒）
    /**
     * Synchronized because each Timer runs its task on its own thread, so tokens are added and
     * removed from different threads. Focus is abandoned only when a stopping play finds this list
     * empty.
     */
    private List<PlayToken> activePlays = java.util.Collections.synchronizedList(new ArrayList<>()); // 当前正在播放的音频令牌列表

    /**
     * 构造函数
     * 初始化音频系统并加载所有可用铃声
     * @param context 应用上下文，用于访问系统资源
     */
    SoundPlayer(Context context) {
        // 保存上下文引用
        this.context = context;
        // 初始化音频池
        initSoundPool();
        // 加载所有可用铃声资源
        loadSounds();
        // 设置音频管理和属性
        setupAudio();
    }

    /**
     * 设置音频系统
     * 获取音频管理器，创建音频属性和焦点请求，媒体音量为0时调高音量
     */
    private void setupAudio() {
        // 获取系统音频管理器
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Used only for the focus request; the SoundPool gets its own attributes in initSoundPool.
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA) // 用途：媒体播放
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC) // 内容类型：音乐
                .build();

        // Below API 26 focusRequest stays null, so the request-based focus calls need
        // MyApplication.isAndroidO to be false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+: 创建音频焦点请求
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true) // 接受延迟的焦点获取
                    .setWillPauseWhenDucked(true) // 当音频被压低时暂停播放
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
    
        // 检查并调整音量
        if (audioManager != null) {
            // Only a fully muted music stream is raised; any nonzero volume is left as the user
            // set it.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume == 0) { // 如果媒体音量为0
                // 设置为最大音量的一半
                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Integer division: a maximum of 15 gives 7, while a maximum of 1 gives 0 and
                // leaves the stream muted.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume / 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
    }

    /**
     * 初始化声音池
     * 创建处理音频的对象
     */
    private void initSoundPool() {
        if (soundPool == null) {
            // With six streams, a seventh simultaneous play makes SoundPool stop an older stream;
            // all plays here use priority 0, so the oldest stream is the one dropped.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6) // 最大并发流数：6个
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC) // 设置为音乐流
                            .build())
                    .build();
        }
    }

    /**
     * 加载所有可用的铃声资源
     * 包括内置铃声和用户自定义铃声
     * Note: 按顺序加载：内置 -> 用户自定义
     */
    private void loadSounds() {
        // Without a pool no sound IDs can be produced, so sounds stays empty and userSounds stays
        // the initial empty map.
        if (soundPool == null) {
            return;
        }

        // 加载用户铃声映射表（从持久化存储）
        boolean soundsLoaded = loadUserSoundMap();

        // 加载内置铃声资源
        loadDefaultSounds();

        // 加载用户自定义铃声（如果存在）
        if (soundsLoaded) {
            // Runs only when the map file existed and was read without an exception.
            loadUserSounds();
        }
    }

    /**
     * 加载内置铃声资源
     */
    private void loadDefaultSounds() {
        // 1. 内置铃声（ID: 0）
        sounds.put(soundCounter, new ParcelableItem(
                (soundCounter + 1) + "到来", // 显示名称：1+到来
                soundPool.load(context, R.raw.a, 1) // 从raw资源加载，优先级1
        ));

        // 2. 内置铃声（ID: 1）
        sounds.put(++soundCounter, new ParcelableItem(
                (soundCounter + 1) + "五四三二一", // 显示名称：2+五四三二一
                soundPool.load(context, R.raw.igf, 1)
        ));

        // 3. 内置铃声（ID: 2）
        sounds.put(++soundCounter, new ParcelableItem(
                (soundCounter + 1) + "去死吧", // 显示名称：3+去死吧
                soundPool.load(context, R.raw.hcb, 1)
        ));
    }

    /**
     * 加载用户自定义铃声
     * Note: 仅加载文件存在的铃声，避免加载失败的资源
     */
    private void loadUserSounds() {
        // 遍历所有用户自定义铃声映射表
        for (Map.Entry<String, String> entry : userSounds.entrySet()) {
            // Entries arrive in HashMap iteration order, not the order they were added, so that
            // order decides which key each user sound gets.
            String soundPath = entry.getValue(); // 获取铃声文件路径
            
            // 仅加载文件存在的铃声
            if (new File(soundPath).exists()) {
                // ++soundCounter is evaluated before the name argument, so the prefix is always
                // key + 1: after the built-ins the first existing file gets key 3 and the name "4"
                // plus its stored name. A missing file is skipped without using up a key.
                sounds.put(++soundCounter, new ParcelableItem(
                        (soundCounter + 1) + entry.getKey(), // 显示名称
                        soundPool.load(soundPath, 1), // 从文件路径加载
                        soundPath // 存储文件路径
                ));
            }
        }
    }

    /**
     * 加载用户铃声映射表
     * 从持久化存储中读取用户添加的铃声信息
     * @return 如果读取成功返回true，否则返回false
     * Note: 使用反序列化方式读取HashMap
     */
    private boolean loadUserSoundMap() {
        // 检查文件是否存在
        if (!context.getFileStreamPath(fileName).exists()) {
            // No file means no recordings were ever saved; the method returns false, so
            // loadUserSounds is skipped.
            return false;
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        
        try {
            // 打开文件输入流
            fis = context.openFileInput(fileName);
            // 创建对象输入流用于反序列化
            ois = new ObjectInputStream(fis);
            // 读取对象并转换为HashMap
            Object obj = ois.readObject();
            // Anything other than a HashMap, including a stored null, leaves userSounds as the
            // initial empty map. The cast is unchecked, so keys and values are assumed to be
            // Strings.
            if (obj instanceof HashMap) {
                userSounds = (HashMap<String, String>) obj;
            }
        } catch (Exception e) {
            // 打印异常信息用于调试
            e.printStackTrace();
            // A read or class error skips user sounds for this run; the built-ins still load.
            return false;
        } finally {
            // 确保文件流正确关闭，避免资源泄漏
            try {
                // Closing the ObjectInputStream also closes the FileInputStream beneath it, so the
                // file stream is closed on its own only when the object stream was never created.
                if (ois != null) ois.close();
                else if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 检查映射表是否存在
        return userSounds != null;
    }

    /**
     * 保存用户铃声映射表到持久化存储
     * @return 如果保存成功返回true，否则返回false
     * Note: 使用序列化方式保存HashMap到文件
     */
    private boolean saveUserSoundMap() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        
        // MODE_PRIVATE truncates the file, so each save rewrites the whole map instead of
        // appending to it.
        try {
            // 打开文件输出流（覆盖模式）
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // 创建对象输出流用于序列化
            oos = new ObjectOutputStream(fos);
            // 序列化HashMap并写入文件
            oos.writeObject(userSounds);
        } catch (Exception e) {
            // 打印异常信息用于调试
            e.printStackTrace();
            if (MyApplication.loggingEnabled)
                Log.e("计米器闹钟", getClass().getSimpleName() + "文件writeError");
            return false;
        } finally {
            // 确保文件流正确关闭，避免资源泄漏
            try {
                // Closing the object stream flushes its buffered bytes and closes the file stream
                // beneath it.
                if (oos != null) oos.close();
                else if (fos != null) fos.close();
            } catch (IOException e) {
                if (MyApplication.loggingEnabled)
                    Log.e("计米器闹钟", "文件关闭错误");
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * 播放指定索引的音频铃声
     * @param index 铃声在sounds映射表中的索引
     * Note: 仅播放启用状态的铃声
     */
    void playSound(int index) {
        // index is a key of sounds, not a SoundPool ID. An unknown key, or a sound disabled by
        // removeRecording, plays nothing.
        ParcelableItem sound = sounds.get(index);
        // 检查铃声是否存在且已启用
        if (sound != null && sound.enabled) {
            playSoundId(sound.value);
        }
    }

    /**
     * 播放指定ID的音频铃声
     * @param soundId 音频资源ID
     * Note: 播放结束且没有其他播放时放弃音频焦点
     */
    void playSoundId(int soundId) {

        // This path does not request audio focus; it only abandons focus when its play is the last
        // active one to stop.
        if (soundPool != null) {
            // Each play gets a fresh token. PlayToken does not override equals, so remove(token)
            // drops exactly this play's entry even when plays overlap.
            PlayToken token = new PlayToken();
            activePlays.add(token);

            // 播放铃声，参数说明：（ID, 左音量, 右音量, 优先级, 循环次数, 播放速率）
            // 音量范围：0.0f（静音）- 1.0f（最大音量）
            // 优先级：0表示最低，数字越大优先级越高
            // 循环：0表示不循环，-1表示无限循环
            // 播放速率：1.0f表示正常速率，范围通常为0.5f- 2.0f
            int id = soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);

            // 设置定时器在指定时间后停止播放
            Timer t = new Timer();
            // Runs on this Timer's own thread delayMillis after play() and stops the stream by the
            // ID that play() returned.
            TimerTask task = new TimerTask() {
                public void run() {
                    // 停止播放
                    if (soundPool != null)
                        soundPool.stop(id);

                    // 移除播放令牌，没有其他播放时释放音频焦点
                    activePlays.remove(token);
                    
                    // Checked after this play's removal, so focus is kept while any other play,
                    // from here or from a SoundBank, is still within its seven seconds.
                    if (activePlays.isEmpty()) {
                        if (MyApplication.isAndroidO) {
                            // 使用AudioFocusRequest放弃焦点
                            audioManager.abandonAudioFocusRequest(focusRequest);
                        } else {
                            // 使用旧的焦点放弃方式
                            audioManager.abandonAudioFocus(focusListener);
                        }
                    }
                    
                }
            };
            // Each call creates a new Timer, and so a new background thread, for this single task.
            t.schedule(task, delayMillis); // 延时后停止播放
        }
    }

    /**
     * 添加用户自定义铃声
     * @param soundName 铃声名称（用户自定义）
     * @param soundPath 铃声文件路径
     * Note: 会检查复制后的路径是否已存在，避免重复添加
     */
    void addRecording(String soundName, String soundPath) {
        // The destination name is the last path segment of soundPath. A recording with the same
        // file name overwrites the earlier copy, because overwrite is true.
        String destinationPath = context.getFilesDir().getAbsolutePath() + File.separator + new File(soundPath).getName();
        File sourceFile = new File(soundPath);
        File destinationFile = new File(destinationPath);
        boolean overwrite = true; // 覆盖现有文件

        // 调用复制函数
        boolean success = FileUtils.copyFile(sourceFile, destinationFile, overwrite);
        // When the copy fails, nothing is registered and userSounds and sounds are unchanged.
        if (!success) {
            Log.e("计米器闹钟", "录音复制失败");
            return;
        } else {
            Log.e("计米器闹钟", "录音已经复制" + soundPath + "-->" + destinationPath);
        }

        // A null name returns here after the file has already been copied, so the copy stays in
        // the files directory without an entry.
        if (soundName == null || TextUtils.isEmpty(destinationPath))
            return;
        // 检查是否已存在相同路径的铃声，避免重复
        if (userSounds.containsValue(destinationPath)) {
            // A second recording with the same file name has already overwritten the copy above,
            // but it keeps the existing name and sounds entry, and no new sound is loaded.
            return;
        }

        // 处理名称冲突：如果名称已存在，添加序号
        String uniqueName = soundName;
        int counter = 1;
        int storedSounds = userSounds.size();
        // Each hit resets i to 0, which the loop increment turns into 1, so the new name is tested
        // again whenever the map holds two or more names; with a single name, one rename cannot
        // clash. Example: with keys A and A(1), soundName A becomes A(1) and then A(2).
        for (int i = 0; i < storedSounds; i++) {
            if (userSounds.containsKey(uniqueName)) {
                uniqueName = soundName + "(" + counter + ")"; // 添加序号
                counter++;
                i = 0; // 重新检查
            }
        }

        // 添加到映射表并保存
        userSounds.put(uniqueName, destinationPath);
        // The map is saved before the sound is loaded, so the entry survives a restart even when
        // the pool is missing now.
        saveUserSoundMap();

        // 如果文件存在，立即加载到内存
        if (new File(destinationPath).exists() && soundPool != null) {
            // The key and the numeric prefix come from the same pre-incremented counter, so key 5
            // shows as "6" plus the name.
            sounds.put(++soundCounter, new ParcelableItem(
                    (soundCounter + 1) + uniqueName, // 显示名称
                    soundPool.load(destinationPath, 1), // 加载铃声
                    destinationPath // 存储路径
            ));
        }
    }

    /**
     * 删除指定路径的用户铃声
     * @param soundPath 要删除的铃声文件路径
     * @return 如果找到并删除了铃声返回true，否则返回false
     * Note: 同时更新内存中的sounds映射表和持久化存储
     */
    boolean removeRecording(String soundPath) {
        if (soundPath == null) {
            return false;
        }

        // 标记所有使用该路径的声音为禁用状态
        for (Map.Entry<Integer, ParcelableItem> entry : sounds.entrySet()) {
            // Matching entries are only disabled: they keep their keys in sounds, and playSound
            // and playDelayed's pre-delay check skip them. Neither the file nor the SoundPool
            // sample is released here.
            if (entry.getValue().tag != null && entry.getValue().tag.equals(soundPath)) {
                entry.getValue().enabled = false;
            }
        }

        boolean found = false;
        // Keys are collected first and removed after the loop, because removing from userSounds
        // while iterating its entrySet would throw ConcurrentModificationException.
        List<String> keysToRemove = new ArrayList<>();

        // 找出所有指向该路径的键
        for (Map.Entry<String, String> entry : userSounds.entrySet()) {
            if (entry.getValue().equals(soundPath)) {
                keysToRemove.add(entry.getKey());
                found = true;
            }
        }

        // 从映射表中删除这些键
        for (String key : keysToRemove) {
            userSounds.remove(key);
        }

        // 如果找到并删除了内容，保存到持久化存储
        if (found) {
            saveUserSoundMap();
        }
        // The result reflects userSounds only; matching entries in sounds are disabled even when
        // it is false.
        return found;
    }

    /**
     * 重命名用户铃声
     * @param soundPath 铃声文件路径
     * @param newName 新的铃声名称
     * Note: 更新内存中的sounds映射表和持久化存储
     */
    void renameRecording(String soundPath, String newName) {
        if (soundPath == null || newName == null) {
            return;
        }

        // 遍历sounds映射表，更新指向该路径的铃声名称
        for (Map.Entry<Integer, ParcelableItem> entry : sounds.entrySet()) {
            if (entry.getValue().tag != null && entry.getValue().tag.equals(soundPath)) {
                // The new name is stored without the numeric prefix that loading adds, so an entry
                // shown as "4Memo" reads just "Walk" until the sounds are loaded again.
                entry.getValue().name = newName;
            }
        }

        // 查找并更新userSounds映射表
        boolean found = false;
        List<String> keysToRemove = new ArrayList<>();

        // 找出所有需要重命名的键
        for (Map.Entry<String, String> entry : userSounds.entrySet()) {
            // A key that already equals newName is kept, so renaming to the current name finds
            // nothing and saves nothing.
            if (entry.getValue().equals(soundPath) && !entry.getKey().equals(newName)) {
                keysToRemove.add(entry.getKey());
                found = true;
            }
        }

        // 更新映射表
        for (String key : keysToRemove) {
            userSounds.remove(key);
        }

        // 如果需要更新，添加新键并保存
        if (found) {
            // All keys that pointed to soundPath collapse into a single entry under newName.
            userSounds.put(newName, soundPath);
            // Before this save, put has replaced any entry already named newName, even one that
            // pointed to a different path.
            saveUserSoundMap();
        }
    }

    /**
     * 内部类：声音通道
     * 管理一个音频通道的声音集合，提供独立的声音管理功能
     * Note: 每个SoundBank可以独立管理自己的声音列表
     */
    class SoundBank {
        /**
         * This map shadows the outer sounds map, which is why the constructor reaches the outer
         * one through SoundPlayer.this. The default entry is the outer key 0; when the pool was
         * missing at load time that value is null, and playDelayed for it returns early.
         */
        private HashMap<String, ParcelableItem> sounds = new HashMap<>(); // 声音集合

        /**
         * 构造函数
         * 初始化声音通道，并添加默认声音
         */
        SoundBank() {
            // 初始化时添加默认声音
            addDefaultSound();
        }

        /**
         * 添加默认声音到通道
         */
        private void addDefaultSound() {
            // 将第一个铃声以"终点"为键添加到通道
            sounds.put("终点",
                    SoundPlayer.this.sounds.get(0));
        }

        /**
         * 获取指定名称的声音
         * @param key 声音名称
         * @return 对应的ParcelableItem对象，如果不存在则返回null
         */
        ParcelableItem getSound(String key) {
            return sounds.get(key);
        }

        /**
         * 延迟播放指定的声音
         * @param key 声音名称
         * @param delayTime 延迟时间（毫秒）
         */
        void playDelayed(String key, Long delayTime) {
            // 检查声音是否存在且已启用
            if (sounds.get(key) == null || !sounds.get(key).enabled
                    || soundPool == null) {
                // Checked before scheduling: a missing key, a disabled sound or no pool schedules
                // nothing.
                if (MyApplication.loggingEnabled)
                    Log.w("音频", "null");
                return;
            }

            // 创建定时器实现延时播放
            Timer t = new Timer();
            // The outer task runs after delayTime on this Timer's thread and starts a second Timer
            // that stops the play delayMillis later.
            TimerTask task = new TimerTask() {
                public void run() {
                    // 获取声音对象
                    ParcelableItem item = sounds.get(key);
                    // The key is checked again because removeSound may have run during the delay. It
                    // comes before the focus request, so that a missing sound takes no focus.
                    if (item == null) {
                        Log.w("音频", "null");
                        return;
                    }

                    // 请求音频焦点
                    int focusResult;
                    if (MyApplication.isAndroidO) {
                        // 使用AudioFocusRequest请求音频焦点
                        focusResult = audioManager.requestAudioFocus(focusRequest);
                    } else {
                        // 使用传统方式请求音频焦点
                        focusResult = audioManager.requestAudioFocus(
                                focusListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE); // 独占的临时焦点
                    }

                    // 检查焦点请求结果
                    PlayToken token = null;
                    // The sound plays even when focus is not granted, including a delayed grant,
                    // which the API 26 request allows. Only a granted play adds a token.
                    if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // 焦点获取成功
                        token = new PlayToken();
                        activePlays.add(token);
                        if (MyApplication.loggingEnabled)
                            Log.v("计米器闹钟", "音频获得焦点");
                    } else if (MyApplication.loggingEnabled && focusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        // 焦点获取失败
                        Log.w("计米器闹钟", "音频未获得焦点");
                    }

                    // 获取声音资源ID
                    int id = item.value;
                    // 播放声音
                    int streamId = soundPool.play(id, 1.0f, 1.0f, 0, 0, 1.0f);

                    // Copied into a final local so the stop task can capture it; it is null when
                    // focus was not granted.
                    final PlayToken finalToken = token;

                    // 设置定时器停止播放
                    Timer t = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            // 停止播放
                            if (soundPool != null)
                                soundPool.stop(streamId);

                            // 移除播放令牌
                            if (finalToken != null) {
                                activePlays.remove(finalToken);
                            }

                            // 没有其他播放时释放音频焦点
                            if (activePlays.isEmpty()) {
                                if (MyApplication.isAndroidO) {
                                    // 使用AudioFocusRequest放弃焦点
                                    audioManager.abandonAudioFocusRequest(focusRequest);
                                } else {
                                    // 使用旧的焦点放弃方式
                                    audioManager.abandonAudioFocus(focusListener);
                                }
                            }
                        }
                    };
                    t.schedule(task, delayMillis); // 延时后停止播放
                }
            };
            // delayTime is unboxed here, so null throws NullPointerException, and a negative value
            // makes Timer.schedule throw IllegalArgumentException.
            t.schedule(task, delayTime); // 执行延时播放
        }

        /**
         * 从通道中删除指定名称的声音
         * @param key 声音名称
         */
        void removeSound(String key) {
            sounds.remove(key);
        }

        /**
         * 添加声音到通道
         * @param key 声音名称
         * @param sound 声音对象
         */
        void putSound(String key, ParcelableItem sound) {
            // Replaces any sound already stored under key, including the default "终点" entry.
            sounds.put(key, sound);
        }
    }

    /**
     * 播放令牌类，用于跟踪活动中的音频播放
     * 帮助管理音频焦点的释放
     * Note: 每个令牌代表一个正在播放的音频实例
     */
    private class PlayToken {
    }
}
