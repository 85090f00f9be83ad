/*
 * Fetches an article page over HTTP, cuts its article block out with jsoup and shows it in a
 * WebView, while a slide-out drawer lists links to other articles found on the same page. onCreate
 * reads the base URL, the first link and the title from the launching intent, then calls loadNews.
 * Each drawer click calls loadNews again with the chosen link. The link and title lists are filled
 * only while still empty, so later loads replace just the article. mActivePosition is shared by
 * the parser, the click listener and the adapter to mark the current entry.
 */
package com.bradario.mobilepaper.hfwb;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsActivity extends SherlockFragmentActivity {

	private MenuDrawer mDrawer;
	/**
	 * -1 means no entry is marked; it is set either from the "./" link during parsing or from a
	 * click.
	 */
	private int mActivePosition = -1;
	/**
	 * Parallel to newsLinks: index i in both lists comes from the same anchor.
	 */
	private final ArrayList<String> newsTitles = new ArrayList<String>();
	private final ArrayList<String> newsLinks = new ArrayList<String>();
	private String baseUrl;
	private String initialNewsLink;
	private String pageTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDrawer = MenuDrawer.attach(this);
		mDrawer.setContentView(R.layout.activity_news);
		mDrawer.setMenuView(R.layout.menu_pages);
		Intent intent = getIntent();
		initialNewsLink = intent.getStringExtra(PageActivity.NEWS_LINK);
		baseUrl = intent.getStringExtra(PageActivity.BASE_URL);
		pageTitle = intent.getStringExtra(PageActivity.PAGE_TITLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(pageTitle);
		loadNews(initialNewsLink);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button toggles the drawer rather than navigating up.
		case android.R.id.home:
			mDrawer.toggleMenu();
			break;
		}
		// Returns true for every item, so all selections count as handled.
		return true;
	}

	public void loadNews(String newsLink) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The URL is plain string concatenation, so base "B/" and link "n1.htm" request
		// "B/n1.htm".
		client.get(baseUrl + newsLink, new AsyncHttpResponseHandler() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onSuccess(String response) {
				// A page without an element with id "ozoom" holds no article and is reported as a
				// failure; without one with id "bmdh" the drawer stays empty.
				Document doc = Jsoup.parse(response);
				Element ozoom = doc.getElementById("ozoom");
				if (ozoom == null) {
					// Reuses the handler's own onFailure so a page without the article shows the
					// same toast as a network error.
					onFailure(null, response);
					return;
				}
				// the article block is the fifth ancestor of the "ozoom" element
				Element articleEl = ozoom.parent()
						.parent().parent().parent().parent();
				final WebView wv = (WebView) findViewById(R.id.news_view);
				WebSettings settings = wv.getSettings();
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
				// setLayerType exists only from API 11; the TargetApi annotation lets this guarded
				// call compile.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				}
				articleEl.removeAttr("style");
				// A plain text replace, so every occurrence of "#efefef" becomes "#ffffff", not
				// only background colours.
				String articleHtml = articleEl.html().replace("#efefef", "#ffffff");
				final String html = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi,initial-scale=1,minimum-scale=1,user-scalable=yes'/><style type='text/css'>" +
						".font01{font-size: 2em; font-weight: bolder;}.font02{font-size: 1.4em;}.font10 p{font-size:1.2em;}" +
						"p{width:100%;}" +
						"</style></head><body>"
						+ articleHtml + "</body></html>";
				
				// The Handler binds to the thread running this callback; the article loads 500 ms
				// later.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Passing baseUrl lets relative image and link paths in the article
						// resolve against the site.
						wv.loadDataWithBaseURL(baseUrl, html,
								"text/html", "utf-8", null);
					}
				}, 500);

				// If the first page lacked "bmdh", the lists stay empty and the next successful
				// load tries again.
				if (newsLinks.isEmpty()) {
					Element newsList = doc.getElementById("bmdh");
					Elements anchors = newsList == null ? new Elements() : newsList.select("a");
					// Starting at -1 and incrementing first keeps i equal to the index of the
					// anchor just added; if several hrefs start with "./", the last one wins.
					int i = -1;
					for (Element anchor : anchors) {
						i += 1;
						String href = anchor.attr("href");
						newsLinks.add(href);
						newsTitles.add(anchor.text());
						// the link starting with "./" marks the current article
						if (href.startsWith("./")) {
							mActivePosition = i;
						}
					}
					ListView newsPageLinks = (ListView) findViewById(R.id.page_links);
					newsPageLinks
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Storing the clicked position lets getView re-mark the entry
									// when rows are rebuilt.
									mActivePosition = position;
									mDrawer.setActiveView(view, position);

									mDrawer.closeMenu();
									String newsLink = newsLinks.get(position);
									loadNews(newsLink);
								}
							});

					// The adapter keeps a reference to newsTitles itself rather than a copy.
					newsPageLinks.setAdapter(new MenuAdapter(newsTitles));
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(NewsActivity.this, "网络请求失败", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	private class MenuAdapter extends BaseAdapter {

		private List<String> titles;

		MenuAdapter(List<String> items) {
			titles = items;
		}

		public int getCount() {
			return titles.size();
		}

		public Object getItem(int position) {
			return titles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof String ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position) instanceof String;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) convertView;
			// Inflates a row only when no recycled view is offered.
			if (tv == null) {
					tv = (TextView) getLayoutInflater().inflate(
								R.layout.list_menu_item, parent, false);
			} 
			
			tv.setText((CharSequence) getItem(position));
			// Tags the row with its position under MenuDrawer's active-position id.
			tv.setTag(R.id.mdActiveViewPosition, position);
			if (position == mActivePosition) {
				mDrawer.setActiveView(tv, position);
			}
			return tv;
		}
	}
}
