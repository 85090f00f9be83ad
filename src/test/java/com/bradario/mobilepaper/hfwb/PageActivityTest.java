/*
 * Tests the page screen against the stub site: it opens on the latest edition, turns pages by
 * swiping or from the drawer, picks another date, survives recreation and opens articles from
 * hotspots. The held ActivityController lets a test recreate the activity, after which shows()
 * must read every view again from the new instance. Which page is visible is told apart by the
 * pixel colour of its stub image, read from the pager child at the current position. The last
 * tests call package-visible members of the activity directly to check how menu links are filtered
 * and resolved.
 */
package com.bradario.mobilepaper.hfwb;

import static com.bradario.mobilepaper.hfwb.StubSite.find;
import static com.bradario.mobilepaper.hfwb.StubSite.marked;
import static com.bradario.mobilepaper.hfwb.StubSite.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest
{
	/**
	 * Colours of the stub page images: red for the latest edition's first page, blue for its
	 * second page, green for the first page of the earlier edition.
	 */
	private static final int RED = 0xffc82828, BLUE = 0xff2850c8, GREEN = 0xff28a03c;
	/**
	 * Kept so picksAnotherDate can call recreate() and then fetch the new activity.
	 */
	private ActivityController<PageActivity> controller;
	private PageActivity activity;
	private ViewPager pager;
	private MenuDrawer drawer;
	private ListView pageList;
	private TextView calendar;

	@Before
	public void openLatestEdition() throws Exception
	{
		StubSite.serve();
		controller = Robolectric.buildActivity(PageActivity.class).setup();
		shows("2013-05-07", RED);
	}

	/** Waits for the activity to show the given date's page, and takes its views. */
	private void shows(String date, int colour) throws Exception
	{
		// Views are looked up afresh because recreate() builds a new activity.
		activity = controller.get();
		pager = (ViewPager) activity.findViewById(R.id.pager);
		pageList = (ListView) activity.findViewById(R.id.page_links);
		View decor = activity.getWindow().getDecorView();
		drawer = find(decor, MenuDrawer.class).get(0);
		// The adapter appears before the image loads, so both the adapter and the colour are
		// awaited.
		waitFor(() -> pager.getAdapter() != null && shownColour() == colour);
		// The calendar is the TextView whose text equals the date; it stays null if none matches,
		// and the last match wins.
		calendar = null;
		for(TextView view : find(decor, TextView.class))
		{
			if(view.getText().toString().equals(date)) calendar = view;
		}
	}

	@Test
	public void opensOnLatestEdition() throws Exception
	{
		assertTrue(calendar.isEnabled());
		assertEquals("第01版：要闻", activity.getSupportActionBar().getSubtitle());
		assertEquals(Arrays.asList("第01版：要闻", "第02版：本地"), titles(pageList));
		// The image map is 400 x 600; its first area, 20,20 to 380,280, is drawn last, on top.
		ViewGroup page = shownPage();
		List<Button> hotspots = find(page, Button.class);
		assertEquals(2, hotspots.size());
		// Index 1 is drawn last, which is the map's first area.
		Button first = hotspots.get(1);
		assertEquals((int) (20 * page.getWidth() / 400.0), first.getLeft());
		assertEquals((int) (20 * page.getHeight() / 600.0), first.getTop());
		assertEquals((int) (360 * page.getWidth() / 400.0), first.getWidth());
		assertEquals((int) (260 * page.getHeight() / 600.0), first.getHeight());
	}

	@Test
	public void turnsPages() throws Exception
	{
		pager.setCurrentItem(1);
		waitFor(() -> shownColour() == BLUE);
		assertEquals(2, find(shownPage(), Button.class).size());
		assertEquals("第02版：本地", activity.getSupportActionBar().getSubtitle());
		assertEquals("第02版：本地", marked(drawer));
	}

	@Test
	public void drawerOfPages() throws Exception
	{
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitFor(drawer::isMenuVisible);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitFor(() -> !drawer.isMenuVisible());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitFor(drawer::isMenuVisible);
		// The arguments are the row's view, position 1 and id 1, which selects the second page.
		pageList.performItemClick(pageList.getChildAt(1), 1, 1);
		waitFor(() -> !drawer.isMenuVisible() && shownColour() == BLUE);
		assertEquals("第02版：本地", activity.getSupportActionBar().getSubtitle());
		assertEquals("第02版：本地", marked(drawer));
	}

	@Test
	public void picksAnotherDate() throws Exception
	{
		// The picker must limit its range, with the latest edition as its maximum.
		DatePickerDialog dialog = openDatePicker();
		assertEquals("选择日期", shadowOf(dialog).getTitle());
		assertEquals("确定", dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).getText());
		assertEquals("2006-01-01", day(dialog.getDatePicker().getMinDate()));
		assertEquals("2013-05-07", day(dialog.getDatePicker().getMaxDate()));
		pickDate(dialog, 6);
		waitFor(() -> shownColour() == GREEN);
		assertEquals("2013-05-06", calendar.getText().toString());
		assertEquals(Arrays.asList("第01版：要闻", "第02版：经济"), titles(pageList));
		assertEquals("第01版：要闻", activity.getSupportActionBar().getSubtitle());
		// Turning the device keeps the picked date and shows its page again.
		controller.recreate();
		shows("2013-05-06", GREEN);
		assertNotNull(calendar);
		assertEquals(Arrays.asList("第01版：要闻", "第02版：经济"), titles(pageList));
	}

	@Test
	public void hotspotOpensArticle()
	{
		List<Button> hotspots = find(shownPage(), Button.class);
		// Hotspot index 1 is the first area, which links to content_1.htm.
		hotspots.get(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("content_1.htm", intent.getStringExtra(PageActivity.NEWS_LINK));
		// The article link stays relative and travels with the base URL it resolves against.
		assertEquals("http://localhost:8089/html/2013-05/07/", intent.getStringExtra(PageActivity.BASE_URL));
		assertEquals("第01版：要闻", intent.getCharSequenceExtra(PageActivity.PAGE_TITLE));
	}

	@Test
	public void dateWithoutEditionShowsToastAndAppGoesOn() throws Exception
	{
		// The stub site has no edition for day 5, so the request fails and a toast appears.
		pickDate(openDatePicker(), 5);
		waitFor(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
		// The drawer must still open after the failure, and a later valid date must still load.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitFor(drawer::isMenuVisible);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		pickDate(openDatePicker(), 6);
		waitFor(() -> shownColour() == GREEN);
		assertEquals(Arrays.asList("第01版：要闻", "第02版：经济"), titles(pageList));
	}

	@Test
	public void pageListTakesNodeLinksWithFullwidthColon()
	{
		// The lists are cleared so that only what setMenu adds is checked.
		activity.pageTitles.clear();
		activity.pageLinks.clear();
		// Of the five anchors, only the first two are kept: node_5 has no fullwidth colon,
		// content_1 is not a node link, and ../node_6 is rejected although it has both.
		activity.setMenu(Jsoup.parse("<a href='node_3.htm'>第03版：体育</a><a href='./node_4.htm'>第04版：副刊</a>"
				+ "<a href='node_5.htm'>第05版</a><a href='content_1.htm'>要闻：一</a><a href='../node_6.htm'>第06版：广告</a>"));
		assertEquals(Arrays.asList("第03版：体育", "第04版：副刊"), titles(pageList));
		// Links are stored as written, without being resolved.
		assertEquals(Arrays.asList("node_3.htm", "./node_4.htm"), activity.pageLinks);
	}

	@Test
	public void linksResolveAgainstBaseUrl()
	{
		// Both a "./" path and a bare name resolve against the server root. Absolute URLs pass
		// through unchanged.
		assertEquals("http://localhost:8089/html/2013-05/07/node_2.htm", activity.getAbsLink("./html/2013-05/07/node_2.htm"));
		assertEquals("http://localhost:8089/node_2.htm", activity.getAbsLink("node_2.htm"));
		assertEquals("http://example.org/a.htm", activity.getAbsLink("http://example.org/a.htm"));
	}

	private DatePickerDialog openDatePicker()
	{
		calendar.performClick();
		// Clicking the date text opens the picker, which is then the latest dialog.
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	private void pickDate(DatePickerDialog dialog, int day) throws Exception
	{
		dialog.updateDate(2013, Calendar.MAY, day);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Waiting on currentDay ensures the activity has taken the new date before the caller
		// waits for the page.
		waitFor(() -> activity.currentDay == day);
	}

	private ViewGroup shownPage()
	{
		for(int i = 0; i < pager.getChildCount(); i++)
		{
			View page = pager.getChildAt(i);
			// ViewPager places page i at left i times its width, so the shown page is the child
			// whose left matches the current item.
			if(page.getLeft() == pager.getCurrentItem() * pager.getWidth()) return (ViewGroup) page;
		}
		return null;
	}

	private int shownColour()
	{
		ViewGroup page = shownPage();
		ImageView image = page == null ? null : (ImageView) page.findViewById(R.id.page_view);
		// Returns 0 while nothing is drawn, and 0 matches none of the opaque colour constants.
		return image == null || image.getDrawable() == null ? 0 : ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static List<Object> titles(ListView list)
	{
		Object[] titles = new Object[list.getAdapter().getCount()];
		for(int i = 0; i < titles.length; i++) titles[i] = list.getAdapter().getItem(i);
		return Arrays.asList(titles);
	}

	private static String day(long millis)
	{
		// %tF formats the millis as year-month-day in the default time zone.
		return String.format("%tF", millis);
	}
}
