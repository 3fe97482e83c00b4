/*
 * Shows a paged list of suggested people fetched from the server, with a pulsing three-image
 * loader, a refresh overlay and a footer loader for further pages. onCreateView builds the views,
 * the loader animation and the adapter, then starts GetPeopleYouMayKnowTask for page 0. Scrolling
 * to the end calls LoadMore, and Refresh starts over at page 0. Each task edits the shared
 * suggestionList on the main thread and notifies the adapter, which reads that field directly.
 * startsFrom is the page index and becomes -1 once no more rows exist, while loadingMore blocks a
 * new page request while one is in flight.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleYouMayKnowActivity extends Fragment
{
	ListView lstData;
	/**
	 * Holds every suggestion loaded so far, each a JSONObject with an added "isOpen" flag; the
	 * adapter reads this field, so replacing it in Refresh changes what the list shows.
	 */
	JSONArray suggestionList;
	View viewLoading;
	JSONObject userObject;
	MyListAdapter adapter;
	View mView;

	AppPreferences pref;
	/**
	 * startsFrom is the page index sent to the server: it starts at 0, grows by one per LoadMore,
	 * and -1 means no further pages exist.
	 */
	int startsFrom = 0,account_id,flag,card_id;

	Integer searchType = 1;
	View loadingFooter;
	/**
	 * Starts true so that scrolling cannot trigger LoadMore before the first page arrives;
	 * GetPeopleYouMayKnowTask.onPostExecute sets it back to false.
	 */
	boolean loadingMore = true;
	
	View viewRefreshLoading;
	
	ImageView imgLoading1,imgLoading2,imgLoading3;
	// Loader Animation
	Animation loadingAnimationOnFirst,loadingAnimationOffFirst,loadingAnimationOnSecond,loadingAnimationOffSecond,loadingAnimationOnThird
				,loadingAnimationOffThird;
	/**
	 * Runs the loader animation on the main thread: mEvent reposts itself and sends a message each
	 * round, and the callback alternates between the zoom-in and zoom-out sets.
	 */
	private Handler mLoadingHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.activity_people_you_may_know, null);
		

		lstData = (ListView) mView.findViewById(R.id.lstPeopleYouMayKnow);
		viewLoading = mView.findViewById(R.id.viewLoading);
		pref = new AppPreferences(getActivity());

		try
		{
			// The stored user detail supplies the "id" and "default_card_id" used by every server
			// call; if it cannot be parsed an empty object is used, and those requests then end in
			// the generic error toast.
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e1)
		{
			userObject = new JSONObject();
		}

		// Needs mView and viewLoading assigned, since it looks up the refresh overlay and the
		// three loader images through them.
		setLoadinInit();
		
		lstData.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Example: rows 5 to 9 of 10 on screen give 5 + 5 = 10, equal to totalItemCount,
				// so the end is reached; the count includes the footer view.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen == totalItemCount)&& !(loadingMore))
				{
					// A -1 page index means there are no more rows, so neither the footer nor a
					// request is started.
					if (startsFrom >= 0)
					{
						loadingFooter.setVisibility(View.VISIBLE);
						loadingMore = true;
						LoadMore();
					}
				}
			}
		});

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		// Hidden until a further page is requested; it is added before setAdapter, which older
		// platform versions require for footer views.
		loadingFooter = layoutInflater.inflate(R.layout.layout_loading_footer, null, false);
		loadingFooter.setVisibility(View.GONE);
		lstData.addFooterView(loadingFooter);		

		// Shared by every row's Picasso request: 5dp rounded corners, no border and not oval.
		transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE).borderWidthDp(0).scaleType(ImageView.ScaleType.FIT_XY).cornerRadiusDp(5).oval(false).build();

		if (!CommonUtilities.isNetworkAvailable(getActivity().getApplicationContext()))
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity().getApplicationContext());
		else
		{
			// The task is started before suggestionList and the adapter exist. onPostExecute runs
			// on the main thread only after onCreateView returns, so both are set by then.
			showProgress(true);
			// start the job to get people you may know
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetPeopleYouMayKnowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new GetPeopleYouMayKnowTask().execute();
		}

		// The adapter is given this array, but it reads the suggestionList field on each call
		// rather than keeping its own reference.
		suggestionList = new JSONArray();
		adapter = new MyListAdapter(getActivity().getApplicationContext(), suggestionList);
		lstData.setAdapter(adapter);

		return mView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}

	/**
	 * Loads the six zoom animations and builds the handler that plays them; it must run once the
	 * layout is inflated and before showAnimation is used.
	 */
	private void setLoadinInit()
	{

		viewRefreshLoading = (View) mView.findViewById(R.id.viewRefreshLoading);
		
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zomm_out_third);
		mLoadingHandler = new android.os.Handler(new android.os.Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message m)
			{
				// currentAnimationIndex flips between 0 and 1, so one message plays the zoom-in
				// set and the next plays the zoom-out set on all three images.
				if (currentAnimationIndex == 0)
				{
					imgLoading1.startAnimation(loadingAnimationOnFirst);
					imgLoading2.startAnimation(loadingAnimationOnSecond);
					imgLoading3.startAnimation(loadingAnimationOnThird);
					currentAnimationIndex++;
				} else if (currentAnimationIndex == 1)
				{
					imgLoading1.startAnimation(loadingAnimationOffFirst);
					imgLoading2.startAnimation(loadingAnimationOffSecond);
					imgLoading3.startAnimation(loadingAnimationOffThird);
					currentAnimationIndex = 0;
				}
				return true;
			}
		});
		// Assigned after the handler is built; the handler only touches them once mEvent is
		// posted, which happens later through showAnimation.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}

	/**
	 * true restarts the loop from a single pending post; false removes the pending post so no
	 * further rounds are scheduled.
	 */
	private void showAnimation(final boolean show)
	{
		if (show)
		{
			try
			{
				// Removing first leaves at most one pending post of mEvent when
				// showAnimation(true) is called repeatedly.
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception e)
			{

			}
			mLoadingHandler.post(mEvent);
		} else
		{
			mLoadingHandler.removeCallbacks(mEvent);
		}
	}

	/**
	 * 0 means the next message plays the zoom-in set, 1 the zoom-out set.
	 */
	private int currentAnimationIndex = 0;

	/**
	 * One round of the loader: schedules the next round after CommonUtilities.animationSpeed and
	 * sends a message that the handler callback turns into the next animation step.
	 */
	private Runnable mEvent = new Runnable()
	{
		@Override
		public void run()
		{
			// Clearing pending posts first keeps only one scheduled round at a time.
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message msg = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Fades the refresh overlay in or out; the view is made visible before the alpha animation so
	 * a fade-in can be seen, and the end listener sets GONE after a fade-out. Older platforms just
	 * switch visibility.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showRefreshProgress(final boolean show)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			viewRefreshLoading.setVisibility(View.VISIBLE);
			viewRefreshLoading.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					viewRefreshLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

		} else
		{
			viewRefreshLoading.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Cross-fades between the full-screen loader and the list and starts or stops the loader loop.
	 * It does nothing when the fragment is not attached, since it needs getResources().
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		if (isAdded())
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

				viewLoading.setVisibility(View.VISIBLE);
				viewLoading.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});

				lstData.setVisibility(View.VISIBLE);
				// The list fades opposite to the loader, so show=true ends with only the loader
				// visible and show=false with only the list.
				lstData.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						lstData.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});
			} else
			{
				viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				lstData.setVisibility(show ? View.GONE : View.VISIBLE);
			}

			showAnimation(show);
		}
	}

	/**
	 * Reloads from page 0 while the list stays on screen under the refresh overlay; with no
	 * network it only shows a toast.
	 */
	public void Refresh()
	{
		if (!CommonUtilities.isNetworkAvailable(getActivity().getApplicationContext()))
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity().getApplicationContext());
		else
		{
			showRefreshProgress(true);
			// Restarts paging at page 0 with an empty list, including after a -1 end-of-list
			// marker; loadingMore holds off LoadMore until that page has arrived.
			startsFrom = 0;
			loadingMore = true;
			suggestionList = new JSONArray();
			// The adapter now reads the empty array, so the list clears until the first page
			// arrives.
			adapter.notifyDataSetChanged();
			// start the task to get people you may know
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetPeopleYouMayKnowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new GetPeopleYouMayKnowTask().execute();
		}
	}

	/**
	 * Called from onScroll after the footer is shown and loadingMore is set; asks for the next
	 * page or, if the page index is -1 by then, hides the footer and clears loadingMore.
	 */
	public void LoadMore()
	{
		if (!CommonUtilities.isNetworkAvailable(getActivity().getApplicationContext()))
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity().getApplicationContext());
		else
		{
			if (startsFrom >= 0)
			{
				// Example: after pages 0 and 1 have loaded, startsFrom is 1 and this request asks
				// for page 2; the background task reads startsFrom when it runs.
				startsFrom++;
				// start the task to get people you may know
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new GetPeopleYouMayKnowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new GetPeopleYouMayKnowTask().execute();
			} else
			{
				loadingFooter.setVisibility(View.GONE);
				loadingMore = false;
			}
		}
	}

	/**
	 * background task for getting people you may know
	 */
	public class GetPeopleYouMayKnowTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Server reply for the page; stays null when the request or the user id parsing throws,
		 * which onPostExecute then reports with the generic error toast.
		 */
		JSONObject obj;

		@Override
		protected Void doInBackground(String... params)
		{
			ServerAccess sa = new ServerAccess();
			try
			{
				// The page index is read here on the background thread, so it is the value
				// startsFrom holds when the task runs.
				obj = sa.GetPeopleYouMayKnow(Integer.parseInt(userObject.getString("id")), startsFrom);
			} catch (Exception ex)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void success)
		{
			// Skips all view work when the fragment is no longer attached, since toasts and
			// getResources need the activity.
			if (isAdded())
			{
				try
				{
					// A non-numeric "Status" throws here and ends in the generic error toast.
					// Status "101" shows the network error and leaves startsFrom as it is.
					int status = Integer.parseInt(obj.getString("Status"));
					if (obj.getString("Status").equals("101"))
					{
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
					}
					else if (status == 1)
					{

						// On success the rows sit under "msg" as "suggestion_list".
						obj = obj.getJSONObject("msg");
						
						if (obj.has("suggestion_list"))
						{
							JSONArray objArray = obj.getJSONArray("suggestion_list");
							for (int i = 0; i < objArray.length(); i++)
							{
								// Each new row starts closed, so its action buttons are shown.
								objArray.getJSONObject(i).put("isOpen", false);
								suggestionList.put(objArray.get(i));
							}

							// An empty page ends paging: startsFrom -1 stops further LoadMore
							// requests. Example: a first page with two rows notifies the adapter,
							// and a later page with none sets -1 and leaves the list unchanged.
							if (objArray.length() <= 0)
								startsFrom = -1;
							else
								adapter.notifyDataSetChanged();
						}
						else
							startsFrom = -1;
					}
					else
					{
						// show the user the error message
						startsFrom = -1;
						// Any other status also ends paging and shows the server's message text.
						Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex)
				{
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
				}

				// Runs on success and on every error path, so the loaders, the footer and
				// loadingMore are always reset.
				showProgress(false);
				// Only Refresh shows the overlay, so it is faded out only when it is still
				// visible.
				if (viewRefreshLoading.getVisibility() == View.VISIBLE)
					showRefreshProgress(false);
				loadingFooter.setVisibility(View.GONE);
				loadingMore = false;
			}
		}

		/**
		 * Hides the full-screen loader if the task is cancelled before onPostExecute.
		 */
		@Override
		protected void onCancelled()
		{
			showProgress(false);
		}
	}

	/**
	 * Rounded-corner transformation built in onCreateView and applied to every profile image.
	 */
	Transformation transformation;

	/**
	 * The adapter for showing people you may know
	 */
	class MyListAdapter extends BaseAdapter
	{
		/**
		 * Context used only to inflate rows and to load images with Picasso; the items argument is
		 * not kept, and every method reads the fragment's suggestionList.
		 */
		private Context context;

		public MyListAdapter(Context context, JSONArray items)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return suggestionList.length();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null, after printing the stack trace, when the position is out of range or
			// the element is not an object.
			JSONObject jsonObject = null;
			try
			{
				jsonObject = suggestionList.getJSONObject(position);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// get the row for the ListView
			if (convertView == null)
			{
				// Rows are inflated only when no recycled view is offered; otherwise the recycled
				// row is rebound, so every visibility below is set explicitly in both branches.
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.layout_suggestion_row, null);
			}
			
			// loading the layout views
			View rl_UserInfo = (View) convertView.findViewById(R.id.rl_UserInfo);
			TextView txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
			
			TextView txtUserLocation = (TextView) convertView.findViewById(R.id.txtUserLocation);
			txtUserName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			txtUserLocation.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			
			ImageButton imgNotInvite = (ImageButton) convertView.findViewById(R.id.imgNotInvite);			
			ImageButton imgSwap = (ImageButton) convertView.findViewById(R.id.imgSwap);
			ImageButton imgInvited = (ImageButton) convertView.findViewById(R.id.imgInvited);
			
			ImageView imgUserImage = (ImageView) convertView.findViewById(R.id.imgUserImage);
			View bottomLine = convertView.findViewById(R.id.bottomLine);
			View space = convertView.findViewById(R.id.bottomSpace);
			
			try
			{
				// Getting the suggested user
				JSONObject obj = suggestionList.getJSONObject(position);

				// Setting the views for a user
				txtUserName.setText(obj.getString("name"));
				txtUserLocation.setText(obj.getString("country_name"));

				// An open row hides the remove and send buttons; tapping the row info toggles this
				// flag.
				if (obj.getBoolean("isOpen"))
				{
					imgNotInvite.setVisibility(View.GONE);				
					imgSwap.setVisibility(View.GONE);
				}
				else
				{
					imgNotInvite.setVisibility(View.VISIBLE);			
					imgSwap.setVisibility(View.VISIBLE);
				}
			
				// The invited button is hidden for every row.
				imgInvited.setVisibility(View.GONE);

				// Loading the profile image
				try
				{
					// Falls back to the default image path when "image_url" is empty or the text
					// "null"; the chosen path is appended to the web service URL. Example:
					// image_url "null" loads GetWebServiceURL() + getDefaultPathForNoImage.
					String imagePath = CommonUtilities.getDefaultPathForNoImage;
					if (obj.getString("image_url") != null && !obj.getString("image_url").equals("") && !obj.getString("image_url").equals("null"))
					{
						imagePath = obj.getString("image_url");
					}

					// The placeholder and the error image are the same drawable; the image is
					// fitted to the view and rounded by the shared transformation.
					Picasso.with(context).load(CommonUtilities.GetWebServiceURL() + imagePath).placeholder(R.drawable.no_image)
							.error(R.drawable.no_image).transform(transformation).fit().into(imgUserImage);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// show the bottom line and space only below the last row
			if (position == suggestionList.length() - 1)
			{
				// These spacing views appear only under the last row; with 4 rows, only position 3
				// shows them.
				bottomLine.setVisibility(View.VISIBLE);				
				space.setVisibility(View.VISIBLE);
			}
			else
			{
				bottomLine.setVisibility(View.GONE);
				space.setVisibility(View.GONE);
			}
			
			// toggle the extra actions for a user
			rl_UserInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						// Flips "isOpen" for the tapped row in place and redraws the list, so its
						// action buttons appear or vanish.
						if (suggestionList.getJSONObject(position).getBoolean("isOpen"))
						{							
								suggestionList.getJSONObject(position).put("isOpen", false);							
						}
						else
						{							
								suggestionList.getJSONObject(position).put("isOpen", true);							
						}
						adapter.notifyDataSetChanged();

					} catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
			});

			// remove the suggestion
			
			imgNotInvite.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Task parameters: index 0 is the suggested user's "id" and index 1 is the row
					// position as text; the task parses both back.
					String[] detail = new String[2];
					try
					{						
						if (!CommonUtilities.isNetworkAvailable(getActivity().getApplicationContext()))
							CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity().getApplicationContext());
						else
						{
							// The full-screen loader covers the list until the task's
							// onPostExecute hides it.
							showProgress(true);	
							String cardId = suggestionList.getJSONObject(position).getString("id");
							detail[0] = cardId;
							detail[1] = String.valueOf(position);
							// Uses plain execute(), unlike the page loads, which use the
							// thread-pool executor on newer platforms.
							new RemoveInviteRequestTask().execute(detail);
						}
					
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					
				}
			});
				
			// send the request to the user
			imgSwap.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					String[] detail = new String[2];
					try
					{						
						if (!CommonUtilities.isNetworkAvailable(getActivity().getApplicationContext()))
							CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity().getApplicationContext());
						else
						{
							showProgress(true);	
							
							String cardId = suggestionList.getJSONObject(position).getString("id");
							detail[0] = cardId;
							detail[1] = String.valueOf(position);
							// Same parameter layout as the remove button: the suggested user's id,
							// then the row position.
							new SendRequestTask().execute(detail);
						}
					
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
			
			
			return convertView;

		}

	}

	/**
	 * Returns a new array holding every element of jarray except the one at pos; [a, b, c] with
	 * pos 1 gives [a, c], and a pos outside the range copies all elements. An element that fails
	 * to read stops the copy, and the partial array is returned.
	 */
	public static JSONArray RemoveJSONArray(JSONArray jarray, int pos)
	{
		JSONArray Njarray = new JSONArray();
		try
		{
			for (int i = 0; i < jarray.length(); i++)
			{
				if (i != pos)
					Njarray.put(jarray.get(i));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return Njarray;
	}
	
	
	/**
	 * Sends a connection request to one suggested user and, when the server accepts it, removes
	 * that row from the list.
	 */
	public class SendRequestTask extends AsyncTask<String, Void, Boolean> 
	{
		ServerAccess sa;
		int position;
		JSONObject jsonObject;

		@Override
		protected Boolean doInBackground(String... params) 
		{
			
			sa = new ServerAccess();
			// Row position captured when the button was tapped; after the reply, the row at that
			// index is removed.
			position = Integer.parseInt(params[1]);

			try 
			{
				// Sends the user's id, the suggested user's id and the user's "default_card_id";
				// any failure leaves jsonObject null, which onPostExecute reports with the generic
				// error toast.
				jsonObject = sa.SendConnectionRequest(Integer.parseInt(userObject.getString("id")), Integer.valueOf(params[0]), Integer.parseInt(userObject.getString("default_card_id")));								
			} 
			catch (Exception ex) 
			{
			}
			// The result is always false and onPostExecute does not use it; the outcome is read
			// from jsonObject.
			return false;
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(final Boolean success) 
		{
			// Nothing is shown or changed if the fragment has been detached in the meantime.
			if(!isAdded())
				return;
			try 
			{
				int status = Integer.parseInt(jsonObject.getString("Status"));
				if (jsonObject.getString("Status").equals("101")) 
				{
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				} 
				else if (status == 1) 
				{
					// show the user the server message
					Toast.makeText(getActivity().getApplicationContext(),
							jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
					
					// JSONArray.remove was added in API level 19; the NewApi suppression on this
					// method silences lint for it.
					suggestionList.remove(position);					
					adapter.notifyDataSetChanged();
				} 
				else 
				{
					// show the user the error message
					Toast.makeText(getActivity().getApplicationContext(),
							jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) 
			{
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}

			// hide the loader
			showProgress(false);
			
		}

		@Override
		protected void onCancelled() 
		{

		}
	}
	
	
	/**
	 * Asks the server to drop one suggestion and, when it succeeds, removes that row from the
	 * list; the flow matches SendRequestTask apart from the server call.
	 */
	public class RemoveInviteRequestTask extends AsyncTask<String, Void, Boolean>
	{
		ServerAccess sa;
		int position;
		JSONObject jsonObject;

		@Override
		protected Boolean doInBackground(String... params)
		{
			
			sa = new ServerAccess();
			position = Integer.parseInt(params[1]);

			try 
			{
				// Sends only the user's id and the suggested user's id.
				jsonObject = sa.RemoveSuggestionRequest(Integer.parseInt(userObject.getString("id")), Integer.valueOf(params[0]));								
			} 
			catch (Exception ex) 
			{
			}
			return false;
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(final Boolean success) 
		{
			if(!isAdded())
				return;
			try 
			{
				int status = Integer.parseInt(jsonObject.getString("Status"));
				if (jsonObject.getString("Status").equals("101")) 
				{
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				} 
				else if (status == 1) 
				{
					// show the user the server message
					Toast.makeText(getActivity().getApplicationContext(),
							jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
					
					// Removes by the row index captured at tap time; removing position 2 of [a, b,
					// c, d] leaves [a, b, d].
					suggestionList.remove(position);				
					adapter.notifyDataSetChanged();
				} 
				else 
				{
					// show the user the error message
					Toast.makeText(getActivity().getApplicationContext(),
							jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) 
			{
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}

			// hide the loader
			showProgress(false);
			
		}

		@Override
		protected void onCancelled()
		{
			
		}
	}
}
