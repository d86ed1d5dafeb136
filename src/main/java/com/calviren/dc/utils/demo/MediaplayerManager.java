/*
 * Plays audio tasks one at a time through one MediaPlayer owned by a process-wide instance.
 * addPlayTask matches an incoming task by URL and then does one of three things: it stops the
 * current task and plays the new one, toggles the current one, or revives a queued one. playMusic
 * streams a URL or plays a cached download, starting MediaplayerTask.downFile when the file is
 * missing, and handler plays the task when the download posts it back. onCompletion and
 * stopPlaying mark the task over, drop it from playTasks and send a stop message for its view to
 * mediaHandler, while a Timer sends frames during play.
 */
package com.calviren.dc.utils.demo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.yuyin.MediaplayerTask;

import java.io.File;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class MediaplayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private MediaPlayer player;
    private MediaplayerTask currentTask;
    private PlayerListener listener;

    private int index = 0;
    private Timer timer;
    private LinkedList<MediaplayerTask> playTasks;
    // 下载完成后回到这里播放
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages come from MediaplayerTask.downFile with the task as obj once its file is
            // saved, and a task stopped during the download has isOver set and is skipped. The
            // Handler has no explicit Looper, so it runs on the thread that built the manager.
            if (msg.obj != null && msg.obj instanceof MediaplayerTask) {
                MediaplayerTask data = (MediaplayerTask) msg.obj;
                if (!data.isOver()) {
                    play(data);
                }
            }
            return false;
        }
    });
    private static Handler mediaHandler;

    private static MediaplayerManager instance = null;

    private MediaplayerManager(Context context) {
        this.context = context;
        init();
    }

    public static MediaplayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaplayerManager(context);
        }
        return instance;
    }

    /**
     * mediaHandler is replaced on every call, even when the instance already exists, so the most
     * recent caller receives the animation messages.
     */
    public static MediaplayerManager getInstance(Context context, Handler hanlder) {
        if (instance == null) {
            instance = new MediaplayerManager(context);
        }
        mediaHandler = hanlder;
        return instance;
    }

    private void init() {
        playTasks = new LinkedList<MediaplayerTask>();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
    }

    public void setPlayListener(PlayerListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        int progress = 0;
        try {
            if (player != null) {
                progress = player.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }

    public int getTotalLength() {
        int totallength = 0;
        try {
            if (player != null) {
                totallength = player.getDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totallength;
    }

    /**
     * Fires at once and then every 300 ms on the Timer thread. Frames go to mediaHandler, so the
     * view work runs on that handler's thread. The tick sends nothing while currentTask or
     * mediaHandler is null.
     */
    private void initTimer() {
        if (timer == null) {
            timer = new Timer();
            index = 0;
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    MediaplayerTask task = currentTask;
                    if (task != null && mediaHandler != null) {
                        synchronized (task) {
                            // 每 300ms 发送一次动画帧
                            Message message = new Message();
                            // The receiver tells these frame messages from the stop messages of
                            // stopViewChange, which use 1638, by what; obj is the view and arg2
                            // the wave type.
                            message.what = 1365;
                            message.obj = task.getView();
                            message.arg2 = task.getWave_type();
                            // Wave type 4 gets no frame number and arg1 stays 0. Other types
                            // cycle: with index at 4, 4 % 4 gives arg1 = 0 and index becomes 1, so
                            // arg1 runs 0, 1, 2, 3, 0 and so on.
                            if (message.arg2 != 4) {
                                index = index % 4;
                                message.arg1 = index;
                                index++;
                            }
                            mediaHandler.sendMessage(message);
                        }
                    }
                }
            }, 0, 300);
        }
    }

    /**
     * Clearing the field is needed because initTimer only creates a timer while timer is null.
     */
    public void canclTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public MediaplayerTask getCurrentTask() {
        return currentTask;
    }

    private Context context;

    /**
     * Locked on the manager and on playTasks, so two adds cannot interleave. Example: adding the
     * URL that is playing resolves to currentTask, stops it and starts no timer; adding it once
     * more finds it no longer queued, because stopPlaying removed it, and plays it as a new task.
     */
    public synchronized void addPlayTask(MediaplayerTask task) {
        synchronized (playTasks) {
            boolean isFinded = false;
            boolean isStop = false;
            // Matching is by URL ignoring case and does not stop at the first hit, so the last
            // queued match replaces the passed object.
            for (MediaplayerTask data : playTasks) {
                if (task.getUrl().equalsIgnoreCase(data.getUrl())) {
                    task = data;
                    isFinded = true;
                }
            }

            if (task != currentTask) {//添加的新任务
                if (isFinded) {// 在任务池子里面查找到
                    task.setOver(false);
                } else {
                    playTasks.add(task);
                    // stopPlaying runs before play so the old task is marked over, removed and
                    // reported to listener.stop, and its view gets a stop message while
                    // currentTask still points at it.
                    if (currentTask != null) {
                        // 之前的播放停止
                        stopPlaying();
                    }
                    play(task);
                }

            } else {//播放之前的停止之前的
                if (player!=null&&player.isPlaying()) {
                    stopPlaying();
                    isStop = true;
                } else {
                    play(task);
                }
            }
            // The timer always restarts so the frame index begins at 0 for the new task. After a
            // toggle stop or a failed play no timer runs, and currentTask stays null because
            // stopPlaying cleared it.
            canclTimer();
            if (!isStop && !task.isOver()) {
                initTimer();
                currentTask = task;
            }
        }
    }

    // 播放开始
    private void play(MediaplayerTask task) {
        playMusic(task);
    }

    /**
     * Type 0 hands the URL straight to the player, type 1 plays the file named by the MD5 of the
     * URL in DEFAULT_DATA_FILE, and any other type only leaves the player reset. prepare() blocks
     * the calling thread until the source is ready.
     */
    private void playMusic(MediaplayerTask task) {
        if (player != null) {
            try {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
                player.reset();
                String url = task.getUrl();
                int type = task.getType();
                if (type == 0) {
                    player.setDataSource(url);
                    player.prepare();
                } else if (type == 1) {
                    String path = MD5Util.MD5(url);
                    File dir = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE, path);
                    if (file.exists()) {
                        player.setDataSource(UiCommon.INSTANCE.DEFAULT_DATA_FILE + "/" + path);
                        player.prepare();
                    } else if (!task.isDowning()) {
                        task.downFile(context, handler);
                    }
                }
            } catch (Exception e) {
                // The failing task is made current only so stopPlaying marks it over, removes it,
                // reports it to listener.stop and sends its stop message; currentTask ends null
                // and addPlayTask then starts no timer.
                currentTask = task;
                stopPlaying();
            }
        }
    }

    //当前停止播放
    private void stopPlaying() {
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            if (currentTask != null) {
                currentTask.setOver(true);
                playTasks.remove(currentTask);
                if (listener != null) {
                    listener.stop(currentTask);
                }
            }
            stopViewChange();
            currentTask = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //动画停止
    private void stopViewChange() {
        if (currentTask != null) {
            if (currentTask.getView() != null && mediaHandler != null) {// 停止播放
                //如果view存在的话,文字图片播放停止
                Message message = new Message();
                message.what = 1638;
                message.obj = currentTask.getView();
                message.arg1 = 0;// 停止
                message.arg2 = currentTask.getWave_type();
                mediaHandler.sendMessage(message);
            }
        }
    }

    //用户主动停止播放
    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            playTasks.clear();
            if (currentTask != null) {
                currentTask.setOver(true);
            }
            stopViewChange();
            currentTask = null;
        }
    }

    public void destory() {
        canclTimer();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            instance = null;
            currentTask = null;
            playTasks.clear();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.completion(currentTask);
        }
        currentTask.setOver(true);
        playTasks.remove(currentTask);
        stopViewChange();
        currentTask = null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (player != null) {
            player.start();
            if (listener != null) {
                listener.play(currentTask);
            }
        }
    }

    public interface PlayerListener {
        void play(MediaplayerTask task);

        void stop(MediaplayerTask task);

        void completion(MediaplayerTask task);
    }
}
