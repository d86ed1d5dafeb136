/*
 * Plays audio tasks one at a time through one MediaPlayer owned by a process-wide instance, and
 * drives play animations through a MyTimer when one was given at creation. addPlayTask matches a
 * task by URL and either stops the current task for a new one or toggles the current one. It then
 * records the task with its view and wave type and hands them to the timer. playMusic streams a
 * URL or plays a cached download, starting MediaplayerTask.downFile when the file is missing, and
 * handler plays the task once it is posted back. Completion, toggle stops and failures finish the
 * view's animation through timer.setFinish.
 */
package com.calviren.dc.utils.yuyin;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.MyTimer;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;

import java.io.File;
import java.util.LinkedList;

public class MediaplayerManager
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SensorEventListener {
    private MediaPlayer player;
    private MediaplayerTask currentTask;
    private PlayerListener listener;
    private Integer currentPos = 0;

    private LinkedList<MediaplayerTask> playTasks;
    private boolean rangeStop = false;

    private Sensor mSensor;
    private SensorManager mSensorManager;

    // 下载完成后回到这里播放
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Downloads finished by MediaplayerTask.downFile arrive here with the task as obj; a
            // task marked over meanwhile, for instance by stop(), is skipped.
            if (msg.obj != null && msg.obj instanceof MediaplayerTask) {
                MediaplayerTask data = (MediaplayerTask) msg.obj;
                if (!data.isOver()) {
                    play(data);
                }
            }
            return false;
        }
    });

    private MediaplayerManager(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        init();
    }

    /**
     * Only this constructor creates the timer, so an instance first built through the one-argument
     * getInstance never animates.
     */
    private MediaplayerManager(Context context, Handler hanlder) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        init();
        timer = new MyTimer(hanlder);
    }

    private void init() {
        sharedPreferencesUtils = new SharedPreferencesUtils(context);
        playTasks = new LinkedList<MediaplayerTask>();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
    }

    public static MediaplayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaplayerManager(context);
        }
        return instance;
    }

    /**
     * The handler counts only when this call creates the instance; an existing instance is
     * returned unchanged.
     */
    public static MediaplayerManager getInstance(Context context,
                                                 Handler hanlder) {
        if (instance == null) {
            instance = new MediaplayerManager(context, hanlder);
        }
        return instance;
    }

    public int getProgress() {
        return (player != null) ? player.getCurrentPosition() : 0;
    }

    public int getTotalLength() {
        return player.getDuration();
    }

    /**
     * The callbacks carry no task; completion also fires when the current task is toggled off and
     * when its playback fails to start.
     */
    public interface PlayerListener {
        void play();

        void stop();

        void completion();
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    private MyTimer timer;

    private AudioManager audioManager;// 声音管理器

    /**
     * Kept after currentTask is cleared, so stop() and onCompletion can still finish this view's
     * animation.
     */
    private View currentView;// 当前播放控件
    private int wave_type;

    private Context context;
    private Activity activity;
    private SharedPreferencesUtils sharedPreferencesUtils;

    private static MediaplayerManager instance = null;

    private void checkMode() {
    }

    public synchronized void addPlayTask(MediaplayerTask task) {
        synchronized (playTasks) {
            boolean isFinded = false;
            // Matching is by URL ignoring case with no early exit, so the last queued match
            // replaces the passed object.
            for (MediaplayerTask data : playTasks) {
                if (task.getUrl().equalsIgnoreCase(data.getUrl())) {
                    task = data;
                    isFinded = true;
                }
            }

            if (task != currentTask) {// 添加的新任务
                // A queued task that is not current is only revived; handler plays it if its
                // download message still arrives. Control then falls through and makes it current.
                if (isFinded) {// 在任务池子里面查找到
                    task.setOver(false);
                } else {
                    playTasks.add(task);
                    if (currentTask != null) {
                        // The private stop marks the old task over and removes it but sends
                        // nothing to the timer; setView below hands the timer the new view
                        // instead.
                        stop(currentTask);
                    }
                    play(task);
                }
            } else {// 播放之前的停止之前的
                // Adding the current task again toggles it. While playing, it is stopped and the
                // method returns, so the task stays current, queued and not over; the next add
                // then finds the player idle and play restarts it from the beginning.
                if (player != null && player.isPlaying()) {
                    player.stop();
                    if (listener != null) {
                        listener.completion();
                    }
                    if (currentView != null && timer != null) {
                        timer.setFinish(currentView, wave_type);
                    }
                    return;
                }
                play(task);
            }
            // Reached for new and reused tasks alike. The view and wave_type are copied so
            // onCompletion can finish the animation after currentTask is cleared. A task whose play
            // failed is over, and the timer animates no view for it.
            currentTask = task;
            currentView = task.getView();
            wave_type = task.getWave_type();
            if (timer != null) {
                timer.setView(task.isOver() ? null : currentView, wave_type);
            }
        }
    }

    // 播放开始
    private void play(MediaplayerTask task) {
        playMusic(task);
    }

    /**
     * Type 0 streams the URL; type 1 plays the file named by the MD5 of the URL in
     * DEFAULT_DATA_FILE, or starts one download for it. prepare() blocks until the source is
     * ready.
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
                // On any failure the listener hears completion, the task is marked over and
                // dequeued, and its view's animation is finished; when called from addPlayTask,
                // setView then gets a null view.
                if (listener != null) {
                    listener.completion();
                }
                stop(task);
                if (task.getView() != null && timer != null) {
                    timer.setFinish(task.getView(), task.getWave_type());
                }
            }
        }
    }

    /**
     * Touches neither currentTask, the listener nor the timer; callers handle those.
     */
    private void stop(MediaplayerTask task) {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        task.setOver(true);
        playTasks.remove(task);
    }

    /**
     * Marks the task over, so if currentTask is still downloading, handler does not play it when
     * the file arrives.
     */
    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            if (currentTask != null) {
                currentTask.setOver(true);
                playTasks.remove(currentTask);
            }
            // currentView is left as is so setFinish below still targets the view that was
            // animating.
            currentTask = null;
            if (currentView != null && timer != null) {
                timer.setFinish(currentView, wave_type);
            }
        }
    }

    /**
     * The timer is cancelled first; the player is released and the singleton cleared, so the next
     * getInstance builds everything anew.
     */
    public void destory() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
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
        if (listener != null)
            listener.completion();
        currentTask.setOver(true);
        playTasks.remove(currentTask);
        currentPos = 0;
        currentTask = null;
        if (currentView != null && timer != null) {
            timer.setFinish(currentView, wave_type);
        }
        Log.e("onCompletion", "onCompletion");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (player != null) {
            Log.e("onPrepared", "onPrepared" + "DRUATION" + mediaPlayer.getDuration() + "," + "CURRENTPOS" + currentPos);
            player.start();
            if (listener != null)
                listener.play();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int arg1) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

}
