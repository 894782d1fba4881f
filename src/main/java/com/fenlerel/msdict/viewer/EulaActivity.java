/*
 * Shows the licence agreement in a publisher-specific style and, once it is accepted, forwards to
 * the screen chosen by the launching intent's action. Acceptance is stored as the int "eula" in
 * this activity's private preferences; if it is already set, onCreate forwards at once. The accept
 * button's enabled state follows the checkbox, and its click also checks the box before saving.
 * The lower-cased publisher name selects the theme, button background and logo, with unknown names
 * getting the "other" resources and a hidden publisher row.
 */
package com.fenlerel.msdict.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.util.AdUtils;

public class EulaActivity extends AppCompatActivity
{

	private TextView titleView;
	private TextView eulaText;
	private CheckBox acceptCheckBox;
	private Button acceptButton;
	private ProgressDialog progressDialog;
	private RelativeLayout publisherLayout;
	private ImageView publisherImage;

	/**
	 * Runs in onCreate before setContentView, so the chosen style affects the inflated layout;
	 * applyStyle with true overrides attributes already set.
	 */
	private void applyEulaTheme()
	{
		switch (MSDictApp.getPublisher(this).toLowerCase())
		{
		case "collins":
			getTheme().applyStyle(
				R.style.EulaCollins, true);
			break;
		case "catalana":
			getTheme().applyStyle(
				R.style.EulaCatalana, true);
			break;
		case "elsevier":
			getTheme().applyStyle(
				R.style.EulaElsevier, true);
			break;
		case "houghtonmifflinharcourt":
			getTheme().applyStyle(
				R.style.EulaHmh, true);
			break;
		case "lippincott":
			getTheme().applyStyle(
				R.style.EulaLippincott, true);
			break;
		case "mcgrawhill":
			getTheme().applyStyle(
				R.style.EulaMcGrawHill, true);
			break;
		case "oxford":
			getTheme().applyStyle(
				R.style.EulaOxford, true);
			break;
		case "vox":
			getTheme().applyStyle(
				R.style.EulaVox, true);
			break;
		case "webster":
			getTheme().applyStyle(
				R.style.EulaWebster, true);
			break;
		case "wordnet":
			getTheme().applyStyle(
				R.style.EulaWordnet, true);
			break;
		default:
			getTheme().applyStyle(
				R.style.EulaOther, true);
			break;
		}
	}

	/**
	 * Defaults to 0 when nothing is stored, which isEulaAccepted reads as not accepted; any
	 * nonzero value means accepted.
	 */
	private int getEulaAccepted()
	{
		return getPreferences(Context.MODE_PRIVATE).getInt("eula", 0);
	}

	private boolean isEulaAccepted()
	{
		return getEulaAccepted() != 0;
	}

	/**
	 * Disables the button and shows a non-cancelable progress dialog until the activity finishes;
	 * onDestroy dismisses it.
	 */
	private void openNextScreen()
	{
		acceptButton.setEnabled(false);
		progressDialog = new ProgressDialog(EulaActivity.this,
			R.style.TransparentProgress);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		progressDialog.show();

		Class<?> clazz = MainActivity.class;
		String action = getIntent().getAction();
		// CAM goes to OcrCaptureActivity, MIC to SpeechSearchActivity, and every other action,
		// including none, to MainActivity.
		if (action != null)
		{
			if (action.equals("DICT"))
			{
				clazz = MainActivity.class;
			}
			else if (action.equals("WIDGET"))
			{
				clazz = MainActivity.class;
			}
			else if (action.equals("CAM"))
			{
				clazz = OcrCaptureActivity.class;
			}
			else if (action.equals("MIC"))
			{
				clazz = SpeechSearchActivity.class;
			}
			else if (action.equals("ACTION_LOCATE"))
			{
				clazz = MainActivity.class;
			}
		}
		// The launching action is carried over to the target and may be null.
		Intent intent = new Intent(action, null, this, clazz);
		// When ads are not removed, the target receives the REMOVE_ADS action instead of the
		// launching action.
		if (!AdUtils.isAdFree(this))
		{
			intent.setAction("com.fenlerel.msdict.intent.action.REMOVE_ADS");
		}
		startActivity(intent);
		// Finishing keeps Back from returning to the agreement.
		finish();
	}

	private void setupAcceptButton()
	{
		switch (MSDictApp.getPublisher(this).toLowerCase())
		{
		case "collins":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_collins);
			break;
		case "catalana":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_catalana);
			break;
		case "elsevier":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_elsevier);
			break;
		case "houghtonmifflinharcourt":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_hmh);
			break;
		case "lippincott":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_lippincott);
			break;
		case "mcgrawhill":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_mcgrawhill);
			break;
		case "oxford":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_oxford);
			break;
		case "vox":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_vox);
			break;
		case "webster":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_webster);
			break;
		case "wordnet":
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_wordnet);
			break;
		default:
			acceptButton.setBackgroundResource(R.drawable.selector_eula_accept_other);
			break;
		}
		// The click is ignored unless the box is checked; apply writes the preference in the
		// background before the next screen opens.
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (acceptCheckBox.isChecked())
				{
					SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					editor.putInt("eula", 1);
					editor.apply();

					openNextScreen();
				}
			}
		});
	}

	private void setupCheckBoxListener()
	{
		acceptCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
			{
				// The accept button is enabled only while the box is checked.
				acceptButton.setEnabled(isChecked);
			}
		});
	}

	private void showEulaText()
	{
		String htmlText = getString(R.string.eula);
		eulaText.setText(Html.fromHtml(htmlText));
		// The agreement text is HTML; LinkMovementMethod makes its links clickable.
		eulaText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public boolean isMultiPane()
	{
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		applyEulaTheme();
		getWindow().getDecorView().setBackgroundResource(android.R.color.white);
		setContentView(R.layout.activity_eula);

		titleView = (TextView) findViewById(R.id.textDictName);
		publisherLayout = (RelativeLayout) findViewById(R.id.relativeBy);
		publisherImage = (ImageView) findViewById(R.id.imagePublisher);
		eulaText = (TextView) findViewById(R.id.textEula);
		acceptCheckBox = (CheckBox) findViewById(R.id.checkAccept);
		acceptButton = (Button) findViewById(R.id.buttonAccept);

		String newTitleText = "the " + getString(R.string.app_full_name);
		titleView.setText(newTitleText);

		showEulaText();
		setupCheckBoxListener();
		setupAcceptButton();

		// Lock portrait orientation on single-pane layouts
		if (savedInstanceState == null)
		{
			if (!isMultiPane())
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// Runs after the views are found because openNextScreen uses acceptButton.
		if (isEulaAccepted())
		{
			openNextScreen();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving its window when the activity
		// finishes.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (publisherImage != null)
		{
			// The logo is set on every resume because onStop clears it; for the default case the
			// whole publisher row is also hidden.
			switch (MSDictApp.getPublisher(this).toLowerCase())
			{
			case "collins":
				publisherImage.setImageResource(R.drawable.redesign_eula_collins);
				break;
			case "catalana":
				publisherImage.setImageResource(R.drawable.redesign_eula_catalana);
				break;
			case "elsevier":
				publisherImage.setImageResource(R.drawable.redesign_eula_elsevier);
				break;
			case "houghtonmifflinharcourt":
				publisherImage.setImageResource(R.drawable.redesign_eula_hmh);
				break;
			case "lippincott":
				publisherImage.setImageResource(R.drawable.redesign_eula_lippincott);
				break;
			case "mcgrawhill":
				publisherImage.setImageResource(R.drawable.redesign_eula_mcgrawhill);
				break;
			case "oxford":
				publisherImage.setImageResource(R.drawable.redesign_eula_oxford);
				break;
			case "vox":
				publisherImage.setImageResource(R.drawable.redesign_eula_vox);
				break;
			case "webster":
				publisherImage.setImageResource(R.drawable.redesign_eula_webster);
				break;
			case "wordnet":
				publisherImage.setImageResource(R.drawable.redesign_eula_wordnet);
				break;
			default:
				publisherImage.setImageResource(R.drawable.redesign_eula_other);
				publisherLayout.setVisibility(View.GONE);
				break;
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (publisherImage != null)
		{
			// Drops the logo bitmap while the activity is not visible; onResume sets it again.
			publisherImage.setImageBitmap(null);
		}
	}
}
