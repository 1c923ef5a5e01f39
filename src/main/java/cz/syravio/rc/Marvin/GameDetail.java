/*
 * Shows one game's detail page, fetched over HTTP from the URI this activity was started with, and
 * lets the user download one of its archives. onCreate sets up the layout and calls doRequest.
 * onResponseReceived scrapes the HTML with regular expressions for the title, description, archive
 * links and image links, adds one button per archive, and starts loading images. A failed request
 * shows a dialog whose Retry repeats doRequest and whose Cancel finishes the activity. A download
 * click saves the file under the Marvin folder on external storage and finishes with RESULT_OK,
 * carrying the saved file name as the result intent's action.
 */
package cz.syravio.rc.Marvin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

public class GameDetail extends Activity implements AsyncResponseListener,
		DialogInterface.OnClickListener, View.OnClickListener
{
	GoogleAnalyticsTracker tracker;

	TextView titleView, descView;
	LinearLayout root, imgRoot;

	/**
	 * game is filled from the page title and used for tracking, the search query and
	 * setLastGameName; gameUri is both the request target and the credit link.
	 */
	public String game, gameUri;

	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Registers with DebugInfo before anything can fail; crashHandler is already set
			// because field initializers run before onCreate.
			DebugInfo.ctx = this;
			DebugInfo.crashHandler = crashHandler;
			tracker = GoogleAnalyticsTracker.getInstance();

			// Every occurrence of that encoded sequence after an '=' is reduced to a plain '='
			// before the URI is tracked and requested.
			gameUri = getIntent().getData().toString().replace("=%5E%24", "=");
			tracker.trackPageView(Uri.parse(gameUri).getPath());
			if (gameUri.toLowerCase().startsWith("http://"))
			{
				setContentView(R.layout.gamedetail);
				root = (LinearLayout) findViewById(R.id.gd_rootView);
				imgRoot = (LinearLayout) findViewById(R.id.imgLayout);
				titleView = (TextView) findViewById(R.id.TextView01);
				descView = (TextView) findViewById(R.id.TextView02);
				titleView.setText(getString(R.string.loading));
				descView.setText("");
				doRequest();
			}
		}
		catch (Exception ex)
		{
			DebugInfo.err("Error showing WOS game detail", ex);
		}
	}

	public void onResponseReceived(String response)
	{
		try
		{
			// ERR and SRVERR show a Retry/Cancel dialog handled by this activity; CANCEL closes
			// it.
			boolean err = (response == "ERR") | (response == "SRVERR");
			if (err)
				Err(getString(R.string.netErr), this);
			else if (response == "CANCEL")
				finish();
			else
			{
				Pattern p = Pattern
						.compile("\"Get direct link to this entry\">[^<]+</A>");
				Matcher m = p.matcher(response);
				// A page without the title link is treated like a network error, so the user can
				// retry.
				if (!m.find())
					Err(getString(R.string.netErr), this);
				else
				{
					String link = m.group();
					// The entry name is cut from the matched link text, dropping the closing </A>,
					// and then stripped of tags.
					game = TableParser.stripHTML(link.substring(32,
							link.length() - 4));
					tracker.trackPageView("/WOS_GameDetail/" + game);
					titleView.setText(game);
					// TableParser starts reading description text just after the title link.
					String desc = new TableParser(response, m.end()).getText()
							+ "\n";

					// Quotes are trimmed to give fullPath; name is the part after the last slash,
					// and ndx keeps page order for the later sort.
					p = Pattern.compile("\"/pub/sinclair/[a-z/A-Z()0-9\\[\\]\\+_\\- ]+\\.(tzx|z80|tap)\\.zip\"");
					m = p.matcher(response);
					// Cleared so the list holds only this response's archives.
					dlst.clear();
					int ndx = 0;
					while (m.find())
					{
						link = m.group();
						String name = link.substring(
								link.lastIndexOf('/') + 1, link.length() - 1);
						dlst.add(new Ddesc(
								link.substring(1, link.length() - 1), name,
								ndx++));
					}
					if (dlst.size() == 0)
						desc = desc + getString(R.string.downloadNA);
					descView.setText(desc);

					// Sort puts .tap.zip first, then .z80.zip, then the rest, keeping page order
					// within each group while there are fewer than 100 links.
					Collections.sort(dlst);

					for (int i = 0; i < dlst.size(); i++)
					{
						Ddesc d = dlst.get(i);
						Button b = new Button(this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(10, 10, 10, 10);
						b.setLayoutParams(params);
						b.setText(getString(R.string.download) + " " + d.name);
						// The Ddesc tag is what onClick(View) downloads.
						b.setTag(d);
						b.setOnClickListener(this);
						root.addView(b);
					}
					// With no archives, a single button with a null tag offers a web search;
					// onClick(View) tells it apart by that null tag.
					if (dlst.size() == 0)
					{
						Button b = new Button(this);
						b.setText(getString(R.string.findOnGoogle));
						b.setTag(null);
						b.setOnClickListener(this);
						root.addView(b);
					}

					p = Pattern
							.compile("\"pics/inlays/[a-z/A-Z()0-9\\[\\]\\+_\\- ]+\\.jpg\"");
					m = p.matcher(response);

					while (m.find())
					{
						String img = m.group();
						img = img.substring(1, img.length() - 1);
						// Inlay paths lack a leading slash, unlike screen paths, so one is added
						// before addImg prefixes the host.
						addImg("/" + img);
					}

					p = Pattern
							.compile("\"/showscreen\\.cgi\\?screen\\=screens[a-z/A-Z()0-9\\[\\]\\+_\\- ]+\\.gif\"");
					m = p.matcher(response);

					while (m.find())
					{
						String img = m.group();
						img = img.substring(1, img.length() - 1);
						addImg(img);
					}

					TextView creditView = new TextView(this);
					creditView.setGravity(Gravity.CENTER_HORIZONTAL);
					creditView.setTextColor(Color.rgb(96, 96, 144));
					creditView.setPadding(5, 5, 5, 5);
					creditView.setText(getString(R.string.dataByWos));
					creditView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(gameUri)));
						}
					});
					root.addView(creditView);

					// Only the first image request starts here; imgDownload chains the rest.
					if (images.size() > 0)
						getNextImage();
				}
			}
		}
		catch (Exception ex)
		{
			DebugInfo.err("Error parsing WOS response", ex);
		}
	}

	/**
	 * images holds ImageViews in page order; imgCnt is the index of the one currently being
	 * fetched.
	 */
	ArrayList<ImageView> images = new ArrayList<ImageView>();
	int imgCnt = 0;

	/**
	 * The absolute URL is kept as the view's tag so getNextImage can request it later.
	 */
	void addImg(String url)
	{
		ImageView image = new ImageView(this);
		image.setTag("http://www.worldofspectrum.org" + url);
		image.setPadding(6, 6, 6, 6);
		imgRoot.addView(image);
		images.add(image);
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by the which argument.
	 */
	void Err(String message, DialogInterface.OnClickListener listener)
	{
		AlertDialog dlg = new AlertDialog.Builder(this).setIcon(
				android.R.drawable.ic_dialog_alert).setTitle(
				getString(R.string.error)).setPositiveButton(
				getString(R.string.retry), listener).setNegativeButton(
				getString(R.string.cancel), listener).create();
		dlg.setMessage(message);
		dlg.show();
	}

	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
				doRequest();
			else
				finish();
		}
		catch (Exception ex)
		{
			DebugInfo.err("Error making web request", ex);
		}
	}

	void doRequest()
	{
		AsyncWebClient.sendRequestDlg(new HttpGet(gameUri), this, this,
				getString(R.string.accessingWos), R.drawable.wos);
	}

	/**
	 * Sort key for an archive: its page position, lowered by 1000 for TAP.ZIP and by 100 for
	 * Z80.ZIP. Example: tzx.zip at 0, z80.zip at 1 and tap.zip at 2 become 0, -99 and -998, so the
	 * tap archive sorts first.
	 */
	class Ddesc implements Comparable<Ddesc>
	{
		String fullPath, name;
		Integer index;

		Ddesc(String fullPath, String name, int origIndex)
		{
			this.fullPath = fullPath;
			this.name = name;
			this.index = origIndex;
			if (name.toUpperCase().endsWith("TAP.ZIP"))
				this.index -= 1000;
			if (name.toUpperCase().endsWith("Z80.ZIP"))
				this.index -= 100;
			if (name.toUpperCase().endsWith(".Z80"))
				this.index -= 100;
		}

		public int compareTo(Ddesc another)
		{
			return index.compareTo(another.index);
		}
	}

	class Ddlist extends ArrayList<Ddesc>
	{
		private static final long serialVersionUID = 1L;
	}

	Ddlist dlst = new Ddlist();

	public void onClick(View v)
	{
		try
		{
			if (v.getTag() == null)
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.google.com/search?q="
								+ URLEncoder.encode(game
										+ " zx-spectrum rom download z80",
										"utf-8"))));
			else
			{
				final Ddesc file = (Ddesc) v.getTag();
				String url = "http://www.worldofspectrum.org" + file.fullPath;
				tracker.trackPageView("/WOS_Download/" + file.name);
				// The archive keeps its own name in the Marvin folder; on save, the game name is
				// recorded and the file name is returned as the result intent's action.
				AsyncWebClient
						.saveFile(
								Uri.parse(url),
								Environment.getExternalStorageDirectory()
										.getPath()
										+ "/Marvin/",
								file.name,
								this,
								R.drawable.wos,
								new AsyncWebClient.ISaveFileListener()
								{
									public void onFileSaved(String fileName)
									{
										ZxLib.setLastGameName(game);
										setResult(Activity.RESULT_OK, (new Intent())
												.setAction(fileName));
										finish();
									}
								});
			}
		}
		catch (Exception ex)
		{
			DebugInfo.err("Error processing download click", ex);
		}
	}

	void savedFile(String name)
	{
	}

	// Loading images one by one
	void getNextImage()
	{
		// Stops the chain once every image has had a request.
		if (imgCnt < images.size())
			AsyncWebClient.sendRequest(new HttpGet(images.get(imgCnt).getTag()
					.toString()), imgDownload);
	}

	/**
	 * Turns each response string back into bytes and decodes it as a bitmap for images[imgCnt].
	 */
	AsyncResponseListener imgDownload = new AsyncResponseListener()
	{
		public void onResponseReceived(String response)
		{
			if ((response != "SRVERR") && (response != "ERR"))
				try
				{
					ByteArrayOutputStream ms = new ByteArrayOutputStream(
							response.length());
					// ISO-8859-1 writes each char below 256 as one byte, so this recovers the
					// bytes when the response string holds one char per byte.
					OutputStreamWriter osw = new OutputStreamWriter(ms, Charset
							.forName("ISO-8859-1"));
					osw.write(response);
					osw.close();
					ByteArrayInputStream is = new ByteArrayInputStream(ms
							.toByteArray());
					Bitmap bmp = BitmapFactory.decodeStream(is);
					images.get(imgCnt).setImageBitmap(bmp);
					ms.close();
					is.close();
				}
				catch (Exception ex)
				{
					DebugInfo.msg("Error loading WOS image: " + ex.getMessage());
				}
			// Advances even after a failure, so one bad image does not stop the rest.
			imgCnt++;
			getNextImage();
		}
	};

	CrashHandler crashHandler = new CrashHandler(this);
}
