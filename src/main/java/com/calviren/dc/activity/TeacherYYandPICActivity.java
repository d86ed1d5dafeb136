/*
 * Shows a teacher's voice entry and photos in a grid, and lets the user add photos by camera or
 * album and delete them. onCreate reads a TeacherInfo from the extras, then initdata builds infos
 * as two placeholders, the teacher's photos, and a trailing placeholder that acts as the add cell.
 * Tapping that cell opens a bottom dialog; the chosen source goes to GetPhotoFromAlbum, whose
 * result comes back through onActivityResult to Success. Success uploads the file on a background
 * task, which inserts the returned string before the trailing placeholder. Deletion starts from
 * the adapter's cancel callback and removes the item after a confirmation dialog.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.adapter.Voice_Pic_gridAdapter;
import com.calviren.dc.beans.MedalInfo;
import com.calviren.dc.beans.TeacherInfo;
import com.calviren.dc.listener.PhotoCallBack;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.utils.CameraUtil;
import com.calviren.dc.utils.GetPhotoFromAlbum;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.Playyy_Dialog;

import java.util.ArrayList;
import java.util.List;

public class TeacherYYandPICActivity extends ExActivity implements View.OnClickListener, PhotoCallBack,Voice_Pic_gridAdapter.CancelListener {
    private ImageView btnLeft;
    private TextView tvTitle;
    private GridView gd;
    /**
     * Holds the most recently built photo-source dialog; onClick dismisses it for the three dialog
     * items, so those ids only arrive while it exists.
     */
    private Dialog dialog;
    private Voice_Pic_gridAdapter adapter;
    private TeacherInfo teacherdata;
    /**
     * Grid backing list whose layout the click handler and the upload task depend on: index 0 and
     * 1 are placeholders, photos sit from index 2 up to size-2, and the last entry is the add
     * cell.
     */
    private List<MedalInfo>infos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yyandpic);
        infos=new ArrayList<>();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // teacherdata stays null when the extra is missing; initdata and the click handler check
        // for null before using it.
        if (bundle != null && bundle.containsKey("teacherdata")) {
            teacherdata = (TeacherInfo) bundle.getSerializable("teacherdata");
        }
        // setupView must run before initdata, because initdata attaches the adapter to gd, which
        // setupView looks up.
        setupView();
        initdata();
    }

    private void setupView() {
        btnLeft = (ImageView) findViewById(R.id.btnLeft);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setImageResource(R.drawable.btn_back);
        btnLeft.setOnClickListener(this);
        tvTitle.setText(getString(R.string.yyandpic));
        gd = (GridView) findViewById(R.id.gd);
        // A fully transparent selector hides the default highlight on tapped cells.
        gd.setSelector(new ColorDrawable(0));
    }

    private void initdata() {
        //将虚拟图片和语音数据分别加到第一和第二位
        infos.add(new MedalInfo());
        infos.add(new MedalInfo());
        // At this point the list holds exactly two placeholders, so index 2 is the end. Example: 3
        // photos give photos at 2, 3 and 4, and after the next line the add cell sits at 5 in a
        // list of 6.
        if (teacherdata!=null&&teacherdata.getPhtlist()!=null){
            infos.addAll(2, teacherdata.getPhtlist());
        }
        infos.add(new MedalInfo());//图片虚图
        adapter = new Voice_Pic_gridAdapter(this);
        adapter.setListener(this);
        // The voice entry is passed separately because its placeholder at index 1 carries no data
        // of its own.
        adapter.setVoiceintroduce(teacherdata != null ? teacherdata.getVoiceintroduce() : null);
        adapter.setList(infos);
        gd.setAdapter(adapter);
        gd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is a placeholder with no action, so taps on it are ignored.
                if(position!=0){
                    if (position==1){
                        //语音
                        if (teacherdata!=null&&teacherdata.getVoiceintroduce()!=null&&!teacherdata.getVoiceintroduce().isEmpty()){
                            // Only opens when the voice string is non-empty; otherwise tapping the
                            // voice cell does nothing.
                            Playyy_Dialog pDialog = new Playyy_Dialog(TeacherYYandPICActivity.this, teacherdata.getVoiceintroduce(),teacherdata.getVoiceduration());
                            pDialog.show();
                        }
                    }else {

                        // The last cell of the adapter is treated as the add button; every other
                        // position from 2 on is a photo.
                        if (position==parent.getCount()-1){
                            //添加图片
                            showPhotoDialog();
                        }else {
                            //图片
                            Bundle aBundle = new Bundle();
                            // Grid positions are used directly as indexes into infos, so the
                            // adapter must keep the same order as the list.
                            aBundle.putString("img_url", infos.get(position).getCredentials());
                            aBundle.putInt("type", 1);
                            UiCommon.INSTANCE.showActivity(19, aBundle);
                            overridePendingTransition(R.anim.zoom_enter, 0);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancl:
                dialog.dismiss();
                break;
            case R.id.tvPhotograph:
                dialog.dismiss();
                // The request code is handed back unchanged by onActivityResult to
                // GetPhotoFromAlbum.GetPhoto, with 12323 sent from the photograph item and 12321
                // from the album item.
                GetPhotoFromAlbum.ChooseWay(this, 12323);
                break;
            case R.id.tvAlbum:
                dialog.dismiss();
                GetPhotoFromAlbum.ChooseWay(this, 12321);
                break;
            case R.id.btnLeft:
                finish();
                break;

        }
    }


    private void showPhotoDialog() {
        // A new dialog is built on each tap and replaces the previous reference in the dialog
        // field.
        dialog = new Dialog(this, R.style.myDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.dialog_changehead, null);
        TextView tvCancl = (TextView) layout.findViewById(R.id.tvCancl);
        tvCancl.getPaint().setFakeBoldText(true);
        tvCancl.setOnClickListener(this);
        layout.findViewById(R.id.tvAlbum).setOnClickListener(this);
        layout.findViewById(R.id.tvPhotograph).setOnClickListener(this);
        dialog.setContentView(layout);
        final Window win = dialog.getWindow();
        // Anchors the dialog to the bottom edge and stretches it to full screen width.
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.dialoganimstyle);
        // Not cancelable, so back and outside touches do nothing; only its three items close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, and Success is not reached.
        if (resultCode == RESULT_OK) {
            // This activity is passed as the PhotoCallBack, so the picked file's path arrives in
            // Success or Failed.
            GetPhotoFromAlbum.GetPhoto(this, requestCode, data, false, this);
        }
    }

    @Override
    public void Success(String path) {
        // The bitmap only decides whether the file can be loaded; the upload itself is given the
        // path.
        Bitmap nowBitmap = CameraUtil.fitSizeImg(path);
        if (nowBitmap == null) {
            UiCommon.INSTANCE.showTip("图片地址不存在请更换图片");
        } else {
            // Runs on the shared thread pool, so it can run alongside other AsyncTasks.
            new UpdateTopic_IMGTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        }
    }

    @Override
    public void Failed(String errormsg) {

    }
    CompleteListener completeListener = new CompleteListener() {
        @Override
        public void result(boolean isComplete, String result, String error) {

        }
    };

    /**
     * Uploads one local file in the background and turns a non-empty returned string into a new
     * photo entry.
     */
    class UpdateTopic_IMGTask extends LoadingDialog<String, String> {

        public UpdateTopic_IMGTask(Activity activity) {
            super(activity, false, true);
        }

        @Override
        public String doInBackground(String... params) {
            // params[0] is the file path handed over by Success.
            return UiCommon.INSTANCE.uploadFile(TeacherYYandPICActivity.this,
                    params[0], 0, null, completeListener);
        }

        @Override
        public void doStuffWithResult(String result) {
            // An empty result string counts as a failed upload and only shows a tip.
            if (result.length()>0){
                MedalInfo info=new MedalInfo();
                info.setCredentials(result);
                // Inserting at size-1 keeps the add cell last. Example: with 6 entries the photo
                // goes to index 5 and the add cell moves to 6.
                infos.add(infos.size() - 1, info);
                adapter.setList(infos);
            } else {
                UiCommon.INSTANCE.showTip("图片未上传成功");
            }

        }
    }

    @Override
    public void cancelpostion(int pos) {
        // pos comes from the adapter and is used as an index into infos.
        showDeletePicDialog(pos);
    }
    public void showDeletePicDialog(final int pos) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(getResources().getString(R.string.delete_pic))
                .setPositiveButton(
                        getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Removes by index from the local list and refreshes the grid;
                                // this method itself makes no request.
                                infos.remove(pos);
                                adapter.setList(infos);
                                UiCommon.INSTANCE
                                        .showTip(getResources().getString(R.string.delete_pic_success));

                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel only closes the dialog and leaves the list unchanged.
                                dialog.dismiss();
                            }
                        }).show();
    }
}
