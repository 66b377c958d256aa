/*
 * Shows one school's comments as a paged list and lets a signed-in user post a new one. The school
 * id comes from the launching intent. Requests go out through the base class's baseGo2NetOnGet,
 * and replies come back in onVisitSuccess or onVisitFailure, which tell list and post replies
 * apart by the URL string passed in. The page counter index and the flags refresh_bln and load_bln
 * are set by the refresh and load-more callbacks and read by the reply handlers, deciding whether
 * a reply replaces or extends comments. The adapter holds the same list object, so sorting it and
 * calling refreshList redraws the rows.
 */
package com.quanebex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.application.MyException;
import com.quanebex.bean.Comment;
import com.quanebex.bean.User;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.AutoListView;
import com.quanebex.view.LoginDialog;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户评论Activity
 */
public class CommentActivity extends BaseNetActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener, LoginDialog.LoginDialogLoginClickListener {

	/**评论字数*/
	private static final int MAX_COUNT = 120;
	
	/**评论列表*/
	@ViewInject(R.id.comment_list)
	private AutoListView listView;
	
	/**提示信息*/
	@ViewInject(R.id.comment_tishi_tv)
	private TextView tishi_tv;
	
	/**返回键*/
	@ViewInject(R.id.comment_back_iv)
	private ImageView back_iv;
	
	/**提示登录信息layout*/
	@ViewInject(R.id.comment_login_rl)
	private RelativeLayout login_rl;
	
	/**提示登录点击layout*/
	@ViewInject(R.id.comment_login_btn_rl)
	private RelativeLayout login_btn;
	
	/**发布评论信息*/
	@ViewInject(R.id.comment_send_btn)
	private Button send_btn;
	
	/**评论内容*/
	@ViewInject(R.id.comment_edit)
	private EditText comment_et;
	
	/**发布评论layout*/
	@ViewInject(R.id.comment_bottom_rl)
	private RelativeLayout send_rl;
	
	/**红叉提醒*/
	@ViewInject(R.id.comment_hx_tv)
	private TextView hx_tv;
	
	/**进度条提清对象*/
	@ViewInject(R.id.comment_bar_id)
	private ProgressBar progressBar;
	
	/**登录返回键*/
	private ImageView login_back_iv;
	
	/**当前用户对象*/
	private User user;
	
	/**学校ID*/
	private int school_id;
	
	/**页码*/
	private int index = 1;
	
	/**评论列表*/
	private List<Comment> comments;

	/**
	 * Created on the first successful list or post reply and shares its list with comments.
	 */
	private MyListAdapter adapter;
	
	/**刷新标记*/
	private boolean refresh_bln;
	/**加在那更多标记*/
	private boolean load_bln;
	
	private Dialog dialog;
	
	/**
	 * Trims the editor after every change until calculateLength is at most MAX_COUNT.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		private Toast toast;
		private int editStart;
		private int editEnd;
		@Override
		public void onTextChanged(CharSequence cs, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable edit) {
			if (null == toast) {
				// One Toast is kept and reused, so repeated warnings update its text rather than
				// queuing new toasts.
				toast = Toast.makeText(CommentActivity.this, "", Toast.LENGTH_SHORT);
			}
			// The cursor is read before trimming so deletions start just before where the user
			// typed, and the cursor can be put back afterwards.
			editStart = comment_et.getSelectionStart();
			editEnd = comment_et.getSelectionEnd();
			
			// The watcher detaches itself while editing, since edit.delete would otherwise fire
			// afterTextChanged again inside this call; it is re-attached at the end.
			comment_et.removeTextChangedListener(mTextWatcher);
			//限制EditText输入的字数
			while (calculateLength(edit.toString()) > MAX_COUNT) {
				// Removes the character before the cursor on each pass; e.g. 121 CJK characters
				// with the cursor at 121 delete range 120 to 121, leaving 120 and ending the loop.
				edit.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
				toast.setText("已经超出" + MAX_COUNT + "个字数，不能再输入");
				toast.show();
			}
			
			// Puts the cursor back at the position shifted left by the number of deleted
			// characters.
			comment_et.setSelection(editStart);
			comment_et.addTextChangedListener(mTextWatcher);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		ViewUtils.inject(this);
		
		Intent intent = getIntent();
		if(intent != null) {
			// Defaults to 0 when the extra is absent; the value is sent as obj_id in both list and
			// add requests.
			school_id = intent.getIntExtra("school_id", 0);
		}
		
		initViews();
	}
	
	private void initViews() {
		back_iv.setOnClickListener(this);
		login_btn.setOnClickListener(this);
		send_btn.setOnClickListener(this);
		
		try {
			// The first stored User row decides whether the login prompt or the send bar is shown.
			user = dbUtils.findFirst(Selector.from(User.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		// A non-null name counts as signed in; otherwise the list is anchored above the login
		// prompt instead.
		if(user.getName() != null) {
			login_rl.setVisibility(View.GONE);
			send_rl.setVisibility(View.VISIBLE);
			hx_tv.setVisibility(View.GONE);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			params.addRule(RelativeLayout.ABOVE, R.id.comment_login_rl);
			listView.setLayoutParams(params);
		}
		
		// The first page is requested with neither flag set, so the reply is handled as the
		// initial load.
		go2Net();
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		comment_et.addTextChangedListener(mTextWatcher);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are dispatched by comparing the view against the stored view fields.
		if(v == back_iv) {
			this.finish();
		} else if(v == login_btn) {
			initLoginDialog();
		} else if(v == login_back_iv) {
			dialog.dismiss();
		} else if(v == send_btn) {
			sendComment();
		}
	}
	
	/**
	 * 请求网络
	 */
	private void go2Net() {
		// Sends the current index as page; callers set index and the flags before calling. The URL
		// string is also matched in both reply handlers, so changing it needs matching equals
		// checks there.
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("obj_type", "mechanism"));
		pairs.add(new BasicNameValuePair("obj_id", String.valueOf(school_id)));
		pairs.add(new BasicNameValuePair("page", String.valueOf(index)));
 		
		baseGo2NetOnGet("comment_api.php?type=list", true, pairs);
	}
	
	/**
	 * The pattern removes every whitespace run, including spaces between words, e.g. "a b\n"
	 * becomes "ab"; null input returns null.
	 */
	private String replaceBlank(String str) {
		String dest = null;  
        if (str!=null) {  
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");  
            Matcher m = p.matcher(str);  
            dest = m.replaceAll("");  
        }  
        return dest;  
	}
	
	/**
	 * 发布评论
	 */
	private void sendComment() {
		String content = comment_et.getText().toString() ;
		
		// Input made only of whitespace becomes "" and is rejected; accepted content is sent with
		// all whitespace removed.
		if("".equals(replaceBlank(content))) {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			content = replaceBlank(content);
		
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("type","add"));
			pairs.add(new BasicNameValuePair("obj_type","mechanism"));
			pairs.add(new BasicNameValuePair("obj_id",String.valueOf(school_id)));
			pairs.add(new BasicNameValuePair("comm_content",content));
						
			// Unlike the list request, type goes in the parameters here, so the reply arrives
			// under the bare "comment_api.php" URL.
			baseGo2NetOnGet("comment_api.php", false, pairs);
		}
	}
	
	/**
	 * 计算字数和特殊字符，一个中文算一个字符，两个英文是一个字符
	 */
	private long calculateLength(CharSequence c) {  
	    // Characters with codes 1 to 126 count as half, all others as one, and the total is
	    // rounded; e.g. "abc" is 1.5 and becomes 2, and 241 ASCII characters give 120.5, which
	    // rounds to 121 and exceeds MAX_COUNT.
	    double len = 0;  
	    for (int i = 0; i < c.length(); i++) {  
	        int tmp = (int) c.charAt(i);  
	        if (tmp > 0 && tmp < 127) {   
	            len += 0.5;  
	        } else {  
	            len++; 	//汉字，日文，韩文都算一个字母  
	        }  
	    }  
	    return Math.round(len);  
	}
	
	
	/**
	 * 初始化登录dialog
	 *
	 */
	private void initLoginDialog() {		
		// Registers this activity as the dialog's login listener; its onLogin swaps the login
		// prompt for the send bar.
		LoginDialog loginDialog = new LoginDialog(this, R.style.dialog);	
		
		loginDialog.setLoginClickListener(this);
		login_rl.requestFocus();	
	}
	
	@Override
	public void onVisitFailure(String url_post, String msg) {
		super.onVisitFailure(url_post, msg);
		// A failed refresh only stops the refresh indicator; a failed load-more steps index back;
		// a failed first load hides the progress bar and shows the hint text.
		if(refresh_bln) {
			refresh_bln = false;
			listView.onRefreshComplete();
		} else if(load_bln) {
			load_bln = false;
			// 加载失败，页码退回，下次仍加载这一页
			index = index - 1;
			loadFailure();
		} else if(url_post.equals("comment_api.php?type=list")) {	//第一次进入该页面
			progressBar.setVisibility(View.GONE);
			tishi_tv.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		if(url_post.equals("comment_api.php")) {

			try {
				JSONObject object = new JSONObject(info.result);
				// Status 1 means the post was stored, and data holds the new comment's id; the row
				// is built locally from the user and the editor instead of reloading the page.
				if(object.getInt("status") == 1) {	//评论添加成功
					Comment comment = new Comment();
					if(comments == null) {
						comments = new ArrayList<Comment>();
					}
					
					comment.setId(object.getInt("data"));
					// A zero uID re-reads the first stored User, so details saved after initViews
					// are picked up.
					if(user.getuID() == 0) {
						user = dbUtils.findFirst(Selector.from(User.class));
					}
					comment.setNick_name(user.getNick_name());
					comment.setUrl(user.getImg_url());
					comment.setContent(comment_et.getText().toString());
					// Stored in seconds to match getView, which multiplies by 1000 before
					// formatting.
					comment.setTime(String.valueOf(System.currentTimeMillis() / 1000));
					comments.add(comment);
					
					
					if(comments.size() > 0) {
						// Sorts by descending id, e.g. ids 5, 9, 7 become 9, 7, 5.
						Collections.sort(comments, new Comparator<Comment>() {
							@Override
							public int compare(Comment lhs, Comment rhs) {
								return rhs.getId() - lhs.getId();
							}
						});
					}
					
					if(adapter == null) {
						adapter = new MyListAdapter(CommentActivity.this, comments);
						listView.setAdapter(adapter);
					} else {
						adapter.refreshList(comments);
					}
					listView.setResultSize(comments.size());
					
					// Cleared only after the editor text has been copied into the new comment.
					comment_et.setText("");
					listView.setVisibility(View.VISIBLE);
					tishi_tv.setVisibility(View.GONE);
					
				
				} else {
					Toast.makeText(CommentActivity.this, "评论发表失败，请重新发送", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else if(url_post.equals("comment_api.php?type=list")) {
			// The progress bar and refresh indicator are stopped for every list reply, whichever
			// mode made the request.
			progressBar.setVisibility(View.GONE);
			listView.onRefreshComplete();
			int count = 0;
			
			try {
				JSONObject object = JSONTools.getObject(info.result);
				listView.setVisibility(View.VISIBLE);
				// Initial loads and refreshes start from an empty list, while load-more appends
				// the new page to the existing one.
				if(!load_bln) {	//为刷新模式并不是加在更多模式时
					if(comments == null) {
						comments = new ArrayList<Comment>();
					} else {	//说明是为刷新时的
						comments.clear();
					}
				} 
				
				@SuppressWarnings("rawtypes")
				Iterator itors = object.keys();
				// The reply is an object whose values are comment objects; key order does not
				// matter because the list is sorted afterwards.
				while(itors.hasNext()) {
					String key = itors.next().toString();
					Comment comment = new Comment();
					JSONObject object2 = object.getJSONObject(key);
					
					comment.setId(object2.getInt("id"));
					comment.setNick_name(object2.getString("nickname"));
					comment.setUrl(object2.getString("user_pic"));
					comment.setContent(object2.getString("comm_content"));
					comment.setTime(object2.getString("on_time"));
					
					// Counts only this page's comments, which load-more passes to setResultSize in
					// place of the total.
					count++;
					comments.add(comment);
				}
				
				if(comments.size() > 0) {
					Collections.sort(comments, new Comparator<Comment>() {
						@Override
						public int compare(Comment lhs, Comment rhs) {
							return rhs.getId() - lhs.getId();
						}
					});
				}
				
				if(load_bln) {
					listView.setResultSize(count);
					listView.onLoadComplete();
					adapter.refreshList(comments);
					load_bln = false;
				} else {
					if(adapter == null) {
						adapter = new MyListAdapter(CommentActivity.this, comments);
						listView.setAdapter(adapter);
					} else {
						// refresh_bln is reset here only when an adapter already exists.
						refresh_bln = false;
						adapter.refreshList(comments);
					}
					listView.setResultSize(comments.size());
				}
			} catch (MyException e) {
				e.printStackTrace();
				if(load_bln) {
					load_bln = false;
					listView.setResultSize(count);
					listView.onLoadComplete();
				} else if(!refresh_bln) {	//第一次进入该页面
					tishi_tv.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private void loadFailure() {
		// A Handler created on the UI thread posts to it, so completion runs 100 ms later on that
		// thread.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	listView.onLoadComplete();
        		listView.setResultSize(Const.ITEM_SIZE);
            }
        }, 100);
	}
	
	@Override
	public void onLoad() {
		// index is advanced before the request; onVisitFailure steps it back if the load fails,
		// and with no network it is left unchanged.
		if (xUtilsTools.checkNet()) {
			load_bln = true;
			index = index + 1;
			
			go2Net();
        } else {
        	loadFailure();
        }
	}
	
	@Override
	public void onRefresh() {
		// A refresh goes back to page 1 and sets refresh_bln so the reply replaces the list.
		if (xUtilsTools.checkNet()) {
			refresh_bln = true;
			index = 1;
			
			go2Net();
        }else {
        	listView.onRefreshComplete();
        }
	}
	
	/**
	 * 评论列表适配器
	 *
	 */
	private class MyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Comment> lists;
		private BitmapUtils bitmapUtils;
		
		/**
		 * Keeps the caller's list reference rather than a copy, so later changes to comments
		 * appear in the adapter.
		 */
		public MyListAdapter(Context mContext, List<Comment> comments) {
			this.inflater = LayoutInflater.from(mContext);
			if(comments != null) {
				this.lists = comments;
			} else {
				lists = new ArrayList<Comment>();
			}
			
			bitmapUtils = new BitmapUtils(mContext);
			bitmapUtils.configDefaultLoadingImage(R.drawable.comment_icon_bg);
		}
		
		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * A null list is ignored, leaving the current rows in place.
		 */
		public void refreshList(List<Comment> comments) {
			if(comments != null) {
				this.lists = comments;
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// Inflated rows keep a ViewHolder in their tag, so recycled rows skip the findViewById
			// lookups.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.comment_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.comment_item_iv);
				holder.content_tv = (TextView) convertView.findViewById(R.id.comment_item_content);
				holder.name_tv = (TextView) convertView.findViewById(R.id.comment_item_title_name);
				holder.time_tv = (TextView) convertView.findViewById(R.id.comment_item_title_time);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Comment comment = lists.get(position);
			
			holder.content_tv.setText(comment.getContent());
			holder.name_tv.setText(comment.getNick_name() + "：");
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");		
			// The time string holds seconds since the epoch and is shown as yyyy-MM-dd in the
			// device's time zone.
			holder.time_tv.setText(sdf.format(new Date(Long.valueOf(comment.getTime()) * 1000)));
			
			loadHeadIcon(comment.getUrl(), holder.iv);
			
			return convertView;
		}
		
		private void loadHeadIcon(String url, final ImageView iv) {
			// The literal string "null", which org.json getString returns for JSON null, is
			// treated like an empty path.
			if(url != null && !"null".equals(url) && !"".equals(url)) {
				// The stored path is relative and is appended to a fixed base URL.
				bitmapUtils.display(iv, "http://www.comment-app.example/" + url, new BitmapLoadCallBack<View>() {

					@Override
					public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
						
						// The loaded bitmap is rounded by BitmapTools using 24 and 48 scaled by
						// the density field.
						iv.setImageBitmap(BitmapTools.getCircleBitmap(bitmap, (int)(24 * density), (int)(48 * density)));
					}

					@Override
					public void onLoadFailed(View container, String uri, Drawable drawable) {

					}
				});
				
			}
		}
		
		class ViewHolder {
			TextView name_tv;
			TextView time_tv;
			ImageView iv;
			TextView content_tv;
			
		}
	}

	@Override
	public void onLogin() {
		login_rl.setVisibility(View.GONE);
		send_rl.setVisibility(View.VISIBLE);
		hx_tv.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		params.addRule(RelativeLayout.ABOVE, R.id.comment_bottom_rl);
		listView.setLayoutParams(params);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is started here and ended in onPause, so each resume is paired with a
		// pause.
		MobclickAgent.onPageStart("CommentActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CommentActivity");
		MobclickAgent.onPause(this);
	}
	
 
}
