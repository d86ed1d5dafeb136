/*
 * Describes one playback request for the managers: the URL, whether to stream it (type 0) or
 * download it first (type 1), the view and wave type used for animation, and the isOver and
 * isDowning flags the managers read and set. downFile saves the URL's content on a background
 * thread and posts this task to the given Handler once the copy is complete.
 */
package com.calviren.dc.utils.yuyin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.UiCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MediaplayerTask implements Serializable {
    private String urlStr;
    private int type;// 0 直接播放地址，1 先下载到本地再播放，不设置默认是0
    /**
     * Set by the managers when a task is stopped, finished or fails, and cleared by addPlayTask
     * when a queued task is added again; their handlers skip a posted task that is over.
     */
    private boolean isOver = false;
    private View view;// 为了记录首要的播放控件
    private int wave_type;
    /**
     * playMusic starts downFile only while this is false; downFile sets it on its own thread after
     * the transfer attempt ends.
     */
    private boolean isDowning;

    public MediaplayerTask(View view, String urlStr, int type, int wave_type) {
        this.view = view;
        this.wave_type = wave_type;
        this.urlStr = urlStr;
        this.type = type;
        isOver = false;
        isDowning = false;
    }

    /**
     * Leaves view null and wave_type 0, so the managers send no stop or finish call for its view.
     */
    public MediaplayerTask(String urlStr, int type) {
        this.urlStr = urlStr;
        this.type = type;
        isOver = false;
        isDowning = false;
    }

    /**
     * Downloads on a new thread into DEFAULT_DATA_FILE under the MD5 of urlStr, the name playMusic
     * looks for. Only a finished copy posts this task to handler. If the file already exists, or
     * the transfer fails, no message is sent; a failed transfer deletes its partial file.
     */
    public void downFile(final Context context, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = MD5Util.MD5(urlStr);
                    File dir = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE, path);
                    if (!file.exists()) {
                        file.createNewFile();

                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        HttpURLConnection conn = null;
                        InputStream is = null;
                        try {
                            conn = (HttpURLConnection) new URL(urlStr).openConnection();
                            is = conn.getInputStream();
                            int count = 0;
                            // Copies 1024 bytes at a time until read returns -1 at the end of the
                            // stream.
                            while ((count = is.read(buf)) != -1) {
                                fos.write(buf, 0, count);
                            }
                            fos.flush();
                            fos.close();
                            is.close();
                            // what stays 0; the managers' handlers look only at obj.
                            Message msg = new Message();
                            msg.obj = MediaplayerTask.this;
                            handler.sendMessage(msg);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            file.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                            file.delete();
                        } finally {
                            // Runs on every path, so after success the stream is closed a second
                            // time; a repeated close of a FileOutputStream does nothing.
                            fos.close();
                            if (is != null) {
                                is.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }

                    }
                    // Reached after success, after a failed transfer caught above, and when the
                    // file already existed.
                    isDowning = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    public String getUrl() {
        return urlStr;
    }

    public int getType() {
        return type;
    }

    public boolean isOver() {
        return isOver;
    }

    public void setOver(boolean isOver) {
        this.isOver = isOver;
    }

    public boolean isDowning() {
        return isDowning;
    }

    public void setDowning(boolean isDowning) {
        this.isDowning = isDowning;
    }

    public String getUrlStr() {
        return urlStr;
    }

    /**
     * The URL is the key addPlayTask matches on and the source of the cache file name, so changing
     * it changes both.
     */
    public void setUrlStr(String urlStr) {
        this.urlStr = urlStr;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWave_type() {
        return wave_type;
    }

    public void setWave_type(int wave_type) {
        this.wave_type = wave_type;
    }
}
