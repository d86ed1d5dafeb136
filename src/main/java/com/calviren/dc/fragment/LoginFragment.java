/*
 * Login form that checks an email and a password against regular expressions while the user types,
 * plus a popup for requesting a password reset. Edits in either field go through the shared
 * watchListener. It copies both texts into the email and password fields, shows or hides the clear
 * icons, and enables the login button only when both values match. Focus changes mark an invalid
 * field by changing its row background. The login button starts LoginTask, which reads those
 * cached fields on a background thread; on success it stores the user, opens the next screen and
 * finishes the host. The forgot-password link builds the reset popup on first use; ResetPwdTask
 * sends the address and closes the popup when it succeeds.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.account.InitActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.MyTextWatcher;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户登录模块，以及用户信息的缓存
 *
 */
public class LoginFragment extends Fragment implements View.OnFocusChangeListener,
        View.OnClickListener {

    /**
     * Only an InitActivity host is kept. It is used for switching screens, as the Context for
     * tasks and the popup, and for finish() after login.
     */
    private InitActivity activity;

    /** 重置密码窗口 **/
    private PopupWindow forgetPwdWindow;

    /**
     * Compiled once in onCreate. The watcher, the focus handler and the reset popup all use it
     * through matches(), which requires the whole string to match.
     */
    private Pattern emailPattern;

    /**
     * 6 to 16 ASCII letters or digits, checked with matches() on the whole string.
     */
    private Pattern pwdPattern;

    /**
     * Exists only after showPopupWindow has built the popup for the first time.
     */
    private EditText edtResetEmail;

    /**
     * Anchor view: the reset popup drops down below it.
     */
    private RelativeLayout llHeader;

    /**
     * Row background: a_1 normally, and rectangle_x after focus leaves an empty or invalid email.
     */
    private LinearLayout llEmail;

    private EditText edtEmail;

    private LinearLayout llPassword;

    private EditText edtPassword;

    /**
     * Clears the email field; visible only while the email is non-empty and focused.
     */
    private ImageView ivDel1;

    /**
     * Clears the password field, with the same visibility rule as ivDel1 applied to the password.
     */
    private ImageView ivDel2;

    /**
     * Enabled only while both cached values match their patterns, so onClick does not check them
     * again.
     */
    private TextView btnLogin;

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
        emailPattern = Pattern
                .compile("^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        // For example, "abc123" matches, "abc12" fails because it has only 5 characters, and
        // "abc_123" fails because of the underscore.
        pwdPattern = Pattern.compile("^[A-Za-z0-9]{6,16}$");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        llHeader = (RelativeLayout) view.findViewById(R.id.llHeader);

        view.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button asks the host to switch to index 1.
                activity.select(1);
            }
        });
        llEmail = (LinearLayout) view.findViewById(R.id.llEmail);
        edtEmail = (EditText) view.findViewById(R.id.edtEmail);
        llPassword = (LinearLayout) view.findViewById(R.id.llPassword);
        edtPassword = (EditText) view.findViewById(R.id.edtPassword);
        ivDel1 = (ImageView) view.findViewById(R.id.ivDel1);
        ivDel2 = (ImageView) view.findViewById(R.id.ivDel2);
        btnLogin = (TextView) view.findViewById(R.id.btnLogin);

        // The email watcher is built with 50 and the password watcher with 16; 16 equals
        // pwdPattern's upper length bound.
        MyTextWatcher emailWatcher = new MyTextWatcher(edtEmail, 50);
        // Both watchers share one listener, so an edit in either field re-evaluates both fields
        // and the button state.
        emailWatcher.setListener(watchListener);
        edtEmail.addTextChangedListener(emailWatcher);

        MyTextWatcher pwdWatcher = new MyTextWatcher(edtPassword, 16);
        pwdWatcher.setListener(watchListener);
        edtPassword.addTextChangedListener(pwdWatcher);

        ivDel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtEmail.setText("");
                // The cached copy is reset here as well, so LoginTask cannot send the text that
                // was just cleared.
                email = "";
            }
        });
        ivDel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtPassword.setText("");
                password = "";
            }
        });

        // The fragment's own onClick handles both the login button and the forgot-password link,
        // switching on the view id.
        btnLogin.setOnClickListener(this);
        view.findViewById(R.id.tvForget).setOnClickListener(this);

        edtEmail.setOnFocusChangeListener(this);
        edtPassword.setOnFocusChangeListener(this);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LoginFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginFragment");
    }
    /**
     * 登录界面关闭重置密码窗口
     */
    public void closeWindow() {
        // The window is null until showPopupWindow runs for the first time.
        if (forgetPwdWindow != null) {
            forgetPwdWindow.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * 弹出泡泡窗口 (重置密码)
     *
     * @param parent
     *            父视图
     */
    public void showPopupWindow(View parent) {

        // The popup is built once and then reused. Later calls only show it again, so the reset
        // email field keeps whatever text it had before.
        if (forgetPwdWindow == null) {
            // 加载布局
            View layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.forget_pwd, null);
            // 找控件
            edtResetEmail = (EditText) layout.findViewById(R.id.edtEmail);
            layout.findViewById(R.id.tvCancl).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This handler can only run after the window below has been assigned, so
                    // forgetPwdWindow is set by then.
                    forgetPwdWindow.dismiss();
                }
            });
            layout.findViewById(R.id.tvReset).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String email = edtResetEmail.getText().toString();
                    Matcher m1 = emailPattern.matcher(email);
                    // The request is sent only for an address that matches; otherwise a tip is
                    // shown and no task starts.
                    if (m1.matches()) {
                        // The address reaches the task as params[0].
                        new ResetPwdTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
                    } else {
                        UiCommon.INSTANCE.showTip(activity.getString(R.string.calviren14));
                    }
                }
            });
            forgetPwdWindow = new PopupWindow(activity);

            // A PopupWindow needs a non-null background to close on an outside touch or the back
            // key.
            forgetPwdWindow.setBackgroundDrawable(new BitmapDrawable());
            forgetPwdWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // The height is 175dp, converted to pixels for the current screen density.
            forgetPwdWindow.setHeight(UiCommon.INSTANCE.convertDip2Pixel(175));

            // The popup must be focusable so the EditText inside it can take keyboard input.
            forgetPwdWindow.setFocusable(true);

            forgetPwdWindow.setContentView(layout);
            forgetPwdWindow.setAnimationStyle(R.style.dialoganimstyle);
            forgetPwdWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                }
            });
        }
        // Drops down below the anchor, shifted down a further 15dp.
        forgetPwdWindow.showAsDropDown(parent, 0, UiCommon.INSTANCE.convertDip2Pixel(15));
    }

    /**
     * Cached copies of the two inputs, written by watchListener and the clear icons and read by
     * LoginTask on its worker thread.
     */
    private String email, password;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
        case R.id.edtEmail:
            String email = edtEmail.getText().toString();
            Matcher m1 = emailPattern.matcher(email);
            if (hasFocus) {
                // Gaining focus restores the normal background, which removes any earlier error
                // mark.
                llEmail.setBackgroundResource(R.color.a_1);
            } else {
                // On losing focus, only an empty or non-matching value gets the error background.
                // A valid value keeps the background it already has.
                if (TextUtils.isEmpty(email) || !m1.matches()) {
                    llEmail.setBackgroundResource(R.drawable.rectangle_x);
                }
            }
            // Any focus change on the email field also resets the password row, which clears that
            // row's error mark.
            llPassword.setBackgroundResource(R.color.a_1);
            break;
        case R.id.edtPassword:
            String pwd = edtPassword.getText().toString();
            Matcher m2 = pwdPattern.matcher(pwd);
            if (hasFocus) {
                llPassword.setBackgroundResource(R.color.a_1);
            } else {
                if (TextUtils.isEmpty(pwd) || !m2.matches()) {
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
        case R.id.btnLogin:
            // The fields are not checked again here, because the button is enabled only when
            // watchListener found both values valid.
            new LoginTask(activity, R.string.loading, R.string.load_fail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            break;
        case R.id.tvForget:
            showPopupWindow(llHeader);
            break;
        default:
            break;
        }
    }

    /**
     * Takes no parameters and sends the fragment's cached email and password rather than reading
     * the EditTexts.
     */
    class LoginTask extends LoadingDialog<Void, AllResponse> {
        public LoginTask(Context activity, int loadingMsg, int failMsg) {
            super(activity, loadingMsg, failMsg, true, false);
        }

        @Override
        public AllResponse doInBackground(Void... params) {

            return GetApi.login(email, password);
        }

        @Override
        public void doStuffWithResult(AllResponse result) {
            // Code 1 means success. Any other code, or a success without a User in the data, does
            // nothing in this method.
            if (result.getCode() == 1) {
                User user = result.getEData(User.class);
                if (user != null) {
                    // The user is saved to the database and also set on the static UiCommon.user
                    // before screen 1 is opened and the host is closed.
                    Database db = new DatabaseImpl(activity);
                    db.addUser(user);
                    UiCommon.user = user;
                    UiCommon.INSTANCE.showActivity(1, null);
                    activity.finish();
                }
            }
        }
    }

    class ResetPwdTask extends LoadingDialog<String, AllResponse> {
        public ResetPwdTask(Context activity) {
            super(activity, false, true);
        }
        @Override
        public AllResponse doInBackground(String... params) {
            // The single argument is the address checked in the tvReset handler.
            String email = params[0];
            return GetApi.forgetPwd(email);
        }

        @Override
        public void doStuffWithResult(AllResponse result) {
            // Only a success closes the popup. A failure leaves it open so the address can be
            // corrected, and shows the server's message if it is non-empty.
            if (result.getCode() == 1) {
                if (forgetPwdWindow != null) {
                    forgetPwdWindow.dismiss();
                }
            } else {
                if (!TextUtils.isEmpty(result.getMsg())) {
                    UiCommon.INSTANCE.showTip(result.getMsg());
                }
            }
        }
    }

    /**
     * Runs for edits in either field, and always reads both fields again, whichever one changed.
     */
    MyTextWatcher.WatchListener watchListener = new MyTextWatcher.WatchListener() {

        @Override
        public void onChanged() {
        }

        @Override
        public void afterChanged(Editable s) {
            email = edtEmail.getText().toString();
            password = edtPassword.getText().toString();
            // A clear icon shows only for a non-empty field that has focus. For example, typing in
            // the email field hides ivDel2 even when the password has text.
            if ("".equals(email) || !edtEmail.isFocused()) {
                ivDel1.setVisibility(View.GONE);
            } else {
                ivDel1.setVisibility(View.VISIBLE);
            }
            if ("".equals(password) || !edtPassword.isFocused()) {
                ivDel2.setVisibility(View.GONE);
            } else {
                ivDel2.setVisibility(View.VISIBLE);
            }
            Matcher m1 = emailPattern.matcher(email);
            Matcher m2 = pwdPattern.matcher(password);
            if (!TextUtils.isEmpty(email) && m1.matches() && !TextUtils.isEmpty(password) && m2.matches()) {
                btnLogin.setEnabled(true);
            } else {
                btnLogin.setEnabled(false);
            }
        }

    };
}
