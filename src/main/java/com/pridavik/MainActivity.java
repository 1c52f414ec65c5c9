/*
 * Shows a privacy-consent screen on launch and forwards to AppActivity once the user has agreed.
 * onCreate wires the agree and decline buttons, builds the consent text with initTxt, then skips
 * straight to AppActivity if the "agree" preference already holds "1". Tapping either red link in
 * that text calls ShowDialog, which opens a full-width dialog and passes its content view to
 * getData. getData fetches the document on a background thread and posts the formatted text back
 * through the main-thread handler.
 */
package com.pridavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.pridavik.xnafxd.R;
import com.meituan.android.walle.WalleChannelReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {
	/**
	 * Name of the preferences file holding the single "agree" key; onCreate reads it and the agree
	 * button writes it, so both must use this same name.
	 */
	String PREFS_NAME = "user_argee";
    /**
     * Both base URLs get "?channel=" plus the build channel appended when a link is tapped; they
     * hold the same value, so both links load the same address.
     */
    String argeementUrl = "http://api.privacy-host.example/site/privacy";
    String privaceUrl = "http://api.privacy-host.example/site/privacy";
    /**
     * getData's worker thread posts to this handler to get text onto txt_content, because views
     * may only be touched on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()); // 绑定主线程消息队列

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences sharedPreferences= getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		setContentView(R.layout.activity_main2);
		final Button btnCancel = findViewById(R.id.btn_unagree);
		final Button btnOk = findViewById(R.id.btn_agree);

        btnCancel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
			   // Declining ends the whole process, not just this activity, and nothing is saved,
			   // so the prompt appears again on the next launch.
			   System.exit(0);
           }
        });

		btnOk.setOnClickListener(new View.OnClickListener() {
             public void onClick(final View view) {

				 // Scales the button from full size to 80% about its own centre over 100 ms; the
				 // overshoot interpolator makes it dip past that before settling.
				 ScaleAnimation animation = new ScaleAnimation(1,0.8f,1,0.8f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				 animation.setDuration(100);
				 animation.setInterpolator( new OvershootInterpolator());
				 animation.setAnimationListener(new Animation.AnimationListener() {
					 @Override
					 public void onAnimationStart(Animation animation) {
					 }
					 @Override
					 public void onAnimationEnd(Animation animation) {
					 	 //同意

						 SharedPreferences.Editor editor = sharedPreferences.edit();
						 // commit() writes synchronously, so the value is stored before
						 // AppActivity starts and the startup check in onCreate will find it next
						 // time.
						 editor.putString("agree", "1");
						 editor.commit();
						 //跳转到 AppActivity
						 Intent intent = new Intent(MainActivity.this, AppActivity.class);
						 startActivity(intent);
						 // Finishing removes the consent screen, so Back from AppActivity does not
						 // return to it.
						 finish();

					 }

					 @Override
					 public void onAnimationRepeat(Animation animation) {
					 }
				 });
				 btnOk.startAnimation(animation);


             }
		});

		// 文字的处理
		initTxt();
		// Runs after the layout and listeners are set up; any value other than "1", including the
		// empty default when the key is missing, keeps the consent screen showing.
		String agreed = sharedPreferences.getString("agree", "");
		if (agreed.equals("1")) {
			startActivity(new Intent(this, AppActivity.class));
            MainActivity.this.finish();
		}

	}


	/**
	 * Builds the consent sentence from five pieces appended in order: plain intro, red clickable
	 * user-agreement link, plain joining word, red clickable privacy link, plain closing text.
	 */
	private void initTxt() {
		final TextView txtPrivacy=findViewById(R.id.txt_privacy);
        SpannableStringBuilder spannable = new SpannableStringBuilder();

		//隐私政策说明
		String strKey = getString(R.string.privacy_content);
		SpannableString  strSpan0=new SpannableString(strKey);
		StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
		strSpan0.setSpan(styleSpan,0,strSpan0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append(strSpan0);


		//用户协议
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping opens the dialog titled privacy_user_title and loads argeementUrl with
                // the channel appended, e.g. a channel "x" gives "...privacy?channel=x".
                String channel = WalleChannelReader.getChannel(getApplicationContext());
                String tagUrl = argeementUrl + "?channel=" + channel;
                ShowDialog(R.string.privacy_user_title, tagUrl);
            }
        };
        strKey = getString(R.string.privacy_user);
		SpannableString  strSpan=new SpannableString(getString(R.string.privacy_user));
		ForegroundColorSpan  highLightSpan1=new ForegroundColorSpan(Color.parseColor("#ff0000"));
        // The range uses the length of the same string resource the span was built from, so the
        // click and the colour cover the whole link text.
        strSpan.setSpan(clickableSpan1,0,strKey.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        strSpan.setSpan(highLightSpan1,0,strKey.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append(strSpan);


		// 和
		SpannableString  strSpan1=new SpannableString(getString(R.string.and));
		StyleSpan styleSpan1 = new StyleSpan(Typeface.NORMAL);
		strSpan1.setSpan(styleSpan1,0,strSpan1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append(strSpan1);


		// 隐私政策
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String channel = WalleChannelReader.getChannel(getApplicationContext());
                String tagUrl = privaceUrl + "?channel=" + channel;
                ShowDialog(R.string.privacy_user_title2, tagUrl);
            }
        };
		String strKey3 = getString(R.string.privacy_2);
		ForegroundColorSpan  highLightSpan2=new ForegroundColorSpan(Color.parseColor("#ff0000"));
		SpannableString   strSpan2=new SpannableString(getString(R.string.privacy_2));
        strSpan2.setSpan(highLightSpan2,0,strKey3.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        strSpan2.setSpan(clickableSpan2,0, strKey3.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append(strSpan2);


		// 结尾说明文字
		SpannableString  strSpan3=new SpannableString(getString(R.string.argee_txt));
		StyleSpan styleSpan3 = new StyleSpan(Typeface.NORMAL);
		strSpan3.setSpan(styleSpan3,0,strSpan3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append(strSpan3);

		txtPrivacy.setText(spannable);

        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        txtPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		txtPrivacy.setLinkTextColor(Color.parseColor("#ff0000"));
	}

	/**
	 * Inflates the custom layout, sets the title from the given string id and shows the dialog
	 * with a close button that only dismisses it, then starts loading url; the content stays empty
	 * until getData posts its result.
	 */
	private void ShowDialog(int strId, final String url){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.standard_dialog_style);

        View v = getLayoutInflater().inflate(R.layout.custom_dialog_layout, null);
		final TextView txt_content = v.findViewById(R.id.txt_content);
		final Button btnOK = v.findViewById(R.id.btn_close);

        TextView txt_title = v.findViewById(R.id.txt_title);
        txt_title.setText(getString(strId));

		builder.setView(v);
        final AlertDialog dialog = builder.create();

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

		// Copies the dialog's current window attributes and changes only the width, so the dialog
		// spans the screen while keeping its style's other settings.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(dialog.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);


        getData(url, txt_content);

	}


	/**
	 * Each call starts a new thread that issues a GET, reads the whole body and posts the
	 * formatted text to the main thread.
	 */
	private void getData(final String tagUrl, final TextView txt_content) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(tagUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");

					final int responseCode = connection.getResponseCode();

					// Only 200 and 304 bodies are read; other codes leave the content empty, and
					// an exception is printed, skips disconnect and also leaves it unchanged.
					if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
						InputStream inputStream = connection.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder response = new StringBuilder();
						String line;

						while ((line = reader.readLine()) != null) {
							response.append(line).append("\n");
						}
						// Each line gets a "\n" appended, and each two-character backslash-n
						// sequence in the body is turned into a real line break.
						final String  response2 = response.toString().replace("\\n", "\n");
						reader.close();
						inputStream.close();

                        handler.post(new Runnable() {
                             @Override
                             public void run() {


                             	 SpannableStringBuilder spannable = new SpannableStringBuilder();
								int pos = response2.indexOf("|||");
								 // pos > 0 needs at least one character before the first "|||"; a
								 // body without "|||", or starting with it, is shown as plain
								 // text.
								 if (pos > 0) {
									 // Example: "Intro|||[[Title]]|||Body" splits into "Intro" and
									 // "Title]]|||Body"; the second piece is split again into
									 // "Title" (bold, orange) and "Body" (normal).
									 String[] arr = response2.split("\\|\\|\\|\\[\\[");
									 for (int i = 0; i < arr.length; i++) {
										 String subStr = arr[i];
										 // 第一个分隔符前面的文字使用统一的字体
										 if (i == 0) {
											 SpannableString strSpan0 = new SpannableString(subStr);
											 StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
											 strSpan0.setSpan(styleSpan, 0, strSpan0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											 spannable.append(strSpan0);
										 }
										 else {
											 String[] arr2 = subStr.split("\\]\\]\\|\\|\\|");
											 // Pieces that don't give exactly two parts are
											 // dropped; since split discards trailing empty
											 // strings, a section with nothing after "]]|||"
											 // yields one part and is skipped too.
											 if (arr2.length == 2) {
												 SpannableString span0 = new SpannableString(arr2[0]);
												 SpannableString span1 = new SpannableString(arr2[1]);

												 span0.setSpan(new ForegroundColorSpan(Color.rgb(218, 106, 6)), 0, arr2[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 标题颜色
												 span0.setSpan(new StyleSpan( Typeface.BOLD), 0, arr2[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 加粗
												 span1.setSpan(new StyleSpan( Typeface.NORMAL), 0, arr2[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 常规

												 spannable.append(span0);
												 spannable.append(span1);
											 }
										 }
									 }
									 txt_content.setText(spannable);
								 }
								 else {
									 txt_content.setText(response2);
								 }
							 }
						});
					}
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


}
