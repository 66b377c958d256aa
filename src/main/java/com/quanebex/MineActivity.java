/*
 * Shows and edits the signed-in user's profile: avatar, nickname and links to favorites, messages
 * and orders. It also handles sign-in and sign-out. The User row read from dbUtils in initViews is
 * the shared state that every click handler checks: a null name means a guest, so protected
 * actions open RegistActivity with request code 20 instead. A new avatar goes from camera or album
 * to the system crop screen, then into a per-user JPEG file and the img_change flag. The save
 * button posts the nickname and, if img_change is set, that file; onVisitSuccess then writes the
 * server's reply back to the user row.
 */
package com.quanebex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.bean.User;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料界面，设置界面
 */
public class MineActivity extends BaseNetActivity {
	
	/**
	 * Top background image; initViews scales it to the screen width and sizes head_rl from its
	 * resulting height.
	 */
	@ViewInject(R.id.mine_iv)
	private ImageView bg_iv;
	
	/**
	 * Header container whose height initViews sets to 55dp plus the scaled background height.
	 */
	@ViewInject(R.id.mine_head_rl)
	private RelativeLayout head_rl;
	
	//头像
	@ViewInject(R.id.mine_head_icon)
	private ImageView head_icon;
	
	//昵称
	@ViewInject(R.id.mine_name)
	private EditText name_et;
	
	//注册
	@ViewInject(R.id.mine_regist_rl)
	private RelativeLayout regist_rl;
	
	@ViewInject(R.id.mine_regist_tv)
	private TextView regist_tv;
	
	//保存上传
	@ViewInject(R.id.mine_save_btn)
	private Button save_btn;
	
	//停靠收藏
	@ViewInject(R.id.mine_collect_rl)
	private RelativeLayout collection_rl;
	
	//我的消息
	@ViewInject(R.id.mine_msg_rl)
	private RelativeLayout my_msg;
	
	//我的订单
	@ViewInject(R.id.mine_order_rl)
	private RelativeLayout my_order;
	
	@ViewInject(R.id.mine_back_iv)
	private ImageView back_iv;
	
	/**
	 * Set on the first tap of name_et and reused by the second tap to hide the keyboard.
	 */
	private InputMethodManager inputManager;
	
	private BitmapUtils bitmapUtils;
	
	/**
	 * First User row from the database; a null name marks a guest and sends protected actions to
	 * registration.
	 */
	private User user;
	
	//Dialog
	private ProgressDialog dialog;
	
	/**
	 * Sign-out confirmation dialog; kept in a field so its button listeners can dismiss it.
	 */
	private AlertDialog alertDialog;
	
	/**
	 * Avatar source chooser; its two buttons dismiss it after starting the picker or camera.
	 */
	private Dialog head_dialog;
	
	//图片 是否被修改过
	private boolean img_change;
	
	/**
	 * Toggles name_et between editable and read-only on each tap.
	 */
	private boolean is_edit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine);
		
		// Fills every @ViewInject field from the inflated layout, so it must run after
		// setContentView and before initViews touches any view.
		ViewUtils.inject(this);
		
		bitmapUtils = new BitmapUtils(this);
		// Avatars are decoded at most 78x78 and in RGB_565, which uses 2 bytes per pixel against 4
		// for ARGB_8888.
		bitmapUtils.configDefaultBitmapMaxSize(78, 78);
		bitmapUtils.configDefaultLoadingImage(R.drawable.mine_head);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		
		initViews();
	}

	/**
	 * 初始化界面及顶部背景图
	 */
	private void initViews() {
		//获取用户信息
		try {
			// findFirst returns the first stored User row; a DbException is only printed and
			// leaves user unchanged.
			user = dbUtils.findFirst(Selector.from(User.class));
			Log.e("MY_TAG", "user.guestname == " + user.getGuest_name() + "  user.getName == " + user.getName());
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		if (user != null && user.getName() != null) {
			//更改数据显示
			name_et.setText(user.getNick_name());
			regist_tv.setText("注销登录");
		}
		
		//设置点击事件
		name_et.setOnClickListener(this);
		back_iv.setOnClickListener(this);
		regist_rl.setOnClickListener(this);
		save_btn.setOnClickListener(this);
		collection_rl.setOnClickListener(this);
		my_msg.setOnClickListener(this);
		my_order.setOnClickListener(this);
		head_icon.setOnClickListener(this);
		
		InputStream is = getResources().openRawResource(R.drawable.mine_bg);
		Bitmap mine_bg = BitmapFactory.decodeStream(is);
		// initImageMatrix takes the view, the decoded bitmap and the screen width and returns the
		// height used for the header below.
		int newheight = BitmapTools.initImageMatrix(bg_iv, mine_bg, mScreenWidth);
		bg_iv.setImageBitmap(mine_bg);
		
		//设置HEAD_RL的高度
		android.view.ViewGroup.LayoutParams layoutParams = head_rl.getLayoutParams();
		// For example, density 2 and a returned height of 300 give 110 + 300 = 410 pixels.
		layoutParams.height = (int)(55 * density) + newheight;
		head_rl.setLayoutParams(layoutParams);
		
		//设置头像
		if (user.getName() != null) {
			initIcon();
		}
	}

	/**
	 * 初始化头像图片
	 * 
	 * 注册登陆成功之后改变头像在此图片
	 */
	private void initIcon() {
		// Per-user cache path, e.g. uID 12 gives 12temp.jpg. onActivityResult writes the cropped
		// avatar here and the save button uploads it.
		File image_file = new File("/mnt/sdcard/quanebex/.head", user.getuID() + "temp.jpg");
		
		String url = "http://www.app-host.example/" + user.getImg_url();
		// A local crop, if one exists, is shown in place of the server copy, so an avatar not yet
		// uploaded still appears.
		if (image_file.exists()) {
			url = image_file.toString();
		}
		
		bitmapUtils.display(head_icon, url, new BitmapLoadCallBack<View>() {
			
			@Override
			public void onLoadFailed(View arg0, String arg1, Drawable arg2) {
				
			}
			
			@Override
			public void onLoadCompleted(View widget, String url,
					Bitmap bitmap, BitmapDisplayConfig arg3, BitmapLoadFrom arg4) {
				// The radius 39 is half the 78-pixel size configured in onCreate, so the circle
				// fills the avatar.
				Bitmap circleBitmap = BitmapTools.getCircleBitmap(bitmap, 39, 78);
				head_icon.setImageBitmap(circleBitmap);
			}
		});
	}
	
	/**
	 * 注销dialog
	 */
	protected void initDialog() {
		
		RelativeLayout dialog = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.my_dialog, null);
		alertDialog = new AlertDialog.Builder(this).create();
		// show comes before setContentView so the custom layout replaces the content the builder
		// installs when the dialog is created. getWindow is also used only after showing.
		alertDialog.show();
		alertDialog.setContentView(dialog);
		
		Window alertDialog_window = alertDialog.getWindow();
		// Width is the screen minus 60dp and height 170dp; on a 1080-pixel screen at density 3
		// that is 900 by 510 pixels.
		alertDialog_window.setLayout((int)(mScreenWidth - 60 * MineActivity.this.density), (int)(170 * MineActivity.this.density));
		
		TextView cancel_tv = (TextView) dialog.findViewById(R.id.dialog_cancel_tv);
		TextView context_tv = (TextView) dialog.findViewById(R.id.dialog_context_tv);
		context_tv.setText("是否注销登录？");
		cancel_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
			}
		});
		
		TextView sure_tv = (TextView) dialog.findViewById(R.id.dialog_sure_tv);
		sure_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				
				// The guest name is read before the row is deleted so the replacement guest row
				// keeps it.
				String guest_name = user.getGuest_name();
				try {
					dbUtils.delete(user);
					
					//删除之后生成游客
					User newUser = new User();
					newUser.setGuest_name(guest_name);
					dbUtils.save(newUser);
					
					name_et.setText("游客");
					regist_tv.setText("快速登录");
					// The new guest row (name null) is the user now, so every click handler treats
					// the user as logged out and a later login and save update this row.
					user = newUser;
					
					head_icon.setImageResource(R.drawable.mine_head);
					
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Checked before and apart from the switch because registration returns this code for
		// request code 20, which no case below matches.
		if (resultCode == Const.MINE_RESULTCODE) {
			//注册成功返回的数据
			String nick = data.getStringExtra("nickname");
			String user_name = data.getStringExtra("username");
			String img_url = data.getStringExtra("img_url");
			
			//更新mine数据
			name_et.setText(nick);
			user.setName(user_name);
			user.setImg_url(img_url);
			// A missing u_id extra becomes 0, which also changes the avatar cache file name to
			// 0temp.jpg.
			user.setuID(data.getIntExtra("u_id", 0));
			regist_tv.setText("注销登录");
			
			//成功注册登录之后  初始化Head_icon
			initIcon();
		}
		
		switch (requestCode) {
		// The camera was given EXTRA_OUTPUT, so the photo is read from camera.jpg and not from the
		// returned Intent.
		case PHOTOHRAPH:
			// 取消拍照时不裁剪
			if (resultCode != RESULT_OK) {
				break;
			}
			//设置文件保存路径
			File picture = new File(Const.SD_FILE, "camera.jpg"); 
            startPhotoZoom(Uri.fromFile(picture)); 
			break;

		case PHOTOALBUM:
			// 取消选择时没有返回数据
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case PHOTORESULT:
			// The crop Intent asked for return-data, so the cropped 250x250 bitmap comes back
			// inline under the "data" extra.
			Bundle extras = data != null ? data.getExtras() : null;
            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");
                
                //保存头像
                File file_img = new File("/mnt/sdcard/quanebex/.head");
    			if (!file_img.exists()) {
    				file_img.mkdirs();
    			}
				
				// Same per-user path that initIcon reads and the save button uploads, so the new
				// avatar is used at once and sent on the next save.
				File image_file = new File("/mnt/sdcard/quanebex/.head", user.getuID() + "temp.jpg");
				
				FileOutputStream outs = null;
				try {
					 outs = new FileOutputStream(image_file);
					 //将 Bitmap 压缩 文件
					 photo.compress(Bitmap.CompressFormat.JPEG, 100, outs);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (outs != null) {
						try {
							outs.flush();
							outs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Makes the next save attach this file; onVisitSuccess clears it after the server
				// accepts the upload.
				img_change = true;
				
                head_icon.setImageBitmap(BitmapTools.getCircleBitmap(photo, 39, 78));
            }
			break;
		}
		
		// Canceled results are handled above and are not passed on to the base class.
		if (resultCode != RESULT_CANCELED) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	//打开图片裁剪界面
	private void startPhotoZoom(Uri uri) {
        // Opens the crop screen with a 1:1 aspect and a 250x250 output. The result comes back
        // under request code PHOTORESULT with the bitmap in the Intent itself.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTORESULT);
    }
	
	@Override
	public void onClick(View v) {
		
		//是否登录判断，
		if (v == name_et) {
			
			if (user.getName() != null) {
				
				// The first tap enables editing, shows the save button and raises the keyboard.
				// The next tap turns focus off and hides the keyboard again.
				if (!is_edit) {
					Toast.makeText(this, "修改完成后，请点击保存上传服务器", Toast.LENGTH_LONG).show();
					save_btn.setVisibility(View.VISIBLE);

					name_et.setFocusable(true);
					name_et.setFocusableInTouchMode(true);
					//请求焦点
					name_et.requestFocus();

					is_edit = true;

					//上弹软件盘
					inputManager = (InputMethodManager) 
							getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(name_et, 0);
				} else {
					name_et.setFocusable(false);
					name_et.setFocusableInTouchMode(false);
					//下弹软件盘
					inputManager.hideSoftInputFromWindow(name_et.getWindowToken(), 0);
					
					is_edit = false;
				}
			} else {
				//跳转到注册
				Intent regist_Intent = new Intent(this, RegistActivity.class);
				startActivityForResult(regist_Intent, 20);
				
				Toast.makeText(this, "还未登录，请先登录后修改信息", Toast.LENGTH_SHORT).show();
			}
			
		} else if (v == back_iv) {
			
			// If the visit_myMSG preference is true, the caller receives MINE_RESULTCODE on
			// finish; onBackPressed applies the same rule to the hardware back key.
			SharedPreferences sp = getSharedPreferences("quanebex_sp", MODE_PRIVATE);
			boolean is_msg = sp.getBoolean("visit_myMSG", false);
			if (is_msg) {
				Intent intent = new Intent(this, MainActivity.class);
				setResult(Const.MINE_RESULTCODE, intent);
			}
			
			finish();
		} else if (v == regist_rl) {
			
			if (user.getName() == null) {
				//跳转到注册
				Intent regist_Intent = new Intent(this, RegistActivity.class);
				startActivityForResult(regist_Intent, 20);
			} else {
				//Dialog 判断是否需要注销登陆
				initDialog();
			}
		} else if (v == save_btn) {
			
			ArrayList<NameValuePair> params = new  ArrayList<NameValuePair>();
			// A null uID would become the text "null" here. The nickname is taken from the field
			// as currently typed.
			params.add(new BasicNameValuePair("u_id", user.getuID() + ""));
			params.add(new BasicNameValuePair("user_name", user.getName()));
			params.add(new BasicNameValuePair("nickname", name_et.getText().toString()));
			File head = null;
			// A null file sends only the text fields, so the avatar is uploaded only after a new
			// crop.
			if (img_change) {
				 head = new File("/mnt/sdcard/quanebex/.head", user.getuID() + "temp.jpg");
			}
			
			try {
				xUtilsTools.visitServerOnPost4Img(params, "user_edit.php", head);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
		} else if (v == collection_rl) {
			
			if (user.getName() == null) {
				//跳转到注册
				Intent regist_Intent = new Intent(this, RegistActivity.class);
				startActivityForResult(regist_Intent, 20);
				Toast.makeText(this, "还未登录，请先登录后查询", Toast.LENGTH_SHORT).show();
			} else {
				//个人收藏 页面
				Intent intent = new Intent(this, CollectionActivity.class);
				startActivity(intent);
			}
		} else if (v == my_msg) {
			
			// Messages open for guests too; this is the only item here without a login check.
			Intent intent = new Intent(this, MyMSGActivity.class);
			startActivity(intent);
		} else if (v == my_order) {

			//个人订单 页面
			if (user.getName() == null) {
				//跳转到注册
				Intent regist_Intent = new Intent(this, RegistActivity.class);
				startActivityForResult(regist_Intent, 20);
				Toast.makeText(this, "还未登录，请先登录后查询", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, OrderListActivity.class);
				startActivity(intent);
			}
		} else if (v == head_icon) {
			
			if (user.getName() != null) {
				// The save button appears before any image is picked, so the user can upload once
				// the crop returns.
				save_btn.setVisibility(View.VISIBLE);

				// 选择头像
				initHeadImage();
			} else {
				//跳转到注册
				Intent regist_Intent = new Intent(this, RegistActivity.class);
				startActivityForResult(regist_Intent, 20);
				
				Toast.makeText(this, "还未登录，请先登录后修改头像", Toast.LENGTH_SHORT).show();
			}	
		}
	}
	
	//返回按钮
	@Override
	public void onBackPressed() {
		SharedPreferences sp = getSharedPreferences("quanebex_sp", MODE_PRIVATE);
		boolean is_msg = sp.getBoolean("visit_myMSG", false);
		if (is_msg) {
			Intent intent = new Intent(this, MainActivity.class);
			setResult(Const.MINE_RESULTCODE, intent);
		}
		super.onBackPressed();
	};
	
	/**
	 * Request codes for the camera, the album picker and the crop screen; onActivityResult tells
	 * the three results apart by them.
	 */
	private final int PHOTOHRAPH = 1;
	private final int PHOTOALBUM = 2;
	private final int PHOTORESULT = 3;
	
	private void initHeadImage() {
		
		LinearLayout cion_dialog = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.select_mine_head_type, null);
		
		TextView select_head_cion_album_tv = (TextView) cion_dialog.findViewById(R.id.select_head_cion_album_tv);
		TextView select_head_graph_tv = (TextView) cion_dialog.findViewById(R.id.select_head_graph_tv);
		
		//选择照相还是从相册中选择
		select_head_cion_album_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Toast.makeText(MineActivity.this, "进入相册", Toast.LENGTH_SHORT).show();
				
				// ACTION_PICK on the external image store returns the chosen image's Uri in the
				// result Intent, which PHOTOALBUM passes to the crop screen.
				Intent intent = new Intent(Intent.ACTION_PICK, null); 
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); 
                startActivityForResult(intent, PHOTOALBUM);
                head_dialog.dismiss();
			}
		});
		
		select_head_graph_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Toast.makeText(MineActivity.this, "启动相机", Toast.LENGTH_SHORT).show();
				
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
                // 指定调用相机照相后照片的储存路径 
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                		Uri.fromFile(new File(Const.SD_FILE, "camera.jpg")));
                startActivityForResult(intent, PHOTOHRAPH); 
                //退出Dialog
                head_dialog.dismiss();
			}
		});
		
		// The layout fills the dialog through MATCH_PARENT params. setContentView follows show, as
		// in initDialog.
		head_dialog = new Dialog(this, R.style.dialog);
		head_dialog.show();
		head_dialog.setContentView(cion_dialog, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void onVisitStart(String url_post) {
		super.onVisitStart(url_post);
		
		// The progress dialog is kept in a field so onVisitSuccess can dismiss it.
		dialog = new ProgressDialog(this);
		dialog.show();
		RelativeLayout login_dialog = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.login_dialog, null);
		TextView login_dialog_tv = (TextView) login_dialog.findViewById(R.id.login_dialog_tv);
		login_dialog_tv.setText("提交服务器中...");
		dialog.setContentView(login_dialog);
	}
	
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		
		// The dialog is dismissed before parsing, so a malformed reply still closes it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		//解析user提交上传的json数据
		try {
			JSONObject object = new JSONObject(info.result);
			// The reply is expected as e.g.
			// {"status":1,"data":{"user_pic":"...","nickname":"..."}}; any status other than 1
			// shows the failure toast. A missing key throws a JSONException, and the user row is
			// then not updated.
			int status = object.getInt("status");
			if (status == 1) {
				Toast.makeText(this, "提交成功！", Toast.LENGTH_LONG).show();
				img_change = false;
				
				save_btn.setVisibility(View.GONE);
				
				JSONObject data = object.getJSONObject("data");
				user.setImg_url(data.getString("user_pic"));
				user.setNick_name(data.getString("nickname"));
				
				// The server's avatar path and nickname are saved to the row, which initViews and
				// initIcon read on the next start.
				dbUtils.update(user);
			} else {
				// 提交失败
				Toast.makeText(this, "提交失败，请重新提交。", Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are recorded in onResume and onPause so each visit to this screen is
		// timed as one page.
		MobclickAgent.onPageStart("MineActivity"); // 统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MineActivity");
		MobclickAgent.onPause(this);
	}
}
