/*
 * Settings screen that edits a Config taken from its arguments bundle. createInstance stores the
 * download manager's Config there. onCreateView reads it back, then builds one checkbox per
 * distinct network type and sets up the notification radio group. Each user change is written
 * straight into that Config object. Nothing here saves it to disk.
 */
package cx.ath.hmhr.mobvideo.config;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import cx.ath.hmhr.mobvideo.R;
import cx.ath.hmhr.mobvideo.download.DownloadManager;
import cx.ath.hmhr.mobvideo.networkState.NetworkState;

import java.util.HashSet;

public class ConfigFragment extends Fragment
{
	public static ConfigFragment createInstance(DownloadManager downloadManager)
	{
		ConfigFragment instance = new ConfigFragment();
		Bundle args = new Bundle();
		// The Config goes into the bundle through Serializable under KEY_CONFIG, and
		// loadFromBundle reads it back with the same key.
		args.putSerializable(KEY_CONFIG, downloadManager.getConfig());
		instance.setArguments(args);
		return instance;
	}

	public static final String	KEY_CONFIG	= "downloadManager";

	private NetworkState		networkState	= null;
	private Config				config			= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Must run before the setup calls, because both of them dereference config. Arguments must
		// come from createInstance, or config ends up null.
		loadFromBundle(getArguments());

		View rootView = inflater.inflate(R.layout.fragment_config, container, false);

		networkState = new NetworkState(getActivity());

		setupNetworkCheckbox(rootView);
		setupNotificationType(rootView);

		return rootView;
	}

	private void setupNetworkCheckbox(View rootView)
	{
		LinearLayout checkboxLinear = (LinearLayout) rootView.findViewById(R.id.networkListLinear);
		NetworkInfo[] infoList = networkState.getAllNetworkInfo();
		// Several NetworkInfo entries can share one type, for example two mobile networks. This
		// set makes sure each type gets only one checkbox.
		HashSet<Integer> alreadyList = new HashSet<Integer>();
		for (NetworkInfo info : infoList)
		{
			CheckBox checkBox = new CheckBox(rootView.getContext());
			int type = info.getType();
			if (alreadyList.contains(type) == false)
			{
				Boolean isEnable = config.useNetworkList.get(type);
				// A type that is missing from the map, such as one that was not present on first
				// run, gets the first-run default (allowed only for Wi-Fi), and that default is
				// written into config.
				if (isEnable == null)
				{
					isEnable = (type == ConnectivityManager.TYPE_WIFI);
					config.useNetworkList.put(type, isEnable);
				}

				checkBox.setText(info.getTypeName());
				checkBox.setChecked(isEnable);
				// The tag carries the network type, which the click listener reads back as the map
				// key.
				checkBox.setTag(type);
				setupCheckbox(checkBox);

				checkboxLinear.addView(checkBox);
				alreadyList.add(type);
			}
		}
	}

	private void setupNotificationType(View rootView)
	{
		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.notificationTypeGroup);

		switch (config.notificationType)
		{
		case None:
			radioGroup.check(R.id.notificationTypeNone);
			break;
		case Individual:
			radioGroup.check(R.id.notificationTypeIndividual);
			break;
		case All:
			radioGroup.check(R.id.notificationTypeAll);
			break;

		default:
			// Falls back to Individual, the same as the Config constructor's default.
			radioGroup.check(R.id.notificationTypeIndividual);
			break;
		}

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Any other id leaves notificationType unchanged.
				switch (checkedId)
				{
				case R.id.notificationTypeNone:
					config.notificationType = Config.NotificationType.None;
					break;
				case R.id.notificationTypeIndividual:
					config.notificationType = Config.NotificationType.Individual;
					break;
				case R.id.notificationTypeAll:
					config.notificationType = Config.NotificationType.All;
					break;
				}
			}
		});
	}

	private void loadFromBundle(Bundle bundle)
	{
		config = (Config) bundle.getSerializable(KEY_CONFIG);
	}

	private void setupCheckbox(CheckBox checkBox)
	{
		checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckBox clicked = (CheckBox) v;
				int key = (Integer) clicked.getTag();
				// When onClick fires, isChecked already shows the toggled state, so the map stores
				// the new value.
				config.useNetworkList.put(key, clicked.isChecked());
			}
		});
	}
}
