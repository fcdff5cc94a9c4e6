/*
 * Shows one help tutorial: a heading and a WebView page loaded from the app assets, both taken
 * from the fragment arguments, plus a back button. onAttach captures the host activity as a
 * HelpFragment.HelpListener, and the button either opens PDFViewActivity on a report when an
 * sdPath argument is present or passes the key argument back to that listener.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valvotec.util.Common;

public class TutorialFragment extends Common
{
	/**
	 * Host activity as listener; stays null when the activity does not implement
	 * HelpFragment.HelpListener, because the failed cast is caught.
	 */
	HelpFragment.HelpListener click;
	String title="",key="",sdPath="",uriPath="";
	View view=null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try
		{
			click = (HelpFragment.HelpListener) activity;
		}
		catch(Exception e)
		{

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		view=inflater.inflate(R.layout.tutorial,container,false);
		Bundle data=getArguments();
		key=data.getString("KEY");
		title=data.getString("TITLE");
		sdPath=data.getString("sdPath");
		uriPath=data.getString("uriPath");
		((TextView)view.findViewById(R.id.headingstut)).setText(title);
		WebView web=(WebView)view.findViewById(R.id.webhtml);
		web.loadUrl("file:///android_asset/" + title.replaceAll(" ", "_") + ".html");
		Button back=(Button)view.findViewById(R.id.backhelplist);
		// A non-null sdPath turns the button into a return to the report instead of the help list.
		if(sdPath!=null)
		{
			back.setText("Reports");	
		}
		back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(sdPath!=null)
				{
					try
					{
						Uri path = Uri.parse(uriPath);
						Intent pdfIntent = new Intent(getActivity(),PDFViewActivity.class);
						pdfIntent.setAction(Intent.ACTION_VIEW);
						pdfIntent.setData(path);
						pdfIntent.putExtra("uriPath", uriPath);
						pdfIntent.putExtra("sdpath",sdPath);
						// FLAG_ACTIVITY_CLEAR_TOP reuses a PDFViewActivity already in the task and
						// finishes the activities above it.
						pdfIntent.setFlags(pdfIntent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(pdfIntent);    
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else
					click.getHelpList(key);
			}
		});
		return view;
	}
}
