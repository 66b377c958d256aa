/*
 * Builds the category home screen: a banner pager above six category tiles. onCreateView reads the
 * display metrics first, since bindViews uses them for margins, then binds the views and fills the
 * tiles from iconList. Tapping a tile opens NewSchoolActivity with that category's type id and
 * title. The pager's auto-run stops on pause or when the sliding menu opens, and resumes on resume
 * or when it closes. attachSlidingMenu must run before setupViewPager, because the menu and its
 * callbacks are read from the slidingMenu field.
 */
package com.quanebex.view;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanebex.NewSchoolActivity;
import com.quanebex.R;
import com.quanebex.adapter.MyViewPagerAdapter;
import com.quanebex.bean.IconBean;
import com.quanebex.bean.ViewPagerBean;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

public class NewMainClassFragment extends Fragment implements View.OnClickListener,SlidingMenu.OnCloseListener,SlidingMenu.OnOpenedListener{
    int itemHeight;
    
    LinearLayout itemOne,itemTwo,itemThree;
    private List<ViewPagerBean> bannerList;
    private List<IconBean> iconList;
    /**
     * 舞蹈数量描述
     */
    private TextView danceCountText;
    /**
     * 音乐数量描述
     */
    private TextView musicCountText;
    /**
     * 英语数量描述
     */
    private TextView englishCountText;
    /**
     * 美术数量描述
     */
    private TextView artCountText;
    /**
     * 运动数量描述
     */
    private TextView sportsCountText;
    /**
     * 智力启蒙数量描述
     */
    private TextView wisdomCountText;
    
    /**
     * 舞蹈图标
     */
    private ImageView danceIcon;
    /**
     * 音乐图标
     */
    private ImageView musicIcon;
    /**
     * 英语图标
     */
    private ImageView englishIcon;
    /**
     * 美术图标
     */
    private ImageView artIcon;
    /**
     * 运动图标
     */
    private ImageView sportsIcon;
    /**
     * 智力启蒙图标
     */
    private ImageView wisdomIcon;
    
    /**
     * 舞蹈按钮
     */
    private RelativeLayout danceLayout;
    /**
     * 音乐按钮
     */
    private RelativeLayout musicLayout;
    /**
     * 英语按钮
     */
    private RelativeLayout englishLayout;
    /**
     * 美术按钮
     */
    private RelativeLayout artLayout;
    /**
     * 运动按钮
     */
    private RelativeLayout sportsLayout;
    /**
     * 智力启蒙按钮
     */
    private RelativeLayout wisdomLayout;
    
    /**
     * These are constant variables, which lets bindIcon use them as case labels. The same values
     * are sent as the "type_id" extra in onClick and matched against IconBean type ids. Wisdom is
     * 7; no category uses 6.
     */
    private final int typeIdDance = 1;
    private final int typeIdMusic = 2;
    private final int typeIdEnglish = 3;
    private final int typeIdArt = 4;
    private final int typeIdSports = 5;
    private final int typeIdWisdom = 7;
    
    /**
     * Read only by adjustMargins, to change their left margins.
     */
    private LinearLayout danceContainer;
    private LinearLayout musicContainer;
    private LinearLayout englishContainer;
    private LinearLayout artContainer;
    private LinearLayout sportsContainer;
    private LinearLayout wisdomContainer;
    
    /*
     * 广告位布局
     */
    MyViewPager viewPager;
    
    /**
     * Holds the banner position dots; it is handed to the pager adapter.
     */
    private LinearLayout indicatorLayout;
    
    /*
     * 屏幕宽高(像素）
     */
    private int screenWidth;
    int screenHeight;
    
    /*
     * 屏幕密度
     */
    private float density;
    /**
     * Stays null until attachSlidingMenu; setupViewPager and the menu callbacks read it.
     */
    private SlidingMenu slidingMenu;
    
    /**
     * No-argument constructor, used when the system recreates the fragment: both lists start
     * empty.
     */
    public NewMainClassFragment(){ this(null, null); }
    
	/**
	 * A null argument becomes a fresh empty list, so bindIcons and the pager adapter never see
	 * null. A non-null list is stored by reference, not copied.
	 */
	public NewMainClassFragment(List<ViewPagerBean> bannerList,List<IconBean> iconList){
    	if(bannerList != null)
    		this.bannerList = bannerList;
    	else
    		this.bannerList = new ArrayList<ViewPagerBean>();
    	if(iconList != null)
    		this.iconList = iconList;
    	else
    		this.iconList = new ArrayList<IconBean>();
    }
    
    /**
     * The metrics must be read before bindViews, because adjustMargins compares screenWidth and
     * scales by density. The banner adapter is built from the same bannerList given to the pager,
     * and no reference to it is kept here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        RelativeLayout view=(RelativeLayout) inflater.inflate(R.layout.new_main_class_fragment, null);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        bindViews(view);
        viewPager.setClick_enable(true);
        viewPager.setLists(bannerList);
        new MyViewPagerAdapter(getActivity(),bannerList, viewPager,indicatorLayout,R.drawable.main_banner,screenWidth);
        
        return view;
    }
    
    /**
     * Every lookup has to finish before adjustMargins and bindIcons, since both read the fields
     * set here. The casts fail if the layout's view types differ.
     */
    private void bindViews(RelativeLayout layout)
    {
        viewPager=(MyViewPager) layout.findViewById(R.id.new_main_class_viewpager);
        indicatorLayout=(LinearLayout) layout.findViewById(R.id.new_main_class_viewpager_circle_ll);
        itemOne = (LinearLayout)layout.findViewById(R.id.new_main_class_item_one);
        itemOne.setOnClickListener(this);
        itemTwo = (LinearLayout)layout.findViewById(R.id.new_main_class_item_two);
        itemThree = (LinearLayout)layout.findViewById(R.id.new_main_class_item_three);
        artIcon = (ImageView)layout.findViewById(R.id.new_main_class_meishu_event_iv);
        danceIcon = (ImageView)layout.findViewById(R.id.new_main_class_wudao_event_iv);
        musicIcon = (ImageView)layout.findViewById(R.id.new_main_class_yinyue_event_iv);
        englishIcon = (ImageView)layout.findViewById(R.id.new_main_class_yinyu_event_iv);
        sportsIcon = (ImageView)layout.findViewById(R.id.new_main_class_yundong_event_iv);
        wisdomIcon = (ImageView)layout.findViewById(R.id.new_main_class_zhili_event_iv);
        artLayout=(RelativeLayout) layout.findViewById(R.id.new_main_class_meishu_rl);
        artLayout.setOnClickListener(this);
        danceLayout=(RelativeLayout) layout.findViewById(R.id.new_main_class_wudao_rl);
        danceLayout.setOnClickListener(this);
        musicLayout=(RelativeLayout) layout.findViewById(R.id.new_main_class_yinyue_rl);
        musicLayout.setOnClickListener(this);
        englishLayout=(RelativeLayout) layout.findViewById(R.id.new_main_class_yinyu_rl);
        englishLayout.setOnClickListener(this);
        sportsLayout=(RelativeLayout) layout.findViewById(R.id.new_main_class_yundong_rl);
        sportsLayout.setOnClickListener(this);
        wisdomLayout=(RelativeLayout) layout.findViewById(R.id.new_main_class_zhili_rl);
        wisdomLayout.setOnClickListener(this);
        
        danceCountText = (TextView)layout.findViewById(R.id.new_main_class_wudao_num_tv);
        musicCountText = (TextView)layout.findViewById(R.id.new_main_class_yinyue_num_tv);
        englishCountText = (TextView)layout.findViewById(R.id.new_main_class_yinyu_num_tv);
        artCountText = (TextView)layout.findViewById(R.id.new_main_class_meishu_num_tv);
        sportsCountText = (TextView)layout.findViewById(R.id.new_main_class_yundong_num_tv);
        wisdomCountText = (TextView)layout.findViewById(R.id.new_main_class_zhili_num_tv);
        
        artContainer = (LinearLayout)layout.findViewById(R.id.new_main_class_meishu_ll);
        danceContainer = (LinearLayout)layout.findViewById(R.id.new_main_class_wudao_ll);
        musicContainer = (LinearLayout)layout.findViewById(R.id.new_main_class_yinyue_ll);
        englishContainer = (LinearLayout)layout.findViewById(R.id.new_main_class_yinyu_ll);
        sportsContainer = (LinearLayout)layout.findViewById(R.id.new_main_class_yundong_ll);
        wisdomContainer = (LinearLayout)layout.findViewById(R.id.new_main_class_zhili_ll);
        adjustMargins();
        
        bindIcons();
    }
    
    /**
     * Applies only at exactly 540 px screen width. The 20 dp margin is converted to pixels and
     * truncated; at a density of 1.5 that is 30 px. Each container's layout params must be
     * RelativeLayout.LayoutParams, or the cast throws.
     */
    private void adjustMargins(){
    	if(screenWidth == 540){
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) artContainer.getLayoutParams();
    		params.leftMargin = (int) (density * 20);
    		artContainer.setLayoutParams(params);
    		params = (RelativeLayout.LayoutParams) danceContainer.getLayoutParams();
    		params.leftMargin = (int) (density * 20);
    		danceContainer.setLayoutParams(params);
    		params = (RelativeLayout.LayoutParams) musicContainer.getLayoutParams();
    		params.leftMargin = (int) (density * 20);
    		musicContainer.setLayoutParams(params);
    		params = (RelativeLayout.LayoutParams) englishContainer.getLayoutParams();
    		params.leftMargin = (int) (density * 20);
    		englishContainer.setLayoutParams(params);
    		params = (RelativeLayout.LayoutParams) sportsContainer.getLayoutParams();
    		params.leftMargin = (int) (density * 20);
    		sportsContainer.setLayoutParams(params);
    		params = (RelativeLayout.LayoutParams) wisdomContainer.getLayoutParams();
    		params.leftMargin = (int) (density * 20);
    		wisdomContainer.setLayoutParams(params);
    	}
    }
    
    /**
     * Icons are applied in list order. If two entries share a type id, the later one's text wins,
     * and a tile hidden by either one stays hidden. An empty list leaves every tile as inflated.
     */
    private void bindIcons(){
    	for(int i=0;i<iconList.size();i++){
    		IconBean icon = iconList.get(i);
    		bindIcon(icon);
    	}
    }
    
    /**
     * An unknown type id leaves both targets null, so nothing changes. A zero event count hides
     * that tile's icon, and nothing here shows it again. The count text is built from the school
     * count, not the event count.
     */
    private void bindIcon(IconBean icon){
    	ImageView imageView = null;
    	TextView countText = null;
    	switch(icon.getTypeId()){
    	case typeIdDance:
    		imageView = danceIcon;
    		countText = danceCountText;
    		break;
    	case typeIdMusic:
    		imageView = musicIcon;
    		countText = musicCountText;
    		break;
    	case typeIdEnglish:
    		imageView = englishIcon;
    		countText = englishCountText;
    		break;
    	case typeIdArt:
    		imageView = artIcon;
    		countText = artCountText;
    		break;
    	case typeIdSports:
    		imageView = sportsIcon;
    		countText = sportsCountText;
    		break;
    	case typeIdWisdom:
    		imageView = wisdomIcon;
    		countText = wisdomCountText;
    		break;
    	default:
    		imageView = null;
    		break;
    	}
    	
    	if(icon.getEventCount() == 0 && imageView != null){
			imageView.setVisibility(View.GONE);
		}
    	if(countText != null){
			countText.setText("共"+icon.getSchoolCount()+"个机构");
		}
    }

    /**
     * Registers this fragment for the menu's open and close callbacks.
     */
    public void attachSlidingMenu(SlidingMenu slidingMenu){
    	this.slidingMenu = slidingMenu;
    	slidingMenu.setOnCloseListener(this);
    	slidingMenu.setOnOpenedListener(this);
    }
    
    public void setupViewPager(final int titleHeight,final int bottomHeight){
        // Listener waits for layout so the pager has measured size before the heights are
        // used.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this,titleHeight, bottomHeight));
        // Requires attachSlidingMenu to have run already, and onCreateView too, since viewPager
        // must exist.
        slidingMenu.setViewPager(viewPager);
    }
    
    /**
     * The top of the visible display frame is the height taken above the window content. This
     * needs the fragment to be attached to an activity.
     */
    final int getStatusBarHeight() {
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }
    @Override
	public void onPause() {
		super.onPause();
		// Keeps the pager from auto-running while the fragment is not in the foreground; onResume
		// restarts it.
		viewPager.stopRun();
	}

	@Override
	public void onResume() {
		super.onResume();
		viewPager.beginRun();
	}

	@Override
	public void onOpened() {
		// Menu open callback: the pager stops auto-scrolling while focus moves to the menu.
		slidingMenu.setViewPagerFouce(true);
		viewPager.stopRun();
	}

	@Override
	public void onClose() {
		// Menu close callback: resumes auto-scrolling.
		slidingMenu.setViewPagerFouce(false);
		viewPager.beginRun();
	}

	/**
	 * Tiles are matched by identity against the six layouts. Any other view falls through, and the
	 * intent is dropped without being started.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this.getActivity(),NewSchoolActivity.class);
		if(v == danceLayout){
			intent.putExtra("type_id", typeIdDance);
			intent.putExtra("title_name", "舞蹈");
			startActivity(intent);
		}else if(v == musicLayout){
			intent.putExtra("type_id", typeIdMusic);
			intent.putExtra("title_name", "音乐");
			startActivity(intent);
		}else if(v == englishLayout){
			intent.putExtra("type_id", typeIdEnglish);
			intent.putExtra("title_name", "英语");
			startActivity(intent);
		}else if(v == artLayout){
			intent.putExtra("type_id", typeIdArt);
			intent.putExtra("title_name", "美术");
			startActivity(intent);
		}else if(v == sportsLayout){
			intent.putExtra("type_id", typeIdSports);
			intent.putExtra("title_name", "运动");
			startActivity(intent);
		}else if(v == wisdomLayout){
			intent.putExtra("type_id", typeIdWisdom);
			intent.putExtra("title_name", "智力启蒙");
			startActivity(intent);
		}
	}
}
