/*
 * Shows one day's newspaper as swipeable page images, each overlaid with tappable buttons that
 * open articles. At start the activity fetches the site root and reads the latest edition's date
 * and first page from its refresh meta tag. It then installs the pager, and each PageFragment
 * downloads its page HTML, loads the page image and places one button per image-map area. The
 * first page loaded for a date fills pageTitles and pageLinks, which set both the pager's page
 * count and the drawer menu. All fragments read the shared current date to build URLs, and picking
 * a new date clears the lists so the pager rebuilds from a single page.
 */
package com.bradario.mobilepaper.hfwb;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PageActivity extends SherlockFragmentActivity
{
	/**
	 * Set as the tag of every hotspot button so clearPage can tell them apart from the layout's
	 * own views.
	 */
	private static final String HOTSPOT_TAG = "com.bradario.mobilepaper.hotspot";
	public static final String NEWS_LINK = "com.bradario.mobilepaper.news_link";
	public static final String PAGE_TITLE = "com.bradario.mobilepaper.page_title";
	public static final String BASE_URL = "com.bradario.mobilepaper.base_url";
	private static final String STATE_ACTIVE_POSITION = "com.bradario.mobilepaper.state_active_position";
	private static final String STATE_DATE = "com.bradario.mobilepaper.state_date";
	private MenuDrawer mDrawer;
	private ViewPager mViewPager;
	private Menu menu;
	/**
	 * Index of the selected page; both the pager listener and the drawer's item listener keep it
	 * in step.
	 */
	public int mActivePosition = 0;
	/**
	 * Parallel to pageLinks: title i belongs to link i. While both are empty, the menu has not
	 * been built for the current date.
	 */
	public final ArrayList<String> pageTitles = new ArrayList<String>();
	public final ArrayList<String> pageLinks = new ArrayList<String>();
	/**
	 * Upper bound for the date picker. The month is zero-based, as in Calendar.
	 */
	public int maxYear, maxMonth, maxDay;
	/**
	 * Date currently shown, with a zero-based month. A currentDay of 0 means no date has been set
	 * yet.
	 */
	public int currentYear, currentMonth, currentDay;
	/**
	 * URL of the pager's only page while pageLinks is empty: the latest edition's first page at
	 * start, and dayPageUrl after a date is picked.
	 */
	private String newspageUrl;
	private String defaultPageUrl;
	private String dayPageUrl;
	
	
	// Fragment showing one newspaper page
	public static class PageFragment extends Fragment
	{
		public static final String ARG_PAGE_POSITION = "com.bradario.mobilepaper.pagefragment.position";
		public static final String ARG_PAGE_URL = "com.bradario.mobilepaper.pagefragment.url";
		// mapping of hotspot button ids to article links
		final SparseArray<String> hotspots = new SparseArray<String>();
		/**
		 * Button ids start at 100 and rise by one per hotspot, and they are the keys of hotspots.
		 * clearPage does not reset the counter, so an id is never reused within the fragment.
		 */
		private int hotspotId = 100;
		private String pageUrl;
		AQuery aq;
		RelativeLayout layout;

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
		{
			final Bundle bundle = getArguments();
			pageUrl = bundle.getString(ARG_PAGE_URL);
			layout = (RelativeLayout) inflater.inflate(R.layout.fragment_page, container, false);
			// The page loads asynchronously, so the layout is returned empty and filled when the
			// response arrives.
			loadPage(pageUrl);
			// Return the created view
			return layout;
		}
		
		public void addHotspot(final PageActivity pageActivity, String coords, final String link, int imgWidth, int imgHeight)
		{
			int w = layout.getMeasuredWidth();
			int h = layout.getMeasuredHeight();
			// scale image map coordinates to the measured layout size
			double hRatio = (double) w / imgWidth;
			double vRatio = (double) h / imgHeight;
			// Coords are read as a polygon list: indexes 0 and 1 are the left and top, 2 is the
			// right x and 5 the bottom y. With "10,20,110,20,110,70,10,70" and hRatio 0.5, width
			// is (110-10)*0.5=50 and leftMargin becomes 5.
			String[] coordsArr = coords.split(",");
			
			double leftMargin = Double.parseDouble(coordsArr[0]);
			double topMargin = Double.parseDouble(coordsArr[1]);
			double width = (Double.parseDouble(coordsArr[2]) - leftMargin) * hRatio;
			double height = (Double.parseDouble(coordsArr[5]) - topMargin) * vRatio;
			// The margins are scaled only after width and height are computed, because those
			// subtract the unscaled values.
			leftMargin *= hRatio;
			topMargin *= vRatio;
			
			Button btn = new Button(pageActivity);
			btn.setId(hotspotId);
			btn.setTag(HOTSPOT_TAG);
			// The link is stored under the button id, and the click handler looks it up from the
			// clicked view's id.
			hotspots.put(hotspotId, link);
			
			hotspotId++;
			// Translucent red fill marks the hotspot over the page image.
			btn.setBackgroundColor(0x33FF0000);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					String link = hotspots.get(view.getId());
					if(link.startsWith("./")) link = link.substring(2);
					final Intent intent = new Intent(getActivity(), NewsActivity.class);
					intent.putExtra(NEWS_LINK, link);
					// The base URL is built from the date at click time, e.g. 2013, month 4, day 5
					// gives base_url + "html/2013-05/05/".
					intent.putExtra(BASE_URL, pageActivity.getAbsLink(String.format("html/%d-%02d/%02d/", pageActivity.currentYear, pageActivity.currentMonth + 1, pageActivity.currentDay)));
					intent.putExtra(PAGE_TITLE, pageActivity.getSupportActionBar().getSubtitle());
					startActivity(intent);
				}
			});
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
			layoutParams.leftMargin = (int) leftMargin;
			layoutParams.topMargin = (int) topMargin;
			btn.setLayoutParams(layoutParams);
			layout.addView(btn);
		}

		public void clearPage()
		{
			// Removes the old image and hotspot buttons so that a reload for another date does not
			// stack new buttons on old ones.
			ImageView imageView = (ImageView) layout.findViewById(R.id.page_view);
			imageView.setImageDrawable(null);
			hotspots.clear();
			// used to hold all hotspot buttons
			ArrayList<View> btns = new ArrayList<View>();
			// find all hotspot button and add it to list
			for (int i = 0; i < layout.getChildCount(); i++) 
			{
			    View child = layout.getChildAt(i);
			    // The reference comparison matches because every hotspot gets the same constant
			    // object as its tag.
			    if (child.getTag() == HOTSPOT_TAG) 
			    {
			    	btns.add(child);
			    }
			}
			// Removal happens in a second pass so that child indexes do not shift during the scan.
			for(View btn: btns)
			{
				layout.removeView(btn);
			}
		}
		
		public void loadPage(String pageUrl)
		{
			final PageActivity pageActivity = (PageActivity) getActivity();
			final String baseUrl = getResources().getString(R.string.base_url);
			// A leading "./" is stripped and the date folder prefixed, e.g. "./node_2.htm" for
			// 2013, month 0, day 9 becomes "html/2013-01/09/node_2.htm".
			if(pageUrl.startsWith("./")) pageUrl = pageUrl.substring(2);
			// The date is captured when the request is made, so onSuccess can compare it with the
			// date current at response time.
			int year = pageActivity.currentYear;
			int month = pageActivity.currentMonth;
			int day = pageActivity.currentDay;
			pageUrl = String.format("html/%d-%02d/%02d/%s", year, month + 1, day, pageUrl);
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(pageActivity.getAbsLink(pageUrl), new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(final String response) 
				{
					// A response for a date that is no longer shown is dropped.
					if(year != pageActivity.currentYear || month != pageActivity.currentMonth || day != pageActivity.currentDay) return;
					clearPage();
					Document doc = Jsoup.parse(response);
					// Only the first page loaded after the lists are cleared builds the menu and
					// sets the subtitle.
					if(pageActivity.pageLinks.isEmpty())
					{
						// initialize sliding menu of the activity
						pageActivity.setMenu(doc);
						// sub title indicate current page title
						pageActivity.getSupportActionBar().setSubtitle(pageActivity.pageTitles.get(0));
					}
					aq = new AQuery(getActivity());
					Element img = doc.select("img[usemap]").first();
					// The first eight characters of the image's src are dropped and the rest is
					// appended to base_url.
					String imgUrl = baseUrl + img.attr("src").substring(8);
					aq.id(layout.findViewById(R.id.page_view)).progress(layout.findViewById(R.id.progress)).image(imgUrl);
					// read width and height attributes of img tag
					String imgWidth = img.attr("width");
					String imgHeight = img.attr("height");
					// Width and height attributes are expected to carry a "px" suffix, e.g.
					// "800px" parses to 800.
					imgWidth = imgWidth.substring(0, imgWidth.indexOf("px"));
					imgHeight = imgHeight.substring(0, imgHeight.indexOf("px"));
					int nImgWidth = Integer.parseInt(imgWidth);
					int nImgHeight = Integer.parseInt(imgHeight);
					Element map = doc.select("map").first();
					Elements areas = map.children();
					// A RelativeLayout draws later children on top, so reversing the areas puts
					// the map's first area uppermost where hotspots overlap.
					Collections.reverse(areas);
					for(Element area: areas)
					{
						addHotspot(pageActivity, area.attr("coords"), area.attr("href"), nImgWidth, nImgHeight);
					}
				}

				@Override
				public void onStart() 
				{
				}

				@Override
				public void onFailure(Throwable e, String response) 
				{
					Toast.makeText(pageActivity, "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
				}
			});			
		}
	}
	
	public class PagerAdapter extends FragmentStatePagerAdapter
	{
		public PagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public int getItemPosition(final Object object)
		{
			// Returning POSITION_NONE makes notifyDataSetChanged recreate every fragment, which is
			// how a date change replaces the pages.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Fragment getItem(final int position)
		{
			final Fragment fragment = new PageFragment();
			final Bundle args = new Bundle();
		    args.putInt(PageFragment.ARG_PAGE_POSITION, position);
		    args.putString(PageFragment.ARG_PAGE_URL, 
		    			   pageLinks.isEmpty() ? newspageUrl : pageLinks.get(position));
		    fragment.setArguments(args);
		    return fragment;
		}
		
		@Override
		public int getCount()
		{
			// At least one page is always reported, so the first page can load and fill the lists.
			return Math.max(1, pageLinks.size());
		}

		@Override
	    public CharSequence getPageTitle(final int position) 
		{
			return null;
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Page fragments that super.onCreate restores build their URL from the date, so the date
		// comes back first.
		if(savedInstanceState != null)
		{
			int[] date = savedInstanceState.getIntArray(STATE_DATE);
			// setDate runs before super.onCreate, at a point where menu is still null, so only the
			// date fields change here.
			setDate(date[0], date[1], date[2]);
		}
		super.onCreate(savedInstanceState);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    dayPageUrl  = getResources().getString(R.string.day_page_url);
	    mDrawer = MenuDrawer.attach(this);
	    mDrawer.setContentView(R.layout.activity_page);
	    mDrawer.setMenuView(R.layout.menu_pages);
	    // today's date is the upper limit until the latest page is loaded
	    Calendar calendar = Calendar.getInstance();
	    maxYear  = calendar.get(Calendar.YEAR);
	    maxMonth = calendar.get(Calendar.MONTH);
	    maxDay   = calendar.get(Calendar.DAY_OF_MONTH);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(final int position, final float positionOffset,
						final int positionOffsetPixels)
				{
				}

				@Override
				public void onPageScrollStateChanged(final int state)
				{
				}
				
				@Override
				public void onPageSelected(final int position)
				{
					mActivePosition = position;
					if(!pageTitles.isEmpty())
					{
						ListView listView = (ListView) findViewById(R.id.page_links);
						// ListView holds only visible rows, so the child index is the position
						// minus the first visible position.
						mDrawer.setActiveView(listView.getChildAt(position - listView.getFirstVisiblePosition()), position);
						getSupportActionBar().setSubtitle(pageTitles.get(mActivePosition));
					}
				}
		});
         
		// The pager gets its adapter only once this asynchronous request succeeds.
		loadLatestPage();
	}
	
	public void loadLatestPage()
	{
		String baseUrl = getResources().getString(R.string.base_url);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(baseUrl, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(final String response) 
			{
				Document doc = Jsoup.parse(response);
				// For content such as "0;url=html/2013-05/07/node_2.htm", urlParts is
				// ["html","2013-05","07","node_2.htm"]. This gives maxYear 2013, maxMonth 4,
				// maxDay 7 and a default page of "node_2.htm".
				String metaContent = doc.select("meta[http-equiv=refresh]").first().attr("content");
				String[] urlParts = metaContent.substring(metaContent.indexOf("html/")).split("/");
				String[] yearMonth = urlParts[1].split("-");
				maxYear = Integer.parseInt(yearMonth[0]);
				maxMonth = Integer.parseInt(yearMonth[1]) - 1;
				maxDay = Integer.parseInt(urlParts[2]);
				defaultPageUrl = urlParts[3];
				newspageUrl    = defaultPageUrl;
				// A date restored with the activity stays; otherwise the latest edition is shown.
				if(currentDay == 0) setDate(maxYear, maxMonth, maxDay);
				// The adapter is set only after the date and newspageUrl are known, because
				// getItem and loadPage read them.
				mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
				// Pages restored with the activity are in the pager already; only a new layout places
				// them.
				mViewPager.requestLayout();
			}
		});	
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
	    getSupportMenuInflater().inflate(R.menu.page, menu);
	    this.menu = menu;
	    // Either this method or setDate runs last. setDate updates the button when the menu
	    // already exists, and this branch covers the menu being created after the date is set.
	    if(currentDay > 0)
	    {
		    MenuItem calendarBtn = menu.findItem(R.id.calendar_btn);
		    calendarBtn.setEnabled(true);
		    calendarBtn.setTitle(String.format("%d-%02d-%02d", currentYear, currentMonth + 1, currentDay));
	    }
	    return true;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if(item.getItemId() == R.id.calendar_btn)
		{
			DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
				{
					// Picking a date points the single page at dayPageUrl and clears both lists.
					// The pager shrinks to one page, and that page's load rebuilds the menu.
					setDate(year, monthOfYear, dayOfMonth);
					newspageUrl = dayPageUrl;
					mActivePosition = 0;
					pageTitles.clear();
					pageLinks.clear();
					mViewPager.getAdapter().notifyDataSetChanged();
				}
			}, currentYear, currentMonth, currentDay);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			{
				// Method call only available from API level 11
				Calendar calendar = Calendar.getInstance();
				// The picker range runs from 23:00 on the latest edition's date back to 1 January
				// 2006.
				calendar.set(maxYear, maxMonth, maxDay, 23, 00, 00);
				dlg.getDatePicker().setMaxDate(calendar.getTimeInMillis());
				calendar.set(2006, Calendar.JANUARY, 1, 00, 00, 00);
				dlg.getDatePicker().setMinDate(calendar.getTimeInMillis());
			}
			dlg.setTitle("\u9009\u62e9\u65e5\u671f");
			dlg.show();
			// The button is fetched after show(), when the dialog's buttons exist.
			final Button okButton = dlg.getButton(DatePickerDialog.BUTTON_POSITIVE);
			okButton.setText("\u786e\u5b9a");			
		}
		else if(item.getItemId() == android.R.id.home)
		{
			// The action bar's home button opens or closes the drawer.
			mDrawer.toggleMenu();
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The date is saved so that onCreate can restore it before the restored fragments build
		// their URLs.
		outState.putIntArray(STATE_DATE, new int[] {currentYear, currentMonth, currentDay});
	}
	
	/**
	 * Stores the shown date and, if the options menu already exists, enables the calendar item and
	 * titles it with the date, e.g. month 0 shows as "2013-01-09".
	 */
	public void setDate(int year, int month, int day)
	{
		currentYear = year;
		currentMonth = month;
		currentDay = day;
		if(menu != null)
		{
		    MenuItem calendarBtn = menu.findItem(R.id.calendar_btn);
		    if(calendarBtn != null)
		    {
			    calendarBtn.setEnabled(true);
			    calendarBtn.setTitle(String.format("%d-%02d-%02d", year, month + 1, day));
		    }
		}
	}
	
	public String getAbsLink(final String link)
	{
		String absLink = link;
		if(!absLink.startsWith("http://"))
		{
			String relPath = absLink.startsWith("./") ? absLink.substring(2) : absLink;
	    	String baseUrl = getResources().getString(R.string.base_url);
	    	absLink = baseUrl + relPath;
		}
		return absLink;
	}
	
	public void setMenu(final Document doc)
	{
		// Anchors are kept in document order when the href starts with "node_" or "./node_" and
		// the text contains the given character. Each match appends one title and link pair.
		Elements links = doc.getElementsByTag("a");
		for(Element link: links)
		{
			final String linkHref = link.attr("href");
			final String linkText = link.text();
			if((linkHref.startsWith("node_") || linkHref.startsWith("./node_")) &&
			   linkText.contains("\uff1a"))
			{
				pageTitles.add(linkText);
				pageLinks.add(linkHref);
			}
		}
		ListView listView = (ListView) findViewById(R.id.page_links);
		// Tapping a row moves the pager, and onPageSelected then updates the subtitle.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				mActivePosition = position;
				mDrawer.setActiveView(view, position);
				mDrawer.closeMenu();
				mViewPager.setCurrentItem(mActivePosition);
			}
		});
		listView.setAdapter(new MenuAdapter(pageTitles));
	}
	
	/**
	 * Adapter listing the page titles in the menu drawer.
	 */
	public class MenuAdapter extends BaseAdapter 
	{
		/**
		 * Holds the list passed in, which is pageTitles itself, so clearing pageTitles also
		 * empties the menu.
		 */
		private List<String> titles;

		MenuAdapter(List<String> items) 
		{
			this.titles = items;
		}

		@Override
		public int getCount() 
		{
			return titles.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// Returns null for an empty list, which isEnabled reads as disabled.
			return titles.isEmpty() ? null : titles.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() 
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position) 
		{
			return getItem(position) instanceof String;
		}

		@Override
		public int getItemViewType(int position) 
		{
			return 0;
		}

		@Override
		public int getViewTypeCount() 
		{
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (v == null) 
			{
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.list_menu_item, parent, false);
			}
			
			TextView tv = (TextView) v;
			tv.setText((String) getItem(position));
			// The position is stored under the drawer's active-position key, which MenuDrawer
			// reads from the row.
			v.setTag(R.id.mdActiveViewPosition, position);
			// Recycled rows are re-marked, so the active highlight follows mActivePosition as rows
			// scroll.
			if (position == mActivePosition) 
			{
				mDrawer.setActiveView(v, position);
			}
			return v;
		}
	}
}
