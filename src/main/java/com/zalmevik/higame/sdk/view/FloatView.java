/*
 * A floating button is laid over other windows through the WindowManager, and it can expand into a
 * row of icon buttons that report taps to a listener as short strings. Touches on the big icon
 * drag the window, and a 10 px threshold tells drags apart from taps. show() queues timed steps on
 * a main-looper Handler: the big image at once, collapse of the menu after 3 s, then a snap to the
 * nearer screen edge after 3.5 s. The static screen size is overwritten by each new instance, and
 * the position is copied into FloatViewManager's static fields.
 */
package com.zalmevik.higame.sdk.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.impl.FloatViewManager;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.Utils;

public class FloatView extends FrameLayout implements View.OnClickListener {

	private ImageView mFloatBig;
    private ImageView mFloatCs;
    private ImageView mFloatMe;
    private ImageView mFloatGift;
    private ImageView mFloatForum;
	private ImageView mWelfare;
	private Animation mTransOutAnim;
	private Animation mTransInAnim;

	/**
	 * Touch point inside the view at ACTION_DOWN; updateViewPosition subtracts it so the grabbed
	 * spot stays under the finger.
	 */
	private float mStartX;
	private float mStartY;
	private float mRawCurrentX;
	private float mRawCurrentY;
	private float mRawStartX;
	private float mRawStartY;
    private float mStopX;
    private float mStopY;
    private float mDownRawX;
    private float mDownRawY;

	/**
	 * Static and overwritten by each constructor; the SMALL case reads screenWidth to pick the
	 * edge to snap to.
	 */
	public static int screenWidth;	//屏幕的宽
	public static int screenHeight;
	public static int statusBarHeight;
	
	private WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	/**
	 * Layout params come from Globle, and this code changes their x and y in place before passing
	 * the same object to updateViewLayout.
	 */
	private WindowManager.LayoutParams windowManagerParams = Globle.getWindowParams();
	
	private OnCustomDialogListener customDialogListener;

	private static final int BIG = 1;
	private static final int SMALL= 2;
	private static final int DISMISS = 3;    //显示3秒钟
	
	/**
	 * Bound to the main looper, so the image and layout changes run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BIG:
				setBigImage();
				break;

			case DISMISS:
				dismiss();
				FloatViewManager.floatStatus = 0;
				break;
				
			case SMALL:
				// With screenWidth 1080, x = 540 snaps left to 0 and x = 541 snaps right to 1080.
				if(windowManagerParams.x<=screenWidth/2){ //靠左边
					windowManagerParams.x=0;
					setLeftImage();
                } else{  //靠右边
					setRightImage();
                	windowManagerParams.x=screenWidth;
                }
    			// Keeps FloatViewManager's stored x equal to the snapped window position.
    			FloatViewManager.floatViewX = windowManagerParams.x;
                windowManager.updateViewLayout(FloatView.this, windowManagerParams);  //刷新
				break;
			}
		}
	};

	private void setBigImage() {
        mFloatBig.setBackgroundResource(ResourceUtil.getDrawableId("hisense_float_b"));
    }
    
	private void setLeftImage() {
		mFloatBig.setBackgroundResource(ResourceUtil.getDrawableId("hisense_float_left"));
	}
	
	private void setRightImage() {
		mFloatBig.setBackgroundResource(ResourceUtil.getDrawableId("hisense_float_right"));
	}
		
	public FloatView(Context context, OnCustomDialogListener customDialogListener) {
		super(context);
		this.customDialogListener = customDialogListener;
		// Later subtracted from every raw touch Y, so all Y values in the touch handler are
		// measured below the status bar.
		statusBarHeight = Utils.getStatusHeight(Globle.getSdkApp());
		Rect frame = new Rect();
		// The visible frame measured at construction becomes the shared static screen size.
		getWindowVisibleDisplayFrame(frame);
		screenWidth = frame.width();
		screenHeight = frame.height();
		System.out.println("screenWidth="+screenWidth);
		System.out.println("screenHeight="+screenHeight);
		LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("hisense_layout_float_function"), this);
		mTransInAnim = AnimationUtils.loadAnimation(context, ResourceUtil.getAnimId("hisense_translate_in"));
		mTransOutAnim = AnimationUtils.loadAnimation(context, ResourceUtil.getAnimId("hisense_translate_out"));
		mFloatBig = (ImageView) findViewById(ResourceUtil.getId("imageView_big"));
		mFloatCs = (ImageView) findViewById(ResourceUtil.getId("imageView_cs"));
		mFloatMe = (ImageView) findViewById(ResourceUtil.getId("imageView_me"));
		mFloatGift = (ImageView) findViewById(ResourceUtil.getId("imageView_gift"));
		mFloatForum = (ImageView) findViewById(ResourceUtil.getId("imageView_forum"));
		mWelfare = (ImageView) findViewById(ResourceUtil.getId("imageView_welfare"));
		
        mFloatBig.setOnClickListener(this);
        mFloatCs.setOnClickListener(this);
        mFloatMe.setOnClickListener(this);
        mFloatGift.setOnClickListener(this);
        mFloatForum.setOnClickListener(this);
        mWelfare.setOnClickListener(this);

		// Returning true consumes every event, so the image's own click listener does not fire
		// from touches; ACTION_UP calls onClick directly for taps.
		mFloatBig.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect frame = new Rect();
				getWindowVisibleDisplayFrame(frame);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartX = event.getX();
					mStartY = event.getY();
					mRawStartX = event.getRawX();
					mRawStartY = event.getRawY() - statusBarHeight;
					mDownRawX = mRawStartX;
					mDownRawY = mRawStartY;
					break;
				case MotionEvent.ACTION_MOVE:
					// The int cast drops fractional pixels before the threshold test.
					mRawCurrentX = (int) event.getRawX();
					mRawCurrentY = (int) event.getRawY() - statusBarHeight;
					// Moves under 10 px on both axes are ignored. The start point is reset only when
					// the view moves, so slow steps add up until the finger is 10 px away.
					if (Math.abs(mRawCurrentX - mRawStartX) >= 10
							|| Math.abs(mRawCurrentY - mRawStartY) >= 10) {
						updateViewPosition();
						mRawStartX = mRawCurrentX;
						mRawStartY = mRawCurrentY;
					}
					break;
				case MotionEvent.ACTION_UP:
		        	mStopX = (int) event.getRawX();
		        	mStopY = (int) event.getRawY() - statusBarHeight;
		        	// A tap means the finger moved at most 10 px on each axis between down and up,
		        	// measured on the screen: inside the view it barely moves, as the view follows it.
		        	if(Math.abs(mDownRawX - mStopX)<=10 && Math.abs(mDownRawY - mStopY)<=10){
		        		// Example: down at (100, 200) and up at (108, 195) differ by 8 and 5, so
		        		// this counts as a tap and not a drag.
		        		onClick(mFloatBig);
		        	}
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Each branch looks the id up by name again; a view whose id matches none of them is ignored.
	 */
	public void onClick(View v) {
		if (v.getId() == ResourceUtil.getId("imageView_big")) {
			customDialogListener.back("big");
		}else if (v.getId() == ResourceUtil.getId("imageView_cs")) {
			customDialogListener.back("cs");
		}else if (v.getId() == ResourceUtil.getId("imageView_me")) {
			customDialogListener.back("me");
		}else if (v.getId() == ResourceUtil.getId("imageView_gift")) {
			customDialogListener.back("gift");
		}else if (v.getId() == ResourceUtil.getId("imageView_forum")) {
			customDialogListener.back("forum");
		}else if (v.getId() == ResourceUtil.getId("imageView_welfare")){
			customDialogListener.back("welfare");
		}
	}

	private void updateViewPosition() {
		// Example: grabbed 20 px from the left edge with the finger at raw x 300, the window x
		// becomes 280.
		windowManagerParams.x = (int) (mRawCurrentX - mStartX);
		windowManagerParams.y = (int) (mRawCurrentY - mStartY);
		FloatViewManager.floatViewX = windowManagerParams.x;
		FloatViewManager.floatViewY = windowManagerParams.y;
		// 刷新
		windowManager.updateViewLayout(FloatView.this, windowManagerParams); 
		// Each step of a drag restarts the timers, so the view stays big and does not snap while
		// being moved.
		show();
	}
    
	/**
	 * Pending messages are cleared first, so repeated calls restart the 3 s countdown instead of
	 * queueing extra collapses and snaps.
	 */
	public void show(){
		mHandler.removeMessages(BIG);
		mHandler.removeMessages(DISMISS);
		mHandler.removeMessages(SMALL);
		mHandler.sendEmptyMessage(BIG);
		mHandler.sendEmptyMessageDelayed(DISMISS, 3000); //显示3秒钟
		mHandler.sendEmptyMessageDelayed(SMALL, 3500);  //停留半秒开始移动
	}
	
	/**
	 * Only cancels the pending timed steps; the view stays attached to the window.
	 */
	public void remove(){
		mHandler.removeMessages(BIG);
		mHandler.removeMessages(DISMISS);
		mHandler.removeMessages(SMALL);
	}
	
	public interface OnCustomDialogListener{
		public void back(String press);
	}
	
	/**
	 * mFloatMe appears without animation, while the other four views start the same shared
	 * in-animation.
	 */
	public void expand(){
		show();
		mFloatMe.setVisibility(View.VISIBLE);
		mFloatGift.setVisibility(View.VISIBLE);
		mFloatGift.startAnimation(mTransInAnim);
		mFloatForum.setVisibility(View.VISIBLE);
		mFloatForum.startAnimation(mTransInAnim);
		mFloatCs.setVisibility(View.VISIBLE);
		mFloatCs.startAnimation(mTransInAnim);
		mWelfare.setVisibility(View.VISIBLE);
		mWelfare.startAnimation(mTransInAnim);
	}
	
	/**
	 * Mirrors expand: mFloatMe hides at once, and each other view starts the out-animation just
	 * before it is set to GONE. The DISMISS handler sets FloatViewManager.floatStatus to 0 after
	 * this.
	 */
	public void dismiss(){
		mFloatMe.setVisibility(View.GONE);
		mFloatGift.startAnimation(mTransOutAnim);
		mFloatGift.setVisibility(View.GONE);
		mFloatForum.startAnimation(mTransOutAnim);
		mFloatForum.setVisibility(View.GONE);
		mFloatCs.startAnimation(mTransOutAnim);
		mFloatCs.setVisibility(View.GONE);
		mWelfare.startAnimation(mTransOutAnim);
		mWelfare.setVisibility(View.GONE);
	}
}
