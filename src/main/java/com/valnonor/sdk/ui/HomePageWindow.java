/*
 * Shows the SDK's home panel as a window added straight to the WindowManager, then stacks
 * secondary pages on top of it. show builds one instance: the constructor sizes the shared
 * layoutParams from the current orientation, inflates and adds the root layout, wires its controls
 * and starts two background loads that fill the user and strategy sections. Every secondary page
 * is pushed onto openedPages and added with the same layoutParams, and its HamePageMessage
 * callback removes the top entry; popPage does the same from outside. dismiss removes every opened
 * page and then the root, reports false to the message given at creation and clears instance, so
 * addPage, popPage and dismiss need show to have run first.
 */
package com.valnonor.sdk.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.ValnonorSDKManager;
import com.valnonor.sdk.dialog.ChangePasswordDialog;
import com.valnonor.sdk.domain.GongLueResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.LogoutcallBack;
import com.valnonor.sdk.domain.MainfragmentResult;
import com.valnonor.sdk.floatwindow.FloatWebActivity;
import com.valnonor.sdk.floatwindow.FloatWindowManager;
import com.valnonor.sdk.ui.ConfirmDialog;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.ImageLoader;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面
 */

public class HomePageWindow implements View.OnClickListener {

    /**
     * Shared by the root view and every page added over it. It is created in initWindow and
     * rewritten by the dock toggle, so each page added later takes whatever gravity and size it
     * holds at that moment.
     */
    private static WindowManager.LayoutParams layoutParams;

    /**
     * Set by show and cleared by dismiss and removeAllViews. The static page methods dereference
     * it without a check, so they throw a NullPointerException when no panel is showing.
     */
    public static HomePageWindow instance;

    /**
     * Replaced on each construction, so dismiss only notifies the message passed to the most
     * recent show.
     */
    private static HamePageMessage pageMessage;

    /**
     * Obtained in initWindow from the context's window service; every add, update and remove in
     * this class goes through it.
     */
    private static WindowManager windowManager;

    /**
     * The inflated home layout. It is added in initWindow and removed last in dismiss and
     * removeAllViews, after the pages stacked above it.
     */
    private static LinearLayout rootView;

    /**
     * Captured once at construction. The window is not resized on a later rotation, and an
     * orientation that is neither landscape nor portrait leaves both animations null, so initViews
     * would then fail on setFillEnabled.
     */
    private int orientation;

    private Configuration configuration;

    /**
     * Written only in initWindow, from the orientation seen when the window is built.
     */
    public static boolean isPortrait = true; // 判断横竖屏标志位

    /**
     * Forced back to true each time a landscape window is built, and flipped by the dock toggle. A
     * portrait build leaves it at its previous value.
     */
    public static boolean isDockedLeft = true; // 主页面停靠方向标志位，true 为左侧

    // 资讯攻略
    private LinearLayout strategyLayout1;
    private LinearLayout strategyLayout2;
    private LinearLayout strategyLayout3;

    // 我的订单
    private LinearLayout orderLayout;

    // 我的金币
    private LinearLayout coinLayout;

    // 优惠卷
    private LinearLayout voucherLayout;
    /**
     * Shows the coupon balance with a ￥ prefix once loadUserInfo succeeds.
     */
    private TextView couponNumberText;

    private RelativeLayout messageLayout;

    private RelativeLayout dealLayout;

    private RelativeLayout giftLayout;

    private RelativeLayout serviceLayout;

    private RelativeLayout sumLayout;
    private TextView copyUserText;

    private TextView coinNumberText;
    private ImageView avatarImage;
    private TextView usernameText;
    private TextView uidText;

    private TextView fanliText;

    private ImageView authImage;
    private TextView idCardText;

    // 页面动画
    private Animation showAnimation;
    private Animation hideAnimation;

    private ImageView backButton;

    // 外层布局添加的页面集合
    private List<LinearLayout> openedPages = new ArrayList<>();

    /**
     * Created on the constructing thread, which therefore needs a Looper. It only runs the delayed
     * dismiss that follows the hide animation.
     */
    private Handler handler = new Handler();

    // 认证状态
    public static boolean isIdVerified = false;
    private LayoutInflater layoutInflater;

    private TextView newMessageText;
    private ImageView directionToggleButton;

    private ImageView floatToggleButton;

    private ImageView quickLoginToggleButton;

    private TextView messageBadgeText;

    private TextView fanliLink;

    private TextView switchText;

    /**
     * Created in bindViews and appended to by loadStrategies. onClick reads entries 0 to 2 from it
     * by position when a strategy row is tapped.
     */
    private List<GongLueResult.ListBean> strategyList;

    private RelativeLayout activityLayout;

    private RelativeLayout couponMoreLayout;

    /**
     * Null until loadUserInfo succeeds; the activity row does nothing while it is null.
     */
    private MainfragmentResult mainInfo;
    private LinearLayout trumpetLayout;

    private Context context;

    /**
     * False means fanliText is capped at four lines; the rebate toggle in onClick flips it.
     */
    private boolean isFanliExpanded = false;

    private TextView fanliToggleButton;

    private ImageView arrowImage;

    private LinearLayout changePasswordLayout;

    /**
     * Recomputed from the mobile flag on each successful loadUserInfo. Until then the
     * change-password row shows a toast instead of the dialog.
     */
    private boolean isPhoneBound = false;

    private TextView strategyTitle1;
    private TextView strategyTitle2;
    private TextView strategyTitle3;
    private TextView strategyTag1;
    private TextView strategyTag2;
    private TextView strategyTag3;

    private TextView welfareNumberText;

    private RelativeLayout serverLayout;

    private TextView moreStrategyButton;

    /**
     * Given to ConfirmDialog by the float-ball switch; onConfirm carries the hide action that runs
     * once the user confirms.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }

    /**
     * Order matters: initWindow must add rootView before initViews looks up its children and
     * starts the loads. The constructor is package-private, so outside callers go through show.
     */
    HomePageWindow(Context context, HamePageMessage message) {
        pageMessage = message;
        this.context = context;
        initWindow();
        initViews();
    }

    /**
     * A previous instance is dropped without removing its views; only dismiss or removeAllViews
     * takes views off the screen. The new instance is returned and stored in instance.
     */
    public static HomePageWindow show(Context context, HamePageMessage message) {
        if (instance != null) {
            instance = null;
        }

        instance = new HomePageWindow(context, message);
        return instance;
    }

    // 显示角色界面
    public static void addPage(LinearLayout view) {
        // Pushes the view, then adds that same top entry with the shared layoutParams so it is
        // drawn above the root and any earlier pages. popPage, or the page's own callback, must
        // remove it again.
        instance.openedPages.add(view);
        windowManager.addView(instance.openedPages.get(instance.openedPages
                .size() - 1), layoutParams);
    }

    // 退出
    public static void dismiss() {
        // Removes pages from bottom to top without emptying openedPages; the list is discarded
        // along with the instance.
        for (int i = 0; i < instance.openedPages.size(); i++) {
            windowManager.removeView(instance.openedPages.get(i));
        }

        // The root goes last, after every page stacked above it has been removed.
        windowManager.removeView(rootView);
        // Tells the creator's listener that the panel closed before instance is cleared.
        pageMessage.sendMessage(false);
        instance = null;

    }

    /**
     * Builds the layoutParams that every later view reuses, then inflates and attaches the root so
     * initViews can search it.
     */
    private void initWindow() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new LayoutParams();
        // An attached-dialog window type. Not touch-modal, so touches outside the window's bounds
        // go to the windows behind it.
        layoutParams.type = LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // The default display's current width and height in pixels, so the computed size depends
        // on the orientation at the moment of creation.
        int mScreenWidth = windowManager.getDefaultDisplay().getWidth();
        int mScreenHeight = windowManager.getDefaultDisplay().getHeight();
        configuration = context.getResources().getConfiguration();
        orientation = configuration.orientation;
        // 定义悬浮窗口布局尺寸
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // Landscape docks top-left at half the width plus 120 px. On a 2400 px wide screen
            // that is 1200 + 120 = 1320 px, at full height.
            layoutParams.width = mScreenWidth / 2 + 120;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            isPortrait = false;
            // Each landscape build starts docked on the left, which matches the gravity just set.
            isDockedLeft = true;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.gravity = Gravity.BOTTOM;
            // Portrait fills the width at the bottom with three quarters of the height. For 2400
            // px that is 2400 * 3 = 7200, then / 4 = 1800 px; multiplying first avoids early
            // truncation.
            layoutParams.height = mScreenHeight * 3 / 4;
            layoutParams.width = LayoutParams.MATCH_PARENT;
            isPortrait = true;
        }
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the window manager becomes its parent. The layout
        // resource is passed to MResource.getIdByName by type and name rather than as a
        // compile-time id.
        rootView = (LinearLayout) layoutInflater.inflate(MResource.getIdByName(context, "layout", "home_page"), null);
        // The root is on screen from here on, before any data has loaded.
        windowManager.addView(rootView, layoutParams);
    }

    /**
     * Loads the orientation-specific animations, plays the show animation on the panel, wires
     * close, back, agreement and four row listeners, and then calls bindViews before the two loads
     * so their results have views to fill.
     */
    private void initViews() {
        // 加载动画
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_in"));
            hideAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_out"));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            showAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_in2"));
            hideAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_out2"));
        }
        // 设置停留最后动画位置
        showAnimation.setFillEnabled(true);
        showAnimation.setFillAfter(true);
        hideAnimation.setFillEnabled(true);
        hideAnimation.setFillAfter(true);
        // 获取视图
        sumLayout = rootView.findViewById(MResource.getIdByName(context, "id", "sum_lin"));
        // Attaching the animation and making the view visible starts the slide-in on the next
        // draw.
        sumLayout.setAnimation(showAnimation);
        sumLayout.setVisibility(View.VISIBLE);

        backButton = rootView.findViewById(MResource.getIdByName(context, "id", "back"));

        View closeButton = rootView.findViewById(MResource.getIdByName(context, "id", "close"));

        // 关闭悬浮窗
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close reuses the back button's handler, so it gets the same animated dismissal.
                // performClick ignores the disabled back button, so the guard is checked here.
                if (backButton.isClickable()) {
                    backButton.performClick();
                }
            }
        });

        View agreement = rootView.findViewById(MResource.getIdByName(context, "id", "agreement"));
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到FloatWebActivity
                Intent intent = new Intent(context, FloatWebActivity.class);
                intent.putExtra("title", "用户隐私协议");
                intent.putExtra("url", "https://mobile.gamebox.example/float/v1/Agreement/xieyi");
                // Needed because context need not be an Activity; starting an activity from any
                // other context without this flag throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                
            }
        });

        // The flag set at the start also blocks the close button, which checks it. Without it a
        // second tap would queue another dismiss that runs after instance is already null.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止重复点击
                backButton.setClickable(false);
                // 播放隐藏动画
                sumLayout.setAnimation(hideAnimation);
                // INVISIBLE rather than GONE keeps the panel's space in the layout while the hide
                // animation draws.
                sumLayout.setVisibility(View.INVISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HomePageWindow.dismiss();
                    }
                }, 500); // 动画执行时间
            }
        });

        // 获取界面上的组件引用
        usernameText = rootView.findViewById(MResource.getIdByName(context, "id", "main_user"));

        // These four rows are routed to onClick below, which matches on the view id.
        serverLayout = rootView.findViewById(MResource.getIdByName(context, "id", "valnonor_re2"));
        dealLayout = rootView.findViewById(MResource.getIdByName(context, "id", "valnonor_re3"));
        giftLayout = rootView.findViewById(MResource.getIdByName(context, "id", "valnonor_re4"));
        serviceLayout = rootView.findViewById(MResource.getIdByName(context, "id", "valnonor_re5"));

        serverLayout.setOnClickListener(this);
        dealLayout.setOnClickListener(this);
        giftLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);

        // Must run before the two loads, because their callbacks write into the views it looks up.
        bindViews();

        loadUserInfo();
        loadStrategies();
    }

    /**
     * Removes the top page from the window and then from the list. With no page open, size() - 1
     * is -1 and get throws IndexOutOfBoundsException.
     */
    public static void popPage() {
        windowManager.removeView(instance.openedPages.get(instance.openedPages.size() - 1));
        instance.openedPages.remove(instance.openedPages.size() - 1);
    }

    /**
     * The same teardown as dismiss but without notifying pageMessage, and it clears the static
     * instance even when called on an older object.
     */
    public void removeAllViews() {
        for (int i = 0; i < openedPages.size(); i++) {
            windowManager.removeView(openedPages.get(i));
        }
        windowManager.removeView(rootView);
        instance = null;
    }


    /**
     * Fetches the main info off the UI thread and applies it in onPostExecute on the UI thread.
     * Any exception during the fetch becomes a null result that leaves every view unchanged. It
     * runs again after the charge and system message pages close, so balances and counts refresh.
     */
    public void loadUserInfo() {
        new AsyncTask<Void, Void, MainfragmentResult>() {

            @Override
            protected MainfragmentResult doInBackground(Void... voids) {
                try {
                    return ApiClient.getInstance(context).getMainInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(MainfragmentResult mainfragmentResult) {
                super.onPostExecute(mainfragmentResult);
                if (context != null) {
                    // Only a non-null result whose getA() equals "1" is applied; any other value
                    // is dropped without a message.
                    if (mainfragmentResult != null && mainfragmentResult.getA().equals("1")) {
                        // 加载数据成功
                        mainInfo = mainfragmentResult;

                        // 用户信息布局
                        usernameText.setText("用户名: " + ValnonorSDKAppService.userInfo.username);

                        // An empty avatar string skips loading, leaving whatever image the layout
                        // already shows.
                        if (!mainInfo.getC().getUinfo().getAvatar().equals("")) {
                            ImageLoader.loadImage(mainInfo.getC().getUinfo().getAvatar(), avatarImage, 1);
                        }

                        // The UID, like the username above, comes from
                        // ValnonorSDKAppService.userInfo rather than from the fetched result.
                        uidText.setText("UID: " + ValnonorSDKAppService.userInfo.uid);

                        // 福利信息布局
                        coinNumberText.setText("￥" + mainInfo.getC().getUinfo().getMoney());

                        couponNumberText.setText("￥" + mainInfo.getC().getUinfo().getCouponBalance());

                        welfareNumberText.setText("￥" + mainInfo.getC().getUinfo().getWelfareBalance());
                        // 消息通知布局

                        messageBadgeText.setText("" + mainInfo.getC().getUinfo().getSystemMsgNum());

                        // A zero count hides the badge; a count of 3 shows "3" and makes it
                        // visible.
                        messageBadgeText.setVisibility(mainInfo.getC().getUinfo().getSystemMsgNum() == 0 ? View.GONE : View.VISIBLE);

                        newMessageText.setText(mainInfo.getC().getUinfo().getNewMsg());

                        // 我的游戏布局
                        fanliText.setText(mainInfo.getC().getGinfo().getFanli());

                        // 不足四行时隐藏展开按钮
                        if (fanliText.getLineCount() < 4) {
                            // Once hidden, the button is never shown again by a later reload.
                            fanliToggleButton.setVisibility(View.GONE);
                        }
                        // Only "1" marks the ID as verified. Any other value leaves the icon, text
                        // and flag as they were, so a reload never clears a verified state.
                        if (mainInfo.getC().getUinfo().getId_card().equals("1")) {
                            authImage.setImageResource(MResource.getIdByName(context, "drawable", "main_authentication_img2"));
                            isIdVerified = true;
                            idCardText.setText("已绑定");
                        }

                        // Unlike the ID flag, this one is recomputed on every successful load, so
                        // it can change back to false.
                        isPhoneBound = mainInfo.getC().getUinfo().getMobile().equals("1");

                    }
                }
            }

        }.execute();
    }


    /**
     * Requests strategy entries in the background with the arguments "3" and "1" and fills up to
     * three rows. A failed request returns null, and rows are only ever made visible here, never
     * hidden.
     */
    public void loadStrategies() {
        new AsyncTask<Void, Void, GongLueResult>() {

            @Override
            protected GongLueResult doInBackground(Void... voids) {
                try {
                    return ApiClient.getInstance(context).getStrategyList("3", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(GongLueResult gongLueResult) {
                super.onPostExecute(gongLueResult);
                // A null result from a failed request skips everything, so the rows stay as they
                // were.
                if (gongLueResult != null & context != null) {
                    // 获取数据成功
                    strategyList.addAll(gongLueResult.getList());
                    // Caps the row count at three: 5 entries give 3, 2 entries give 2, an empty
                    // list gives 0 and falls to default.
                    int count = strategyList.size() > 3 ? 3 : strategyList.size();
                    // Cases have no break until case 1, so count 3 fills rows 3, 2 and 1, and
                    // count 2 fills rows 2 and 1. Tags and titles are read from the fresh result's
                    // list at the same positions.
                    switch (count) {
                        case 3:
                            // Only the tags 活动 and 新闻 change the badge background; any other tag
                            // keeps the layout's default.
                            if (gongLueResult.getList().get(2).getTag().equals("活动"))
                                strategyTag3.setBackgroundResource(MResource.getIdByName(context, "drawable", "valnonor_red_bg"));
                            else if (gongLueResult.getList().get(2).getTag().equals("新闻"))
                                strategyTag3.setBackgroundResource(MResource.getIdByName(context, "drawable", "valnonor_blue"));
                            strategyTitle3.setText(gongLueResult.getList().get(2).getTitle());
                            strategyTag3.setText(gongLueResult.getList().get(2).getTag());
                            strategyLayout3.setVisibility(View.VISIBLE);
                        case 2:
                            if (gongLueResult.getList().get(1).getTag().equals("活动"))
                                strategyTag2.setBackgroundResource(MResource.getIdByName(context, "drawable", "valnonor_red_bg"));
                            else if (gongLueResult.getList().get(1).getTag().equals("新闻"))
                                strategyTag2.setBackgroundResource(MResource.getIdByName(context, "drawable", "valnonor_blue"));
                            strategyTag2.setText(gongLueResult.getList().get(1).getTag());
                            strategyTitle2.setText(gongLueResult.getList().get(1).getTitle());
                            strategyLayout2.setVisibility(View.VISIBLE);
                        case 1:
                            if (gongLueResult.getList().get(0).getTag().equals("活动"))
                                strategyTag1.setBackgroundResource(MResource.getIdByName(context, "drawable", "valnonor_red_bg"));
                            else if (gongLueResult.getList().get(0).getTag().equals("新闻"))
                                strategyTag1.setBackgroundResource(MResource.getIdByName(context, "drawable", "valnonor_blue"));
                            strategyTitle1.setText(gongLueResult.getList().get(0).getTitle());
                            strategyTag1.setText(gongLueResult.getList().get(0).getTag());
                            strategyLayout1.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }


                }
            }

        }.execute();
    }

    /*
     * 绑定控件
     */
    public void bindViews() {
        // Looks up each control through MResource and registers this class as listener on the
        // controls that onClick handles. Controls with their own behaviour get anonymous listeners
        // below.
        strategyTitle1 = rootView.findViewById(MResource.getIdByName(context, "id", "main_gonglue1"));
        strategyTitle2 = rootView.findViewById(MResource.getIdByName(context, "id", "main_gonglue2"));
        strategyTitle3 = rootView.findViewById(MResource.getIdByName(context, "id", "main_gonglue3"));
        strategyTag1 = rootView.findViewById(MResource.getIdByName(context, "id", "main_li1_tag"));
        strategyTag2 = rootView.findViewById(MResource.getIdByName(context, "id", "main_li2_tag"));
        strategyTag3 = rootView.findViewById(MResource.getIdByName(context, "id", "main_li3_tag"));
        strategyLayout1 = rootView.findViewById(MResource.getIdByName(context, "id", "main_li_1"));
        strategyLayout2 = rootView.findViewById(MResource.getIdByName(context, "id", "main_li_2"));
        strategyLayout3 = rootView.findViewById(MResource.getIdByName(context, "id", "main_li_3"));
        orderLayout = rootView.findViewById(MResource.getIdByName(context, "id", "order_lin"));
        coinLayout = rootView.findViewById(MResource.getIdByName(context, "id", "ptb_lin"));
        voucherLayout = rootView.findViewById(MResource.getIdByName(context, "id", "djq_lin"));
        coinNumberText = rootView.findViewById(MResource.getIdByName(context, "id", "ptb_number"));
        couponNumberText = rootView.findViewById(MResource.getIdByName(context, "id", "djq_number"));
        welfareNumberText = rootView.findViewById(MResource.getIdByName(context, "id", "fuli_number"));
        messageBadgeText = rootView.findViewById(MResource.getIdByName(context, "id", "red_point_message"));
        newMessageText = rootView.findViewById(MResource.getIdByName(context, "id", "new_message"));
        strategyLayout1.setOnClickListener(this);
        strategyLayout2.setOnClickListener(this);
        strategyLayout3.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        coinLayout.setOnClickListener(this);
        voucherLayout.setOnClickListener(this);

        // 隐藏/展示福利页面
        arrowImage = rootView.findViewById(MResource.getIdByName(context, "id", "main_jiantou"));

        fanliToggleButton = rootView.findViewById(MResource.getIdByName(context, "id", "main_fanli_button"));
        fanliToggleButton.setOnClickListener(this);

        fanliLink = rootView.findViewById(MResource.getIdByName(context, "id", "main_fanli_text1"));
        fanliLink.setOnClickListener(this);

        // 返利信息
        fanliText = rootView.findViewById(MResource.getIdByName(context, "id", "main_fanli"));

        TextView activityView = rootView.findViewById(MResource.getIdByName(context, "id", "main_activity"));

        // 背景图片
        ImageView backgroundView = rootView.findViewById(MResource.getIdByName(context, "id", "iv_bg"));


        // 切换账号按钮
        switchText = rootView.findViewById(MResource.getIdByName(context, "id", "switch_text"));
        switchText.setOnClickListener(this);

        // 复制
        copyUserText = rootView.findViewById(MResource.getIdByName(context, "id", "copy_user"));
        copyUserText.setOnClickListener(this);

        // 活动布局
        activityLayout = rootView.findViewById(MResource.getIdByName(context, "id", "mian_re_huodong"));
        activityLayout.setOnClickListener(this);

        // 资讯攻略更多按钮
        moreStrategyButton = rootView.findViewById(MResource.getIdByName(context, "id", "main_gonglue_more"));
        moreStrategyButton.setOnClickListener(this);

        // 优惠卷更多按钮
        couponMoreLayout = rootView.findViewById(MResource.getIdByName(context, "id", "main_djq_more"));
        couponMoreLayout.setOnClickListener(this);

        messageLayout = rootView.findViewById(MResource.getIdByName(context, "id", "message_lin"));
        messageLayout.setOnClickListener(this);

        trumpetLayout = rootView.findViewById(MResource.getIdByName(context, "id", "trumpet_lin"));
        trumpetLayout.setOnClickListener(this);

        changePasswordLayout = rootView.findViewById(MResource.getIdByName(context, "id", "change_password_lin"));
        changePasswordLayout.setOnClickListener(this);

        directionToggleButton = rootView.findViewById(MResource.getIdByName(context, "id", "show_direction"));

        // The dock switch row is only made visible in landscape, where the panel has a left or
        // right side to dock to.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.findViewById(MResource.getIdByName(context, "id", "lin_show_direction")).setVisibility(View.VISIBLE);
        }
        directionToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving to the other side rewrites the shared layoutParams. Pages opened
                // afterwards also use the new gravity; a new instance starts docked left again.
                if (isDockedLeft) { // 在左侧与右侧停靠之间切换
                    isDockedLeft = false;
                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    // updateViewLayout moves only the root; pages already open stay where they
                    // were added.
                    windowManager.updateViewLayout(rootView, layoutParams);
                    directionToggleButton.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_safe_close"));
                } else {
                    isDockedLeft = true;
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    windowManager.updateViewLayout(rootView, layoutParams);
                    directionToggleButton.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_safe_open"));
                }
            }
        });

        // 悬浮球开关
        floatToggleButton = rootView.findViewById(MResource.getIdByName(context, "id", "float_open_close"));
        floatToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the float ball off asks for confirmation first. Turning it on only sets
                // the flag and icon; FloatWindowManager is not called here.
                if (ValnonorSDKAppService.showFloatWindow) {
                    AlertDialog dialog = new ConfirmDialog(context, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            ValnonorSDKAppService.showFloatWindow = false;
                            floatToggleButton.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_safe_close"));
                            FloatWindowManager.hide();
                        }

                    });
                    dialog.show();
                    // Clearing both flags lets the dialog take focus and work with the input
                    // method.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    // Neither the back key nor a tap outside cancels it.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                } else {
                    ValnonorSDKAppService.showFloatWindow = true;
                    floatToggleButton.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_safe_open"));
                }
            }
        });

        quickLoginToggleButton = rootView.findViewById(MResource.getIdByName(context, "id", "quick_open_close"));

        // The icon starts from the in-memory flag, not from the stored preference.
        if (ValnonorSDKAppService.isQuickLogin) {
            quickLoginToggleButton.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_safe_open"));
        } else {
            quickLoginToggleButton.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_safe_close"));
        }

        quickLoginToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped and then stored under isquicklogin; commit writes it
                // synchronously on the UI thread.
                SharedPreferences.Editor editor = context.getSharedPreferences("user_setting", Context.MODE_PRIVATE).edit();
                if (ValnonorSDKAppService.isQuickLogin) {
                    ValnonorSDKAppService.isQuickLogin = false;
                    quickLoginToggleButton.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_safe_close"));
                } else {
                    ValnonorSDKAppService.isQuickLogin = true;
                    quickLoginToggleButton.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_safe_open"));
                }
                editor.putBoolean("isquicklogin", ValnonorSDKAppService.isQuickLogin);
                editor.commit();
            }
        });


        // 用户名
        usernameText = rootView.findViewById(MResource.getIdByName(context, "id", "main_user"));

        // 头像
        avatarImage = rootView.findViewById(MResource.getIdByName(context, "id", "main_coin"));

        // UID
        uidText = rootView.findViewById(MResource.getIdByName(context, "id", "main_ttb"));
        // Both register this class as listener; onClick opens the personal center page for the
        // avatar.
        uidText.setOnClickListener(this);
        avatarImage.setOnClickListener(this);

        // 实名认证按钮
        authImage = rootView.findViewById(MResource.getIdByName(context, "id", "main_renzheng"));
        // The icon and the real-name row below open the same IdentifyWindow while unverified. Once
        // verified, taps on either do nothing.
        authImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isIdVerified) {
                    // The page's callback records verification only when told true, but it pops
                    // the top page whatever the answer.
                    openedPages.add(IdentifyWindow.createView(context, new HamePageMessage() {
                        @Override
                        public void sendMessage(boolean bol) {
                            if (bol) {
                                authImage.setImageResource(MResource.getIdByName(context, "drawable", "main_authentication_img2"));
                                idCardText.setText("已绑定");
                                isIdVerified = true;
                            }
                            windowManager.removeView(openedPages.get(openedPages.size() - 1));
                            openedPages.remove(openedPages.size() - 1);
                        }
                    }));
                    // Added after the push so the new page is drawn above the panel; its callback
                    // pops it from the same stack.
                    windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);
                }
            }
        });

        View realNameLayout = rootView.findViewById(MResource.getIdByName(context, "id", "real_name_lin"));
        realNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isIdVerified) {
                    openedPages.add(IdentifyWindow.createView(context, new HamePageMessage() {
                        @Override
                        public void sendMessage(boolean bol) {
                            if (bol) {
                                authImage.setImageResource(MResource.getIdByName(context, "drawable", "main_authentication_img2"));
                                idCardText.setText("已绑定");
                                isIdVerified = true;
                            }
                            windowManager.removeView(openedPages.get(openedPages.size() - 1));
                            openedPages.remove(openedPages.size() - 1);
                        }
                    }));
                    windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);
                }
            }
        });


        // Looked up after the listeners that write to it, which only read the field when they run
        // on a later click.
        idCardText = rootView.findViewById(MResource.getIdByName(context, "id", "id_card_text"));

        // Created here, before initViews calls loadStrategies, which appends to it.
        strategyList = new ArrayList<>();

    }

    /**
     * Dispatches on view id. Most branches build a page, push it onto openedPages and add it with
     * the shared layoutParams. Each page's callback removes the last entry, which is that page as
     * long as pages close in reverse order of opening.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == strategyLayout1.getId()) {
            // Rows map to strategyList by position: row 1 reads index 0, row 2 index 1, row 3
            // index 2.
            openedPages.add(H5Window.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }, strategyList.get(0).getUrl(), "资讯攻略"));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

        } else if (v.getId() == strategyLayout2.getId()) {
            openedPages.add(H5Window.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }, strategyList.get(1).getUrl(), "资讯攻略"));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

        } else if (v.getId() == strategyLayout3.getId()) {
            openedPages.add(H5Window.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }, strategyList.get(2).getUrl(), "资讯攻略"));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

        } else if (v.getId() == orderLayout.getId()) {
            openedPages.add(OrderWindow.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

        } else if (v.getId() == coinLayout.getId()) {

            // When the charge page closes, its callback also reloads user info so the balances
            // shown here update.
            openedPages.add(ChargeWindow.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                    // 更新用户信息，如金币和代金券
                    loadUserInfo();
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

        } else if (v.getId() == serverLayout.getId()) {

            openedPages.add(ServerWindow.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

        } else if (v.getId() == fanliToggleButton.getId()) {
            // Collapses when expanded, or when the text has fewer than four lines, so short text
            // never switches to the expanded label. Expanding sets 100 as the line cap.
            if (isFanliExpanded || fanliText.getLineCount() < 4) {
                fanliText.setMaxLines(4);
                isFanliExpanded = false;
                fanliToggleButton.setText("查看所有福利");
                arrowImage.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_jiantou_button"));
            } else {
                fanliText.setMaxLines(100);
                isFanliExpanded = true;
                fanliToggleButton.setText("收起");
                arrowImage.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_jiantou_top"));
            }
        } else if (v.getId() == changePasswordLayout.getId()) {
            // Relies on the mobile flag from the last successful loadUserInfo.
            if (isPhoneBound) {
                AlertDialog dialog = new ChangePasswordDialog(context);
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            } else {
                Toast.makeText(context, "未绑定手机无法修改密码", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == copyUserText.getId()) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the username from ValnonorSDKAppService.userInfo as plain text under the
            // label "text".
            ClipData clip = ClipData.newPlainText("text", ValnonorSDKAppService.userInfo.username);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();

        } else if (v.getId() == dealLayout.getId()) {
            openedPages.add(DealWindow.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);
        } else if (v.getId() == giftLayout.getId()) {
            openedPages.add(WelfarePage.createView(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);
        } else if (v.getId() == serviceLayout.getId()) {
            openedPages.add(KefuWindow.create(this.context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);
        } else if (v.getId() == moreStrategyButton.getId()) {
            openedPages.add(StrategyWindow.createView(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

        } else if (v.getId() == couponMoreLayout.getId()) {
            openedPages.add(CouponWindow.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

        } else if (v.getId() == trumpetLayout.getId()) {
            openedPages.add(TrumpetWindow.create(context, new HamePageMessage() {
                @Override
                public void sendMessage(boolean bol) {
                    windowManager.removeView(openedPages.get(openedPages.size() - 1));
                    openedPages.remove(openedPages.size() - 1);
                    // After the page is removed, a true answer from TrumpetWindow runs the
                    // switch-account branch through switchText.
                    if (bol) {
                        switchText.performClick();
                    }
                }
            }));
            windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);
        } else {
            // Checked on its own before the if-else chain below, which then compares the same id
            // against the remaining controls.
            if (v.getId() == voucherLayout.getId()) {
                openedPages.add(CouponWindow2.createView(context, new HamePageMessage() {
                    @Override
                    public void sendMessage(boolean bol) {
                        windowManager.removeView(openedPages.get(openedPages.size() - 1));
                        openedPages.remove(openedPages.size() - 1);
                    }
                }));
                windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);
            }


            if (v.getId() == messageLayout.getId()) {

                openedPages.add(SystemMessageWindow.create(context, new HamePageMessage() {
                    @Override
                    public void sendMessage(boolean bol) {
                        windowManager.removeView(openedPages.get(openedPages.size() - 1));
                        openedPages.remove(openedPages.size() - 1);
                        // Reloading once the message page closes refreshes the unread badge count.
                        loadUserInfo();
                    }
                }));
                windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

            } else if (v.getId() == switchText.getId()) {

                // The logout listener is told once and then cleared, so later switches do not call
                // it; the switch continues whether or not one was set.
                if (FloatWindowManager.logoutListener != null) {
                    LogoutcallBack lcb = new LogoutcallBack();
                    lcb.username = ValnonorSDKAppService.userInfo.username;
                    FloatWindowManager.logoutListener.logoutSuccess(lcb);
                    FloatWindowManager.logoutListener = null;
                }
                ValnonorSDKAppService.isSwitchAccount = true;
                // Tears down the SDK manager and the float window; the home panel's views are not
                // removed in this branch.
                ValnonorSDKManager.getInstance(null, null).recycle();
                FloatWindowManager.release();


            } else if (v.getId() == activityLayout.getId() && mainInfo != null) {

                // Opens the post URL from the last successful load; the condition above skips this
                // branch while mainInfo is null.
                openedPages.add(H5Window.create(context, new HamePageMessage() {
                    @Override
                    public void sendMessage(boolean bol) {
                        windowManager.removeView(openedPages.get(openedPages.size() - 1));
                        openedPages.remove(openedPages.size() - 1);
                    }
                }, mainInfo.getC().getPost().getUrl(), "活动详情"));
                windowManager.addView(openedPages.get(openedPages.size() - 1), layoutParams);

            } else if (v.getId() == fanliLink.getId()) {
                Bundle bundle = new Bundle();
                // actionId 6 is passed through to ImageLoader.openActivity.
                bundle.putInt("actionId", 6);
                ImageLoader.openActivity(context, bundle);
            } else if (v.getId() == avatarImage.getId()) {
                // 跳转到FloatWebActivity
                Intent intent = new Intent(context, FloatWebActivity.class);
                // Appends the game id as the gameid query parameter.
                intent.putExtra("url", "https://mobile.gamebox.example/float/v1/Home/sdkuser" +
                        "?gameid=" + ValnonorSDKAppService.gameId);
                intent.putExtra("title", "个人中心");
                // setFlags replaces all flags. NEW_TASK is required because context need not be an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
