/*
 * Drives a sign-up form with a head picture and nickname, email and password fields, hosted by an
 * InitActivity. One shared text watcher copies the three fields into string fields on every edit,
 * shows each field's clear icon, and enables the register button only when all three values match
 * their patterns. Focus changes mark invalid rows with an error background. Tapping the head hands
 * the host a new timestamp-based file name, and showHead then marks the picture as set.
 * Registering runs a background task that uploads the picture when needed, sends the registration,
 * and on success saves the user and finishes the host.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.account.InitActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.CircleImageView;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.MyTextWatcher;
import com.calviren.dc.widget.MyTextWatcher.WatchListener;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistFragment extends Fragment implements OnFocusChangeListener, OnClickListener {
    /**
     * Becomes true only in showHead; until then the register button shows a tip and stops.
     */
    private boolean isSetHead = false;
    
    private CircleImageView ivHead;
    private LinearLayout llAddHead;
    private EditText edtNickname, edtEmail, edtPassword;
    private LinearLayout llNickname, llEmail, llPassword;
    private CheckBox cbx;
    private ImageView ivDel1, ivDel2, ivDel3;
    private TextView btnRegist;
    
    /**
     * Mirrors of the three text fields, refreshed by watchListener on each edit and read by
     * RegistTask when it sends the request.
     */
    private String nickname, email, password;
    private Pattern nickPattern, emailPattern, pwdPattern;
    /**
     * Name of the picture file from the last head tap; RegistTask uploads the file with this name
     * from the default image folder.
     */
    private String filename;
    /**
     * Address returned by the picture upload; a null or empty value means the current picture
     * still has to be uploaded.
     */
    private String url;
    
    /**
     * Set only when the host is an InitActivity; the click handlers and RegistTask call it without
     * checking for null.
     */
    private InitActivity activity;
    private Dialog dialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof InitActivity) {
            this.activity = (InitActivity) activity;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nickname must be 2 to 16 characters, each a space, a word character or a CJK ideograph
        // from the two listed ranges: "ab" passes, "a" is too short and "a-b" fails on the hyphen.
        nickPattern = Pattern.compile("^[\\x20\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]{2,16}$");
        emailPattern = Pattern.compile("^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        // Password must be 6 to 16 ASCII letters or digits, so "abc123" passes while "abc12" and
        // "abc-123" do not.
        pwdPattern = Pattern.compile("^[A-Za-z0-9]{6,16}$");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regist, container, false);
        view.findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.select(1);
            }
        });
        ivHead = (CircleImageView) view.findViewById(R.id.ivHead);
        llAddHead = (LinearLayout) view.findViewById(R.id.llAddHead);
        llNickname = (LinearLayout) view.findViewById(R.id.llNickname);
        edtNickname = (EditText) view.findViewById(R.id.edtNickname);
        llEmail = (LinearLayout) view.findViewById(R.id.llEmail);
        edtEmail = (EditText) view.findViewById(R.id.edtEmail);
        llPassword = (LinearLayout) view.findViewById(R.id.llPassword);
        edtPassword = (EditText) view.findViewById(R.id.edtPassword);
        cbx = (CheckBox) view.findViewById(R.id.cbx);
        ivDel1 = (ImageView) view.findViewById(R.id.ivDel1);
        ivDel2 = (ImageView) view.findViewById(R.id.ivDel2);
        ivDel3 = (ImageView) view.findViewById(R.id.ivDel3);
        btnRegist = (TextView) view.findViewById(R.id.btnRegist);
        
        // The same listener is attached to all three fields, so an edit in any one of them
        // re-checks the whole form.
        MyTextWatcher watcher = new MyTextWatcher(edtNickname, 16);
        watcher.setListener(watchListener);
        edtNickname.addTextChangedListener(watcher);
        watcher = new MyTextWatcher(edtEmail, 50);
        watcher.setListener(watchListener);
        edtEmail.addTextChangedListener(watcher);
        watcher = new MyTextWatcher(edtPassword, 16);
        watcher.setListener(watchListener);
        edtPassword.addTextChangedListener(watcher);
        
        view.findViewById(R.id.tvXieyi).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UiCommon.INSTANCE.showActivity(8, null);
            }
        });
        
        btnRegist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A head image is required before registering
                if (!isSetHead) {
                    UiCommon.INSTANCE.showTip(getString(R.string.calviren55));
                    return;
                }
               
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them on the serial default executor; each tap builds a new
                // task.
                new RegistTask(activity, R.string.loading, R.string.load_fail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Each clear icon empties both its field and the matching mirrored string.
        ivDel1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edtNickname.setText("");
                nickname = "";
            }
        });
        ivDel2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edtEmail.setText("");
                email = "";
            }
        });
        ivDel3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edtPassword.setText("");
                password = "";
            }
        });
        edtNickname.setOnFocusChangeListener(this);
        edtEmail.setOnFocusChangeListener(this);
        edtPassword.setOnFocusChangeListener(this);
        ivHead.setOnClickListener(this);
        return view;
    }
    
    /**
     * Marks the head picture as set and clears url, so the next RegistTask uploads this picture
     * instead of reusing the address of an earlier one.
     */
    public void showHead(Bitmap bitmap) {
        ivHead.setImageBitmap(bitmap);
        llAddHead.setVisibility(View.GONE);
        isSetHead = true;
        url = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Page start and end use the same name so the analytics library can pair them for this
        // screen.
        MobclickAgent.onPageStart("RegistFragment");
    }
    
    @Override 
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("RegistFragment");
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
    
    WatchListener watchListener = new WatchListener() {
        @Override
        public void onChanged() {}
        
        @Override
        public void afterChanged(Editable s) {
            // All three values are reread on every edit, not just the changed one, because one
            // listener serves all three fields and s is not used to tell them apart.
            nickname = edtNickname.getText().toString();
            email = edtEmail.getText().toString();
            password = edtPassword.getText().toString();
            // A clear icon is shown only for a non-empty field that has focus; otherwise it is
            // hidden.
            if (!"".equals(nickname) && edtNickname.isFocused()) {
                ivDel1.setVisibility(View.VISIBLE);
            } else {
                ivDel1.setVisibility(View.GONE);
            }
            if (!"".equals(email) && edtEmail.isFocused()) {
                ivDel2.setVisibility(View.VISIBLE);
            } else {
                ivDel2.setVisibility(View.GONE);
            }
            if (!"".equals(password) && edtPassword.isFocused()) {
                ivDel3.setVisibility(View.VISIBLE);
            } else {
                ivDel3.setVisibility(View.GONE);
            }
                
            Matcher matcher1 = nickPattern.matcher(nickname);
            Matcher matcher2 = emailPattern.matcher(email);
            Matcher matcher3 = pwdPattern.matcher(password);
            // The button is enabled only when all three values pass their patterns: with a valid
            // nickname and password, an email of "a@b" still keeps it disabled because it has no
            // dot and suffix.
            if (!TextUtils.isEmpty(nickname) && matcher1.matches()
                    && !TextUtils.isEmpty(email) && matcher2.matches()
                    && !TextUtils.isEmpty(password) && matcher3.matches()) {
                btnRegist.setEnabled(true);
            } else {
                btnRegist.setEnabled(false);
            }
        }
    };

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // These locals shadow the mirrored fields, so focus handling reads the EditTexts directly
        // and leaves the shared strings unchanged.
        String nickname;
        String email;
        String password;
        Matcher matcher;
        switch (v.getId()) {
        case R.id.edtNickname:
            nickname = edtNickname.getText().toString();
            matcher = nickPattern.matcher(nickname);
            // Gaining focus clears any error mark. Losing focus marks the row only when it is
            // empty or invalid, and a valid row keeps its current background.
            if (hasFocus) {
                llNickname.setBackgroundResource(R.color.a_1);
            } else {
                if (TextUtils.isEmpty(nickname) || !matcher.matches()) {
                    llNickname.setBackgroundResource(R.drawable.rectangle_x);
                }
            }
            // Any focus change on the nickname also resets the email and password rows, and the
            // email case resets the password row. An error mark on a lower row is therefore
            // cleared whenever a row above it gains or loses focus.
            llEmail.setBackgroundResource(R.color.a_1);
            llPassword.setBackgroundResource(R.color.a_1);
            break;
            
        case R.id.edtEmail:
            email = edtEmail.getText().toString();
            matcher = emailPattern.matcher(email);
            if (hasFocus) {
                llEmail.setBackgroundResource(R.color.a_1);
            } else {
                if (TextUtils.isEmpty(email) || !matcher.matches()) {
                    llEmail.setBackgroundResource(R.drawable.rectangle_x);
                } 
            }
            llPassword.setBackgroundResource(R.color.a_1);
            break;
            
        case R.id.edtPassword:
            password = edtPassword.getText().toString();
            matcher = pwdPattern.matcher(password);
            if (hasFocus) {
                llPassword.setBackgroundResource(R.color.a_1);
            } else {
                if (TextUtils.isEmpty(password) || !matcher.matches()) {
                    llPassword.setBackgroundResource(R.drawable.rectangle_x);
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivHead: {
                // The name is the MD5 of the current time to the second, so two taps within the
                // same second produce the same name.
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                filename = MD5Util.MD5(sf.format(new Date()));
                // The host receives this name, and RegistTask later builds the upload path from
                // the same filename field.
                activity.addHead(filename);
                break;
            }
                
            default:
                break;
        }
    }
    
    /**
     * Does the registration through LoadingDialog, whose constructor takes the loading and failure
     * message resources. doInBackground does the network work and doStuffWithResult handles the
     * response.
     */
    class RegistTask extends LoadingDialog<Void, AllResponse> {
        public RegistTask(Context activity, int loadingMsg, int failMsg) {
            super(activity, loadingMsg, failMsg, true, false);
        }
        @Override
        public AllResponse doInBackground(Void... params) {
            // The upload runs only while url is empty, so a retry after a failed registration
            // reuses the url from the earlier upload of the same picture; showHead clears it for a
            // new one.
            if (TextUtils.isEmpty(url)) {
                url = UiCommon.INSTANCE.uploadFile(activity, UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH+"/"+filename, 0, null, completeListener);
            }
            // The email is passed as both the first and the fourth argument of the registration
            // call.
            return GetApi.regist(email, password, nickname, email, url);
        }
        @Override
        public void doStuffWithResult(AllResponse result) {
            // Only code 1 with a non-null User payload counts as success; any other response gets
            // no handling here.
            if (result.getCode() == 1) {
                User user = result.getEData(User.class);
                if (user != null) {
                    // On success the user is stored in the local database and in the static
                    // UiCommon.user, then showActivity(13) is called and the host is finished.
                    Database db = new DatabaseImpl(activity);
                    db.addUser(user);
                    UiCommon.user = user;
                    UiCommon.INSTANCE.showActivity(13, null);
                    activity.finish();
                }
            }
        }
    }
    
    /**
     * Upload completion is ignored here; doInBackground takes the address from the return value of
     * uploadFile instead.
     */
    CompleteListener completeListener = new CompleteListener() {
        @Override
        public void result(boolean isComplete, String result, String error) {}
    };

}
