/*
 * Shows the user's profile screen: a round head image, an editable nickname, and rows that lead to
 * registration, messages, collections and orders. The logged-in state is the User row that
 * onResume reads from dbUtils once setActive(true) has been called; a User whose name is null
 * counts as logged out, and most clicks then send the user to RegistActivity. A new head image
 * comes from the camera or gallery, passes through a crop activity and is written to a per-user
 * temp JPEG. onSaveClick posts the nickname and that file, and onVisitSuccess writes the server's
 * answer back to the database; NewMainActivity owns the save button and calls onSaveClick through
 * SaveClickListener.
 */
package com.quanebex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.CollectionActivity;
import com.quanebex.MyMSGActivity;
import com.quanebex.NewMainActivity;
import com.quanebex.NewMainActivity.SaveClickListener;
import com.quanebex.OrderListActivity;
import com.quanebex.R;
import com.quanebex.RegistActivity;
import com.quanebex.bean.User;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMainMineFragment extends BaseNetFragment implements
		OnClickListener, SaveClickListener {

	ImageView headImage;

	EditText nameEdit;

	TextView registText;

	private RelativeLayout collectLayout;

	private RelativeLayout orderLayout;

	private RelativeLayout registLayout;
	private RelativeLayout msgLayout;

	private InputMethodManager inputMethodManager;

	private BitmapUtils bitmapUtils;

	/**
	 * True while the nickname field is unlocked and the keyboard is up; each click on the field
	 * flips it, and a successful save clears it.
	 */
	private boolean editing;

	/**
	 * Set in onActivityCreated and used to show and hide the host's save button, so it is null
	 * until the activity is created.
	 */
	private NewMainActivity mainActivity;

	/**
	 * Filled in onResume or replaced on logout; a non-null name is the test for being logged in
	 * throughout this class.
	 */
	User user;

	/**
	 * Stays false until setActive(true), and onResume loads nothing while it is false.
	 */
	private boolean active = false;

	/**
	 * Request codes matched in onActivityResult; registration is started with 20, which matches
	 * none of them, so its result is handled only through its result code.
	 */
	private final int requestCamera = 1;
	private final int requestGallery = 2;
	private final int requestCrop = 3;

	/**
	 * Set once a cropped image is written to the temp file; onSaveClick attaches that file only
	 * while it is set, and a successful save clears it.
	 */
	private boolean headChanged;

	/**
	 * Cleared after the first load that finds a logged-in user, so later resumes keep the fields
	 * as edited instead of reading the database again.
	 */
	boolean needLoad = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout mainView = (LinearLayout) inflater.inflate(
				R.layout.new_main_mine_fragment, null);
		initViews(mainView);

		return mainView;
	}

	/**
	 * The cast requires a NewMainActivity host; registering here routes the host's save button to
	 * onSaveClick.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = (NewMainActivity) getActivity();
		mainActivity.setSaveListener(this);
	}

	/**
	 * Kept as a field so the button listeners inside showLogoutDialog can dismiss it.
	 */
	AlertDialog alertDialog;

	/**
	 * Every clickable view sends its clicks to onClick, which tells them apart by identity.
	 */
	private void initViews(View mainView) {
		registLayout = (RelativeLayout) mainView
				.findViewById(R.id.new_main_mine_regist_rl);
		registLayout.setOnClickListener(this);
		registText = (TextView) mainView
				.findViewById(R.id.new_main_mine_regist_tv);

		msgLayout = (RelativeLayout) mainView
				.findViewById(R.id.new_main_mine_msg_rl);
		msgLayout.setOnClickListener(this);

		collectLayout = (RelativeLayout) mainView
				.findViewById(R.id.new_main_mine_collect_rl);
		collectLayout.setOnClickListener(this);

		orderLayout = (RelativeLayout) mainView
				.findViewById(R.id.new_main_mine_order_rl);
		orderLayout.setOnClickListener(this);
		headImage = (ImageView) mainView
				.findViewById(R.id.new_main_mine_head_iv);
		headImage.setOnClickListener(this);
		nameEdit = (EditText) mainView.findViewById(R.id.new_main_mine_name_et);
		nameEdit.setOnClickListener(this);

		bitmapUtils = new BitmapUtils(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loads only after setActive(true). With no stored row (an empty table or a failed read)
		// a blank User stands in, which reads as logged out.
		if (active && needLoad) {
			try {
				user = dbUtils.findFirst(Selector.from(User.class));
			} catch (DbException e) {
				e.printStackTrace();
			}
			if (user == null) {
				user = new User();
			}
			// With no name the fields keep their logged-out defaults and needLoad stays set, so
			// the next resume tries again.
			if (user.getName() != null) {
				nameEdit.setText(user.getNick_name());
				registText.setText("注销登录");
				loadHead();
				needLoad = false;
			}
		}

	}

	/**
	 * Asks for confirmation; on confirm the stored User row is deleted by id, user becomes a blank
	 * User and the fields return to their logged-out look.
	 */
	private void showLogoutDialog() {

		RelativeLayout regLayout;
		regLayout = (RelativeLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.my_dialog, null);
		alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.show();
		alertDialog.setContentView(regLayout);
		// Width is the screen width less 60 dp and height is 170 dp; for example, at density 2 on
		// a 1080-pixel screen that gives 960 by 340 pixels.
		alertDialog.getWindow().setLayout((int) (screenWidth - 60 * density),
				(int) (170 * density));

		TextView cancel, sure;
		cancel = (TextView) regLayout.findViewById(R.id.dialog_cancel_tv);
		TextView textView = (TextView) regLayout
				.findViewById(R.id.dialog_context_tv);
		textView.setText("是否注销登录？");
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		sure = (TextView) regLayout.findViewById(R.id.dialog_sure_tv);

		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					dbUtils.deleteById(User.class, user.getuID());
					user = new User();
					nameEdit.setText("");
					registText.setText("登录 / 注册");
					headImage.setImageResource(R.drawable.personal);
					alertDialog.dismiss();
					new File("/mnt/sdcard/quanebex/.head", user.getuID()
							+ "temp.jpg").delete();
				} catch (DbException e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker or a back press from registration returns no intent, and both end
		// here. The camera returns none either: it wrote its photo to the output file.
		if (data == null && requestCode != requestCamera) {
			return;
		}

		// Registration reports a login with Const.MINE_RESULTCODE and passes nickname, user name,
		// image path and id as extras; only the in-memory user changes here, and setting the name
		// is what makes later clicks treat the user as logged in.
		if (resultCode == Const.MINE_RESULTCODE) {
			String nickname = data.getStringExtra("nickname");
			String username = data.getStringExtra("username");
			String img_url = data.getStringExtra("img_url");
			nameEdit.setText(nickname);
			user.setName(username);
			user.setImg_url(img_url);
			user.setuID(data.getIntExtra("u_id", 0));
			registText.setText("注销登录");
			loadHead();
		}

		switch (requestCode) {
		case requestCamera:
			// 取消拍照时不裁剪
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			// The camera wrote its photo to this same file, named in the intent that
			// showHeadTypeDialog built.
			File pictureFile = new File(Const.SD_FILE, "camera.jpg");
			startCrop(Uri.fromFile(pictureFile));
			break;
		case requestGallery:
			// The gallery returns the chosen image's URI in the intent, and it goes through the
			// same crop step as the camera file.
			startCrop(data.getData());
			break;
		case requestCrop:
			// Because return-data was set, the crop activity returns the cropped bitmap in the
			// extras under "data" rather than writing a file.
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap bitmap = extras.getParcelable("data");
				File file = new File("/mnt/sdcard/quanebex/.head");
				if (!file.exists()) {
					file.mkdirs();
				}
				// Named by user id, for example 42temp.jpg for user 42; loadHead and onSaveClick
				// build the same name, so this is the file both of them read.
				File temp = new File("/mnt/sdcard/quanebex/.head", user.getuID()
						+ "temp.jpg");
				FileOutputStream stream = null;

				try {
					stream = new FileOutputStream(temp);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (stream != null) {
						try {
							stream.flush();
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The image is only stored locally at this point; it reaches the server when the
				// save button calls onSaveClick.
				headChanged = true;
				mainActivity.showSaveButton();
				headImage.setImageBitmap(BitmapTools.getCircleBitmap(bitmap, 39, 78));
			}

			break;
		}

	}

	/**
	 * Requests a square crop scaled to 250 by 250 pixels, returned as bitmap data; the result
	 * comes back to onActivityResult as requestCrop.
	 */
	private void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCrop);
	}

	Dialog headTypeDialog;

	/**
	 * Offers gallery or camera as the source; each choice dismisses the dialog and starts an
	 * activity whose result onActivityResult handles.
	 */
	private void showHeadTypeDialog() {
		LinearLayout mainView = (LinearLayout) LayoutInflater
				.from(getActivity()).inflate(R.layout.select_mine_head_type,
						null);
		TextView album = (TextView) mainView
				.findViewById(R.id.select_head_cion_album_tv);
		TextView camera = (TextView) mainView
				.findViewById(R.id.select_head_graph_tv);

		album.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// The cropping itself happens after the picker returns, in startCrop.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 250);
				intent.putExtra("outputY", 250);
				intent.putExtra("return-data", true);
				headTypeDialog.dismiss();
				startActivityForResult(intent, requestGallery);
			}
		});
		camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera is told to write its full photo to camera.jpg under Const.SD_FILE,
				// which is why onActivityResult accepts a null intent for this request.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File pictureFile = new File(Const.SD_FILE,
						"camera.jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(pictureFile));
				headTypeDialog.dismiss();
				startActivityForResult(intent, requestCamera);
			}
		});

		headTypeDialog = new Dialog(getActivity(), R.style.dialog);
		headTypeDialog.show();
		headTypeDialog.setContentView(mainView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

	}

	/**
	 * Prefers the locally saved head file for this user id, so a new image shows before upload;
	 * otherwise it builds a server URL from the stored image path. A loaded bitmap is drawn as a
	 * circle, and a null bitmap or failed load sets the default head as background.
	 */
	private void loadHead() {
		File file = new File("/mnt/sdcard/quanebex/.head", user.getuID()
				+ "temp.jpg");
		String url;
		if (file.exists()) {
			url = file.toString();
		} else {
			url = "http://www.sample.example/" + user.getImg_url();
		}
		bitmapUtils.display(headImage, url, new BitmapLoadCallBack<View>() {

			@Override
			public void onLoadCompleted(View container, String uri,
					Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				if (bitmap != null) {
					headImage.setImageBitmap(BitmapTools.getCircleBitmap(bitmap,
							39, 78));
				} else {
					headImage.setBackgroundResource(R.drawable.default_head_img);

				}

			}

			@Override
			public void onLoadFailed(View container, String uri,
					Drawable drawable) {
				headImage.setBackgroundResource(R.drawable.default_head_img);

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Head, name, collection and order clicks require a logged-in user and otherwise open
		// registration with a message; the message row opens without a check.
		if (v == headImage) {
			if (user.getName() != null) {
				showHeadTypeDialog();
			} else {
				promptLogin("还未登录，请先登录后修改头像");
			}
		} else if (v == registLayout) {
			if (user.getName() == null) {
				startActivityForResult(new Intent(getActivity(),
						RegistActivity.class), 20);
			} else {
				showLogoutDialog();
			}
		} else if (v == nameEdit) {
			if (user.getName() != null) {
				// The first click unlocks the field and opens the keyboard; the next click locks
				// it again but leaves the text and the save button as they are.
				if (!editing) {
					Toast.makeText(getActivity(), "修改完成后，请点击保存上传服务器",
							Toast.LENGTH_LONG).show();
					nameEdit.setFocusable(true);
					nameEdit.setFocusableInTouchMode(true);
					nameEdit.requestFocus();
					editing = true;
					inputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(getActivity().INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(nameEdit, 0);
					mainActivity.showSaveButton();
				} else {
					nameEdit.setFocusable(false);
					nameEdit.setFocusableInTouchMode(false);
					inputMethodManager.hideSoftInputFromWindow(
							nameEdit.getWindowToken(), 0);
					editing = false;
				}
			} else {
				promptLogin("还未登录，请先登录后修改信息");
			}
		} else if (v == collectLayout) {
			if (user.getName() == null) {
				promptLogin("还未登录，请先登录后查询");
			} else {
				startActivity(new Intent(getActivity(), CollectionActivity.class));
			}

		} else if (v == orderLayout) {
			if (user.getName() == null) {
				promptLogin("还未登录，请先登录后查询");
			} else {
				startActivity(new Intent(getActivity(), OrderListActivity.class));
			}

		} else if (v == msgLayout) {
			startActivity(new Intent(getActivity(), MyMSGActivity.class));
		}
	}

	/**
	 * Starts registration with request code 20 and shows a short message; a successful login
	 * returns through onActivityResult with Const.MINE_RESULTCODE.
	 */
	private void promptLogin(String msg) {
		startActivityForResult(new Intent(getActivity(), RegistActivity.class),
				20);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Must be called with true before onResume for the profile to load.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Posts the id, the user name and the field's current nickname to user_edit.php, adding the
	 * head file only when headChanged is set, so an unchanged head passes null. The reply arrives
	 * in onVisitSuccess under the same method name.
	 */
	@Override
	public void onSaveClick() {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("u_id", String.valueOf(user.getuID())));
		params.add(new BasicNameValuePair("user_name", user.getName()));
		params.add(new BasicNameValuePair("nickname", nameEdit.getText()
				.toString()));
		File file = null;
		if (headChanged) {
			file = new File("/mnt/sdcard/quanebex/.head", user.getuID()
					+ "temp.jpg");
		}
		try {
			netHelper.visitServerOnPost4Img(params, "user_edit.php", file);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onVisitSuccess(String method, ResponseInfo<String> responseInfo) {
		super.onVisitSuccess(method, responseInfo);
		
		if ("user_edit.php".equals(method)) {
			try {
				JSONObject jsonObject = new JSONObject(responseInfo.result);
				int result = jsonObject.getInt("status");
				// Status 1 resets the edit state, copies the server's picture path and nickname
				// into user and updates the database row; any other status leaves all state as it
				// was so the user can submit again.
				if (result == 1) {
					Toast.makeText(getActivity(), "提交成功！",
							Toast.LENGTH_LONG).show();
					headChanged = false;
					mainActivity.hideSaveButton();
					nameEdit.setFocusable(false);
					nameEdit.setFocusableInTouchMode(false);
					// the keyboard service is only fetched once the name was edited
					if (inputMethodManager != null) {
						inputMethodManager.hideSoftInputFromWindow(
								nameEdit.getWindowToken(), 0);
					}
					editing = false;
					// A missing data object or field throws JSONException after the resets above,
					// which skips the database update.
					JSONObject json=jsonObject.getJSONObject("data");
					user.setImg_url(json.getString("user_pic"));
					user.setNick_name(json.getString("nickname"));
					dbUtils.update(user);
				} else {
					Toast.makeText(getActivity(), "提交失败，请重新提交。",
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

	}
}
